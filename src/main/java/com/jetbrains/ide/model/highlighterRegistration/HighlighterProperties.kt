package com.jetbrains.ide.model.highlighterRegistration

/**
 * Protocol model of a highlighter's properties as the other side registers them.
 */
data class HighlighterProperties(val attributeId: String)
