// Stand-in for the host platform: the document change event, written from this project's callers.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent

/**
 * initialStartOffset and initialOldLength describe the range the edit was asked for; a plain edit
 * asks for exactly the range it changes, so they default to offset and the old length.
 */
class DocumentEventImpl(
    override val document: Document,
    override val offset: Int,
    override val oldFragment: CharSequence,
    override val newFragment: CharSequence,
    override val isWholeTextReplaced: Boolean = false,
    override val moveOffset: Int = offset,
    val initialStartOffset: Int = offset,
    val initialOldLength: Int = oldFragment.length,
) : DocumentEvent()
