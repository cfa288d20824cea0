/*
 * Tests DocumentVersionHolderImpl, which counts edits and chains a hash through them. An edit or a
 * whole text raises the value by one and derives a new hash. A reset sets both value and hash
 * directly, and the value cannot pass Int.MAX_VALUE.
 */
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdAbstractDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import kotlin.test.*

class DocumentVersionsTest {
    // Each pair inserts its text at that offset, and the offset is also passed as the last
    // argument.
    private fun holder(vararg edits: Pair<Int, String>, from: RdDocumentVersion = InitialDocVersion) =
        DocumentVersionHolderImpl(from, RdAbstractDocumentId("doc")).apply {
            for ((at, text) in edits) incrementVersion(at, at, "", text, at)
        }

    @Test
    fun `each edit gives the next value and chains the hash`() {
        val h = holder()
        val (old, first) = h.incrementVersion(0, 0, "", "ab", 0)
        val second = h.incrementVersion(1, 1, "b", "c", 2)
        // InitialDocVersion has value -1, so the first edit gives 0.
        assertEquals(listOf(-1, 0, 1), listOf(old.value, first.value, second.new.value))
        assertEquals(first to h.version, second.old to second.new)
        assertNotEquals(first.hash, second.new.hash)
    }

    @Test
    fun `histories, whole text, reset and overflow`() {
        val a = holder(0 to "a", 1 to "b")
        val swapped = holder(1 to "b", 0 to "a")
        assertEquals(a.version, holder(0 to "a", 1 to "b").version)
        assertEquals(a.version.value, swapped.version.value)
        // The same edits in another order reach the same count but a different hash.
        assertNotEquals(a.version.hash, swapped.version.hash)

        val whole = a.incrementVersion("ab").new
        // After a whole-text change the hash depends only on the text, so it matches a fresh
        // holder given ab.
        assertEquals(RdDocumentVersion(2, holder().incrementVersion("ab").new.hash), whole)
        assertNotEquals(whole.hash, holder().incrementVersion("ba").new.hash)

        a.resetVersion(RdDocumentVersion(41, 5))
        assertEquals(RdDocumentVersion(41, 5), a.version)
        assertEquals(42, a.incrementVersion("x").new.value)

        val top = holder(from = RdDocumentVersion(Int.MAX_VALUE, 0))
        assertFailsWith<IllegalArgumentException> { top.incrementVersion(0, 0, "", "a", 0) }
        assertFailsWith<IllegalArgumentException> { top.incrementVersion("a") }
        // A failed increment leaves the version as it was.
        assertEquals(Int.MAX_VALUE, top.version.value)
    }
}
