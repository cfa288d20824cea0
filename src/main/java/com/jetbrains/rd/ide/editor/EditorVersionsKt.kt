/*
 * Defines the starting editor version and the step rule: caret counter plus one, document version
 * copied from the caret state, and a hash of its first caret.
 */
@file:JvmName("EditorVersionsKt")

package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.document.InitialDocVersion
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdSelection

val InitialEditorVersion: RdEditorVersion = RdEditorVersion(-1, InitialDocVersion, -1L)


fun RdEditorVersion.increment(state: RdCaretState) : RdEditorVersion {
  val newVersion = caretModelVersion + 1
  // Starting at -1, the first step yields 0; a wrap below zero fails require and throws.
  require(newVersion >= 0)
  return RdEditorVersion(newVersion, state.documentVersion, state.computeHash())
}

fun RdCaretState.computeHash(): Long {
  return carets.firstOrNull()?.computeHash() ?: 0L
}

private fun RdCaret.computeHash(): Long {
  var initial = 127L
  initial = initial.mix(this.id)

  // A non-empty selection is hashed by its two ends; otherwise only the caret offset counts.
  return if(selection.start.offset != selection.end.offset)
    initial.mix(this.selection)
  else
    initial.mix(this.offset)
}

private fun Long.mix(id: RdCaretId) = mix(id.number)
/**
 * Yields this*31 + (this*31+start)*(this*31+end), so swapping start and end gives the same hash.
 */
private fun Long.mix(selection: RdSelection) = mix(mix(selection.start) * mix(selection.end))
private fun Long.mix(offset: DocOffsetAndVirtualModel) = mix(offset.offset) // no virtual model
private fun Long.mix(value: Int) = mix(value.toLong())
private fun Long.mix(value: Long) = this * 31 + value
