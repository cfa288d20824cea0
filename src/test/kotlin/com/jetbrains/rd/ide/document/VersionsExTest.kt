/*
 * Tests turning platform document events into RdDocumentChange values and applying those changes
 * back, and also tests the version comparison moreThan. An event is captured with a short-lived
 * listener, converted to a change, and applied to a fresh document holding the old text. The copy
 * must end with the event's new text. The insertion cases check which neighbouring character a
 * LeftSide or RightSide change records as oldFragment.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.model.RdTextModificationKind.*
import kotlin.test.*

class VersionsExTest {
    private val id = RdAbstractDocumentId("doc")

    // Runs edit on doc and returns every event the document fired during it. The listener hangs on
    // a disposable that is disposed right after, so it hears only this edit.
    private fun events(doc: DocumentImpl, edit: DocumentImpl.() -> Unit): List<DocumentEvent> {
        val heard = mutableListOf<DocumentEvent>()
        val disposable = Disposer.newDisposable()
        doc.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) { heard += event }
        }, disposable)
        doc.edit()
        Disposer.dispose(disposable)
        return heard
    }

    // The event's change, applied to a copy of the old text; returns the copy's event.
    private fun replay(old: String, event: DocumentEvent, kind: RdTextModificationKind): DocumentEvent {
        // The change is built from InitialDocVersion; its kind and old length are checked before
        // it is replayed.
        val change = event.createRdDocumentChange(DocumentVersionHolderImpl(InitialDocVersion, id), true, id, "u")
        assertEquals(kind, change.modificationKind)
        assertEquals(old.length, change.oldDocumentLength)
        val copy = DocumentImpl(old)
        // single() requires the replay to fire exactly one event, and the copy must then equal the
        // event's document text.
        return events(copy) { applyDocumentChange(change, this) }.single().also { assertEquals(event.document.text, copy.text) }
    }

    // An event for inserting "x" at offset at into a document already holding new; initialStart
    // and initialLength are passed through unchanged and decide the expected kind in the cases
    // below.
    private fun insertion(new: String, at: Int, initialStart: Int, initialLength: Int) =
        DocumentEventImpl(DocumentImpl(new), at, "", "x", false, at, initialStart, initialLength)

    @Test
    fun `a change made from an event and applied to the old text gives the new text`() {
        val doc = DocumentImpl("hello world")
        // Replaces offsets 6 to 11 ("world") with "there"; the move offset 3 passed here must come
        // back as the change's moveOffset.
        val plain = events(doc) { replaceString(6, 11, 3, "there", 1L, false) }.single()
        assertEquals(3, replay("hello world", plain, NotSpecified).moveOffset)
        // setText fires a whole-text event, so the change is marked isWholeTextReplaced.
        val whole = events(doc) { setText("new") }.single()
        assertTrue(replay("hello there", whole, NotSpecified).isWholeTextReplaced)

        // The initial range (3,1) starts at the insertion point, so the change is LeftSide and
        // records "d", the character after it. At the end of "ab" there is no such character, so
        // the fragment is empty.
        assertEquals("d", replay("abcd", insertion("abcxd", 3, 3, 1), LeftSide).oldFragment)
        assertEquals("", replay("ab", insertion("abx", 2, 2, 1), LeftSide).oldFragment)
        // The initial range (1,1) starts before the insertion, so the change is RightSide and
        // records "b", the character before it. With initial length 0 the kind is NotSpecified and
        // the fragment is empty.
        assertEquals("b", replay("abcd", insertion("abxcd", 2, 1, 1), RightSide).oldFragment)
        assertEquals("", replay("abcd", insertion("abxcd", 2, 2, 0), NotSpecified).oldFragment)

        // A RightSide insertion at offset 0 has no character before it; applying it must still
        // give "xab".
        val atStart = RdDocumentChange(0, 0, "x", "", RightSide, 2, null, false, id, InitialDocVersion, InitialDocVersion, "")
        assertEquals("xab", DocumentImpl("ab").apply { applyDocumentChange(atStart, this) }.text)
    }

    @Test
    fun `moreThan checks either side of a two-sided version`() {
        // A two-sided version is more than 5 when either value exceeds 5: (6,1) and (1,6) pass,
        // (5,5) does not.
        val two = listOf(6 to 1, 1 to 6, 5 to 5).map { (m, s) -> DocumentVersion(DocumentVersion.Value(m, s)).moreThan(5) }
        assertEquals(listOf(true, true, false), two)
        assertEquals(true to false, RdDocumentVersion(6, 0).moreThan(5) to RdDocumentVersion(5, 0).moreThan(5))
        // A subclass that moreThan does not handle fails with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { object : AbstractDocumentVersion() {}.moreThan(5) }
    }
}
