// Stand-in for the host platform: text ranges and segments, written from this project's callers.
package com.intellij.openapi.util

/** Anything with a start and an end offset in a text. */
interface Segment {
    val startOffset: Int
    val endOffset: Int
}

/** The offsets [startOffset, endOffset) of a text. */
data class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment
