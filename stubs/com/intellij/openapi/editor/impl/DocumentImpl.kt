// Stand-in for the host platform: the document implementation, written from this project's callers.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.util.LocalTimeCounter

/**
 * Keeps the text in a StringBuilder, and setText and both replaceString forms all go through the
 * six-argument replaceString.
 */
class DocumentImpl(text: CharSequence) : Document {
    private val buffer = StringBuilder(text)
    private val listeners = mutableListOf<DocumentListener>()
    private var readOnly = false

    override val text: String get() = buffer.toString()
    override val textLength: Int get() = buffer.length
    override fun getText(range: TextRange): String = buffer.substring(range.startOffset, range.endOffset)

    override val isWritable: Boolean get() = !readOnly
    override fun setReadOnly(isReadOnly: Boolean) {
        readOnly = isReadOnly
    }

    override fun setText(text: CharSequence) =
        replaceString(0, buffer.length, 0, text, LocalTimeCounter.currentTime(), true)

    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) =
        replaceString(startOffset, endOffset, startOffset, s, LocalTimeCounter.currentTime(), false)

    /**
     * Replaces [startOffset, endOffset) with s, telling listeners before and after; the stamp is not kept.
     * Prioritized listeners hear it first, lower priority first, then the plain ones in the order they came.
     */
    fun replaceString(startOffset: Int, endOffset: Int, moveOffset: Int, s: CharSequence,
                      newModificationStamp: Long, wholeTextReplaced: Boolean) {
        // Unlike the platform's DocumentImpl, this stub requires no write action; only the
        // read-only flag is checked.
        check(!readOnly) { "The document is read-only" }
        val event = DocumentEventImpl(this, startOffset, buffer.substring(startOffset, endOffset), s.toString(),
            wholeTextReplaced, moveOffset)
        val ordered = listeners.sortedBy { (it as? PrioritizedDocumentListener)?.getPriority() ?: Int.MAX_VALUE }
        ordered.forEach { it.beforeDocumentChange(event) }
        buffer.replace(startOffset, endOffset, s.toString())
        ordered.forEach { it.documentChanged(event) }
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}
