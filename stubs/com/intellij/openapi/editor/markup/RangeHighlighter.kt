// Stand-in for the host platform: markup models, highlighters and gutter icons, written from this project's callers.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.UserDataHolderBase

interface MarkupModel

/** Marks [startOffset, endOffset) of a document, drawn with the attributes of textAttributesKey. */
open class RangeHighlighter(
    override val startOffset: Int,
    override val endOffset: Int,
    val textAttributesKey: TextAttributesKey? = null,
) : UserDataHolderBase(), Segment

abstract class GutterIconRenderer
