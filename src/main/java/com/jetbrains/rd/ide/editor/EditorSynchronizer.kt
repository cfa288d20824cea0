package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.CaretActionListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

// Receives changes from model
// Send changes to model
interface EditorSynchronizer : CaretListener, CaretActionListener, SelectionListener, VisibleAreaListener, FocusChangeListener, DocumentListener {
    // Model -> EditorSynchronizer
    val textControlLifetime: Lifetime
    val textControlId: TextControlId

    /**
     * Model of the text control identified by textControlId, living within textControlLifetime.
     */
    val editorModel: TextControlModel
    val editor: Editor
    val session: ClientAppSession
    /**
     * Snapshot of caret model and document versions that outgoing changes are tagged with.
     */
    val version: RdAbstractEditorVersion

    // Model -> EditorSynchronizer
    fun setVisible(value: Boolean)

    // Model -> EditorSynchronizer
    fun setFocused(value: Boolean)

    // Model -> EditorSynchronizer
    fun setSelected(value: Boolean)

    // Model -> EditorSynchronizer
    // Reset EditorSynchronizer state without creating new EditorSynchronizer for the same text control
    fun resetVersion(v: RdAbstractEditorVersion) {
        // The default rejects a reset, so a synchronizer that supports reuse for the same text
        // control must override this; callers must not assume a reset succeeds.
        throw UnsupportedOperationException()
    }

    // EditorSynchronizer -> Model
    val isReceivingChange: Boolean

    // Model -> EditorSynchronizer
    fun receiveSelection(change: RdCaretModelChange)

    // Model -> EditorSynchronizer
    fun receiveScrollingRequest(request: ScrollingInfo)

    // Model -> EditorSynchronizer
    fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor)

    // Model -> EditorSynchronizer
    fun openEditor(focus: Boolean, offset: RdOpenFileDescriptor)
}
