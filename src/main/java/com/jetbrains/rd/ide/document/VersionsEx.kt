/*
 * Turns editor document events into protocol change records and replays received records onto a
 * local document. createRdDocumentChange advances the version holder once per call, so calls must
 * follow the order of the edits. applyDocumentChange either rebuilds the whole text, widens a
 * side-hinted insertion by one neighbouring character, or replaces the plain range.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.util.TextRange
import com.intellij.util.LocalTimeCounter
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.DocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdTextModificationKind
import kotlin.math.max
import kotlin.math.min

/**
 * True if any counter exceeds num. For a master/slave version either side counts, so master 3 with
 * slave 0 is more than 2. Any other kind throws.
 */
fun AbstractDocumentVersion.moreThan(num: Int): Boolean {
    return when (this) {
        is DocumentVersion -> this.value.master > num || this.value.slave > num
        is RdDocumentVersion -> this.value > num
        else -> throw IllegalArgumentException("Unknown version kind: $this")
    }
}

fun DocumentEvent.createRdDocumentChange(
    documentVersionHolder: DocumentVersionHolder,
    sendDocumentText: Boolean,
    docId: RdDocumentId,
    uniqueIdOrBlank: String
): RdDocumentChange {
    val event = this

    // Only pure insertions from a DocumentEventImpl get a side. RightSide is used when the initial
    // start lies before the final offset, and LeftSide when the initial range reaches past it.
    // Every other case is NotSpecified.
    val kind: RdTextModificationKind = if (event.oldFragment.isEmpty()) when (event) {
        is DocumentEventImpl -> when {
            event.initialStartOffset < event.offset -> RdTextModificationKind.RightSide
            event.initialStartOffset + event.initialOldLength > event.offset -> RdTextModificationKind.LeftSide
            else -> RdTextModificationKind.NotSpecified
        }
        else -> RdTextModificationKind.NotSpecified
    } else RdTextModificationKind.NotSpecified

    val offset = event.offset
    val moveOffset = event.moveOffset
    val newText = event.newFragment.toString()
    val oldText = event.oldFragment.toString()
    // This is the length before the edit. A document that now has 13 characters after 2 were
    // replaced by 5 had 13 + 2 - 5 = 10.
    val oldDocumentLength = event.document.textLength + event.oldLength - event.newLength

    // This call advances the shared holder, and the returned pair puts both versions into the
    // change.
    val (oldVersion, newVersion) = documentVersionHolder.incrementVersion(
        offset, moveOffset, oldText, newText, oldDocumentLength
    )

    // The full document text is attached only when sendDocumentText is set; otherwise that field
    // is null.
    return RdDocumentChange(
        offset,
        moveOffset,
        newText,
        oldText,
        kind,
        oldDocumentLength,
        if (sendDocumentText) event.document.text else null,
        event.isWholeTextReplaced,
        docId,
        newVersion,
        oldVersion,
        uniqueIdOrBlank
    )
}

fun applyDocumentChange(change: RdDocumentChange, document: Document) {
    val offset = change.offset
    val oldText = change.oldText
    val newText = change.newText
    // A null flag counts as false here.
    if (change.isWholeTextReplaced == true) {
        // rebuild the whole text: unchanged prefix + new text + unchanged suffix
        val wholeText = document.getText(TextRange(0, offset)) + newText +
            document.getText(TextRange(offset + oldText.length, document.textLength))
        document.setText(wholeText)
        return
    }

    // A LeftSide insertion replaces the character after offset with the new text followed by that
    // same character. For example, inserting "ab" at 3 turns range 3..4 "x" into "abx". At the end
    // of the document the range is empty.
    if (oldText.isEmpty() && change.modificationKind == RdTextModificationKind.LeftSide) {
        val end = min(document.textLength, offset + 1)
        val replacementText = newText + document.getText(TextRange(offset, end))
        document.replaceString(offset, end, replacementText)
        return
    }

    // A RightSide insertion mirrors this by taking the character before offset. Inserting "ab" at
    // 3 turns range 2..3 "y" into "yab". At offset 0 the range is empty.
    if (oldText.isEmpty() && change.modificationKind == RdTextModificationKind.RightSide) {
        val start = max(0, offset - 1)
        val replacementText = document.getText(TextRange(start, offset)) + newText
        document.replaceString(start, offset, replacementText)
        return
    }

    // Only DocumentImpl accepts moveOffset and a fresh modification stamp; other documents get a
    // plain replacement without the move offset.
    if (document is DocumentImpl) {
        document.replaceString(
            offset,
            offset + oldText.length,
            change.moveOffset,
            newText,
            LocalTimeCounter.currentTime(),
            false
        )
    } else {
        document.replaceString(offset, offset + oldText.length, newText)
    }
}
