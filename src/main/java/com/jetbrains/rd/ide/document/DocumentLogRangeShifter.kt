package com.jetbrains.rd.ide.document

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.platform.util.IDocumentRangeShifter

/**
 * Shifts offsets of a logged version through the changes logged after it. Each change replaces
 * its oldText at offset with its newText; a reset change can't be shifted through.
 */
class DocumentLogRangeShifter(private val log: DocumentLog) : IDocumentRangeShifter {
    /**
     * Shrinking follows the log's lastKnownVersion, so shifts from older versions give null
     * afterwards.
     */
    override fun shrinkHistory() = log.shrinkHistory()

    /**
     * The range goes through every change logged after v, in order.
     */
    override fun shiftRange(v: AbstractDocumentVersion, range: TextRange, isVerifiable: Boolean, isGreedyToLeft: Boolean, isGreedyToRight: Boolean): TextRange? {
        var start = range.startOffset
        var end = range.endOffset
        // An unknown version gives null instead of an unshifted range.
        for (change in changesAfter(v) ?: return null) {
            // A reset change, or any change that is not an RdDocumentChange, stops the shift.
            if (change !is RdDocumentChange) return null
            val offset = change.offset
            val removedEnd = offset + change.oldText.length
            val inserted = change.newText.length
            // With nothing removed, this is a pure insertion.
            if (change.oldText.isEmpty()) {
                // An insertion at an edge is taken in when that edge is greedy.
                if (start == end && start == offset) {
                    // An empty range at the insertion point grows over the new text if either edge
                    // is greedy; otherwise it stays put. With [5,5] and "ab" inserted at 5, greedy
                    // gives [5,7].
                    if (isGreedyToLeft || isGreedyToRight) end += inserted
                    continue
                }
                // An edge exactly at the insertion point moves only if the edge is not greedy
                // toward that side. With [5,9] and "ab" at 5, non-greedy gives [7,11].
                if (start > offset || start == offset && !isGreedyToLeft) start += inserted
                if (end > offset || end == offset && isGreedyToRight) end += inserted
            } else {
                // The removed text must lie within the range, or the edit broke it.
                val broken = offset < end && removedEnd > start && !(start <= offset && removedEnd <= end)
                // A range that is not verifiable is shifted even when broken.
                if (broken && isVerifiable) return null
                // A start inside the removed text goes to the change offset, and an end goes to
                // the end of the new text. For [3,8] and 5..10 replaced by "xy", this gives [3,7].
                start = shiftEdge(start, offset, removedEnd, inserted, offset)
                end = shiftEdge(end, offset, removedEnd, inserted, offset + inserted)
            }
        }
        return TextRange(start, end)
    }

    override fun shiftOnePoint(v: AbstractDocumentVersion, offset: Int, isStickingToRight: Boolean): Int? {
        var point = offset
        for (change in changesAfter(v) ?: return null) {
            if (change !is RdDocumentChange) return null
            val removedEnd = change.offset + change.oldText.length
            // For offset 5, oldText "abc" and newText "z": point 7 goes to 5, or to 6 when
            // sticking right; point 9 goes to 7; point 4 stays.
            point = when {
                point < change.offset -> point
                point == change.offset || point < removedEnd ->
                    if (isStickingToRight) change.offset + change.newText.length else change.offset
                else -> point + change.newText.length - change.oldText.length
            }
        }
        return point
    }

    /**
     * Only an RdDocumentVersion has a log entry; any other kind gives null.
     */
    private fun changesAfter(v: AbstractDocumentVersion): List<RdDocumentChangeBase>? =
        (v as? RdDocumentVersion)?.let { log.changesAfter(it) }

    /**
     * An edge before the removed text stays, one after it moves by the length difference, and one
     * inside it goes to [inside].
     */
    private fun shiftEdge(edge: Int, offset: Int, removedEnd: Int, inserted: Int, inside: Int): Int = when {
        // An edge at the offset stays and one at removedEnd moves. For offset 5 with 3 characters
        // removed and 1 inserted, edge 10 goes to 8.
        edge <= offset -> edge
        edge >= removedEnd -> edge + inserted - (removedEnd - offset)
        else -> inside
    }
}
