// Stand-in for the host platform: an editable text document, written from this project's callers.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange

interface Document {
    val text: String
    val textLength: Int
    fun getText(range: TextRange): String

    /** False after setReadOnly(true); edits of a read-only document throw. */
    val isWritable: Boolean
    fun setReadOnly(isReadOnly: Boolean)

    /** Replaces the whole text; the event is flagged as a whole-text replacement. */
    fun setText(text: CharSequence)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)

    /** The listener is removed when parentDisposable is disposed. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
}
