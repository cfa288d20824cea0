// Stand-in for the host platform: editor events and listeners, written from this project's callers.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.markup.GutterIconRenderer
import java.awt.event.MouseEvent

/** The part of the editor a mouse event happened in; toString gives the name. */
enum class EditorMouseEventArea { EDITING_AREA, ANNOTATIONS_AREA, LINE_MARKERS_AREA, LINE_NUMBERS_AREA, FOLDING_OUTLINE_AREA }

class EditorMouseEvent(
    val editor: Editor,
    val mouseEvent: MouseEvent,
    val area: EditorMouseEventArea?,
    val offset: Int,
    val logicalPosition: LogicalPosition,
    val visualPosition: VisualPosition,
    val isOverText: Boolean,
    val collapsedFoldRegion: FoldRegion?,
    val inlay: Inlay<*>?,
    val gutterIconRenderer: GutterIconRenderer?,
)

class VisibleAreaEvent(val editor: Editor)

interface VisibleAreaListener {
    fun visibleAreaChanged(e: VisibleAreaEvent)
}

interface CaretListener

interface SelectionListener
