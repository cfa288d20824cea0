package com.jetbrains.rd.ide.document

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.*
import kotlin.test.*

class DocumentLogRangeShifterTest {
    private val id = RdAbstractDocumentId("doc")
    private val v = List(4) { RdDocumentVersion(it, it * 7L) }
    private val log = DocumentLog(false).apply { add(v[0], RdResetDocumentChange("0123456789", id, v[0], v[0], "")) }
    private val shifter = DocumentLogRangeShifter(log)

    private fun change(to: Int, offset: Int, old: String, new: String) = log.add(v[to], RdDocumentChange(offset, offset,
        new, old, RdTextModificationKind.NotSpecified, 0, null, false, id, v[to], v[to - 1], ""))

    private fun range(start: Int, end: Int, left: Boolean = false, right: Boolean = false, verifiable: Boolean = false, from: Int = 0) =
        shifter.shiftRange(v[from], TextRange(start, end), verifiable, left, right)

    private fun point(at: Int, right: Boolean, from: Int = 0) = shifter.shiftOnePoint(v[from], at, right)

    @Test
    fun `the log keeps versions in order and forgets what rollback and shrinking drop`() {
        fun c(text: String) = RdResetDocumentChange(text, id, v[0], v[0], "")
        val log = DocumentLog(true)
        log.add(InitialDocVersion, c("0"))
        assertFalse(log.deferredNonInitialVersion.isCompleted)
        log.add(v[0], c("a"))
        assertTrue(log.deferredNonInitialVersion.isCompleted)
        log.add(v[1], c("b"))
        log.addOrUpdate(v[1], c("B"))
        log.addOrUpdate(v[2], c("c"))
        assertEquals(listOf(c("B"), c("c")), log.changesAfter(v[0]))

        val sibling = RdDocumentVersion(1, 99)
        log.add(sibling, c("s"))
        log.rollbackHistoryToVersion(v[1])
        assertEquals(emptyList(), log.changesAfter(v[1]))
        assertNull(log.changesAfter(v[2]))
        assertNull(log.changesAfter(sibling))

        log.updateLastKnownVersion(v[1])
        assertNull(log.changesAfter(v[0]))
        assertEquals(emptyList(), log.changesAfter(v[1]))
    }

    @Test
    fun `insertions at an edge go in only on a greedy or sticking side`() {
        change(1, 5, "", "xy")
        val greedy = listOf(range(5, 8, left = true), range(2, 5, right = true), range(5, 5, right = true))
        assertEquals(listOf(TextRange(5, 10), TextRange(2, 7), TextRange(5, 7)), greedy)
        assertEquals(listOf(TextRange(7, 10), TextRange(2, 5), TextRange(5, 5)), listOf(range(5, 8), range(2, 5), range(5, 5)))
        assertEquals(listOf(7, 5, 3, 10), listOf(point(5, true), point(5, false), point(3, true), point(8, false)))
    }

    @Test
    fun `a broken verifiable range, an unknown version and a reset give null`() {
        change(1, 3, "345", "X")
        assertNull(range(4, 8, verifiable = true))
        assertEquals(TextRange(3, 6), range(4, 8))
        assertEquals(TextRange(1, 4), range(1, 6, verifiable = true))
        assertEquals(listOf(4, 3, 5), listOf(point(4, true), point(4, false), point(7, false)))
        assertNull(shifter.shiftOnePoint(RdDocumentVersion(0, 1), 0, false))
        assertNull(shifter.shiftRange(DocumentVersion(DocumentVersion.Value(0, 0)), TextRange(0, 1), false, false, false))
        log.add(v[2], RdResetDocumentChange("new", id, v[2], v[1], ""))
        change(3, 0, "", "a")
        assertNull(range(0, 1))
        assertNull(point(0, false, from = 1))
        assertEquals(TextRange(1, 2), range(0, 1, verifiable = true, from = 2))
    }
}
