// Stand-in for the host platform: text attribute keys, written from this project's callers.
package com.intellij.openapi.editor.colors

class TextAttributesKey(val externalName: String)
