// Stand-in for the host platform: document events and listeners, written from this project's callers.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** One edit: oldFragment at offset was replaced by newFragment. */
abstract class DocumentEvent {
    abstract val document: Document
    abstract val offset: Int
    abstract val moveOffset: Int
    abstract val oldFragment: CharSequence
    abstract val newFragment: CharSequence
    abstract val isWholeTextReplaced: Boolean
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length
}

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
}
