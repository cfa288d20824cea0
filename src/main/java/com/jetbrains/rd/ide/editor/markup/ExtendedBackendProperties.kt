package com.jetbrains.rd.ide.editor.markup

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties

/**
 * What the other side said of a highlighter: its handler, its id there and its properties.
 */
class ExtendedBackendProperties(val handler: Any?, val backendId: Long, val backendProperties: HighlighterProperties)
