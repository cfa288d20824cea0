/*
 * Tests editor versions, which pair a counter with a document version and a hash of the caret
 * state. EditorVersionHolder.incrementVersion returns the old and new versions together. The hash
 * depends only on the first caret, and incrementing past Int.MAX_VALUE fails.
 * FakeEditorSynchronizer is checked to ignore incoming selections and to refuse a version reset.
 */
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.PlainEditor
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.*
import org.junit.jupiter.api.Test

class EditorVersionsTest {
    private val doc = RdDocumentVersion(4, 9L)

    /**
     * The selection defaults to an empty range at offset, and end defaults to start.
     */
    private fun caret(id: Int, offset: Int, start: Int = offset, end: Int = start) = RdCaret(RdCaretId(id),
        DocOffsetAndVirtualModel(offset), RdSelection(DocOffsetAndVirtualModel(start), DocOffsetAndVirtualModel(end)))

    private fun hash(vararg carets: RdCaret) = RdCaretState(doc, carets.asList()).computeHash()

    @Test
    fun `caret versions count up and hash the first caret's selection or offset`() {
        val holder = EditorVersionHolder(InitialEditorVersion)
        // The first increment from InitialEditorVersion gives counter 0; the expected hashes are
        // fixed values the test compares against.
        assertEquals(EditorVersions(InitialEditorVersion, RdEditorVersion(0, doc, 122052)),
            holder.incrementVersion(RdCaretState(doc, listOf(caret(0, 5, 2)))))
        assertEquals(RdEditorVersion(1, doc, 14904258878), holder.incrementVersion(RdCaretState(doc, listOf(caret(1, 9, 2, 7)))).new)
    }

    @Test
    fun `only the first caret counts, no caret hashes 0 and overflow throws`() {
        // The first carets differ in offset but share the selection (2,7), and the second caret is
        // ignored, so both hashes match.
        assertEquals(hash(caret(1, 9, 2, 7)), hash(caret(1, 0, 2, 7), caret(2, 3)))
        assertEquals(0L, hash())
        // Incrementing the largest counter fails instead of wrapping.
        assertFailsWith<IllegalArgumentException> { RdEditorVersion(Int.MAX_VALUE, doc, 0).increment(RdCaretState(doc, emptyList())) }
    }

    @Test
    fun `the fake synchronizer ignores the model and refuses a reset`() {
        val sync = FakeEditorSynchronizer(LifetimeDefinition(), TextControlId(), TextControlModel(),
            PlainEditor(DocumentImpl("")), ClientAppSession("s"))
        sync.receiveSelection(RdCaretModelChange())
        assertFailsWith<UnsupportedOperationException> { sync.resetVersion(RdEditorVersion(3, doc, 1)) }
        // After the refused reset the version is still InitialEditorVersion.
        assertEquals(InitialEditorVersion, sync.version)
        assertFalse(sync.isReceivingChange)
    }
}
