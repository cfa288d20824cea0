// Stand-in for the host platform: editors, positions and inlays, written from this project's callers.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.ex.RangeMarkerEx
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JComponent

interface Editor {
    val document: Document
    fun isOneLineMode(): Boolean
    fun getContentComponent(): JComponent
}

data class LogicalPosition(val line: Int, val column: Int)

data class VisualPosition(val line: Int, val column: Int)

interface CaretActionListener

interface FoldRegion

/** An element shown inside the text at offset, drawn by renderer. */
interface Inlay<T> {
    val offset: Int
    val renderer: T
}

class InlayModel {
    private val inlays = mutableListOf<Inlay<*>>()

    /** Adds an inline element at offset; it is a range marker with a fresh id. */
    fun <T> addInlineElement(offset: Int, renderer: T): Inlay<T> =
        InlineInlay(offset, renderer, nextId.incrementAndGet()).also { inlays.add(it) }

    /** Inline elements whose offset lies in [startOffset, endOffset], in the order they were added. */
    fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> =
        inlays.filter { it.offset in startOffset..endOffset }

    private class InlineInlay<T>(override val offset: Int, override val renderer: T, override val id: Long) :
        Inlay<T>, RangeMarkerEx

    private companion object {
        val nextId = AtomicLong()
    }
}
