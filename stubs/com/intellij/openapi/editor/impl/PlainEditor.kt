// Stand-in for the host platform: an editor over a document, its markup model and popup groups, written from this project's callers.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.MarkupModel
import javax.swing.JComponent
import javax.swing.JPanel

/** A plain editor for hosts and tests: a document, a content component, inlays and a markup model. */
class PlainEditor(override val document: Document, private val oneLineMode: Boolean = false) : EditorEx {
    private val contentComponent = JPanel()
    private val markupModel = EditorMarkupModelImpl()
    private val inlayModel = InlayModel()

    override fun isOneLineMode(): Boolean = oneLineMode
    override fun getContentComponent(): JComponent = contentComponent
    override fun getMarkupModel(): MarkupModel = markupModel
    override fun getInlayModel(): InlayModel = inlayModel
    override fun getPopupActionGroup(event: EditorMouseEvent): ActionGroup = EditorMousePopupActionGroup(event)
}

class EditorMarkupModelImpl : MarkupModel {
    val statusToolbar: Toolbar? = Toolbar(StatusToolbarGroup())

    class Toolbar(val actionGroup: ActionGroup)

    /** The actions of the editor's status toolbar. */
    class StatusToolbarGroup : ActionGroup()
}

/** The popup group built for one mouse event. */
class EditorMousePopupActionGroup(val event: EditorMouseEvent) : ActionGroup()
