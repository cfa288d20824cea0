// Stand-in for the host platform: extended editor interfaces, written from this project's callers.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.markup.MarkupModel

interface EditorEx : Editor {
    fun getMarkupModel(): MarkupModel
    fun getInlayModel(): InlayModel

    /** The popup group for a mouse event in this editor. */
    fun getPopupActionGroup(event: EditorMouseEvent): ActionGroup?
}

interface RangeMarkerEx {
    val id: Long
}

/** A document listener told before the plain ones, lower priority first. */
interface PrioritizedDocumentListener : DocumentListener {
    fun getPriority(): Int
}

interface FocusChangeListener
