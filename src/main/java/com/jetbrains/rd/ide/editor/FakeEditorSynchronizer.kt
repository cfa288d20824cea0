/*
 * Stands in as an editor synchronizer that does nothing: every model request and visible area
 * change returns Unit, and its state stays at the starting values.
 */
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * [EditorSynchronizer] that ignores all requests from the model and all visible area changes.
 */
class FakeEditorSynchronizer(
  override val textControlLifetime: Lifetime,
  override val textControlId: TextControlId,
  override val editorModel: TextControlModel,
  override val editor: Editor,
  override val session: ClientAppSession,
) : EditorSynchronizer {

  /**
   * Never advanced or reset here, so version keeps reporting InitialEditorVersion.
   */
  private val versionHolder = EditorVersionHolder(InitialEditorVersion)

  override val version: RdEditorVersion
    get() = versionHolder.version

  /**
   * No code here sets it, so it stays false.
   */
  override var isReceivingChange: Boolean = false
    private set

  /**
   * resetVersion is not overridden, so calling it hits the interface default and throws
   * UnsupportedOperationException.
   */
  override fun setVisible(value: Boolean) = Unit
  override fun setFocused(value: Boolean) = Unit
  override fun setSelected(value: Boolean) = Unit
  override fun receiveSelection(change: RdCaretModelChange) = Unit
  override fun receiveScrollingRequest(request: ScrollingInfo) = Unit
  override fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) = Unit
  override fun openEditor(focus: Boolean, offset: RdOpenFileDescriptor) = Unit
  override fun visibleAreaChanged(e: VisibleAreaEvent) = Unit
}
