/*
 * Tests PatchEngineDocumentSynchronizer, which links a local Document with the remote side through
 * versioned changes. Local edits and the initial text go to an RdPatchEngine, whose sender here
 * just records each patch. Received changes are applied on the event thread and move the version
 * holder without being sent back. Each change carries an old and a new version, so a range shifter
 * created later can carry offsets from an older version into the current text. Every synchronizer
 * is bound to the test lifetime, which ends after each test.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import kotlin.test.*

class PatchEngineDocumentSynchronizerTest {
    private val id = RdFileDocumentId("/src/a.txt")
    private val lifetime = LifetimeDefinition()
    private val patches = mutableListOf<RdPatch>()
    // Only document changes, flattened across patches in sending order.
    private val sent get() = patches.flatMap { it.changes }.filterIsInstance<RdDocumentChangeBase>()

    @AfterEach
    fun terminate() = lifetime.terminate()

    // The version holder starts at InitialDocVersion, so the first sent change is expected on that
    // version.
    private fun sync(text: String, forceWrite: Boolean = false) = PatchEngineDocumentSynchronizer(lifetime, DocumentImpl(text),
        RdDocumentModel(), id, DocumentVersionHolderImpl(InitialDocVersion, id),
        RdPatchEngine(ClientAppSession("test")) { patches += it.patch }, false, forceWrite)

    // A change as the other side makes it on its version `from`.
    private fun remote(at: Int, old: String, new: String, length: Int, from: RdDocumentVersion = InitialDocVersion) =
        DocumentVersionHolderImpl(from, id).incrementVersion(at, at, old, new, length).let { (o, n) ->
            RdDocumentChange(at, at, new, old, RdTextModificationKind.NotSpecified, length, null, false, id, n, o, "")
        }

    // Works like the shared onEdt: the block runs through invokeAndWait and its exception is
    // rethrown here.
    private fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }

    @Test
    fun `the initial text and each local edit reach the sender as one patch`() {
        val s = sync("hi")
        onEdt { s.sendInitialTextChange(); s.document.replaceString(2, 2, "!") }
        // The synchronizer's id must be non-blank once it has sent something.
        val uid = s.uniqueIdOrBlank.ifEmpty { fail() }
        val initial = InitialDocVersion.nextVersion("hi")
        // The initial text goes out as a reset whose new version is the whole-text version of hi.
        assertEquals(RdResetDocumentChange("hi", id, initial, InitialDocVersion, uid), sent[0])
        assertEquals(RdDocumentChange(2, 2, "!", "", RdTextModificationKind.NotSpecified, 2, null, false, id, s.version, initial, uid), sent[1])
        // The first patch expects the initial version, and the second expects the version after
        // the initial text and updates to the current one.
        assertEquals(listOf(InitialDocVersion, initial, s.version).map { RdPatchDocumentVersion(it, uid, id) },
            patches[0].expected + patches[1].expected + patches[1].updated)
    }

    @Test
    fun `a received change is applied without being sent back and versions follow it`() {
        val s = sync("hello")
        val change = remote(0, "h", "J", 5)
        onEdt { s.receiveDocumentChange(change) }
        // The document takes the remote text, and the holder takes the change's new version as it
        // stands.
        assertEquals("Jello" to change.newVersion, s.document.text to s.version)
        assertTrue(patches.isEmpty())
        onEdt { s.document.replaceString(5, 5, "!") }
        // The next local edit is based on the received version.
        assertEquals(change.newVersion, sent.single().oldVersion)
    }

    @Test
    fun `changes on other text are refused, forced ones sent on, read-only ones need forceWrite`() {
        val s = sync("hello")
        // The change claims a 7-character text while the document has 5, so it is refused.
        assertFailsWith<IllegalStateException> { onEdt { s.receiveDocumentChange(remote(0, "h", "J", 7)) } }
        assertEquals("hello" to InitialDocVersion, s.document.text to s.version)
        // The receiving flag is cleared even when applying fails.
        assertFalse(onEdt { s.isReceivingChange })
        val forced = remote(0, "h", "J", 5)
        onEdt { s.receiveDocumentChange(forced, forceRecordPatch = true) }
        // A forced change is sent with the synchronizer's own id in place of the blank one.
        assertEquals(forced.copy(uniqueId = s.uniqueIdOrBlank), sent.single())
        assertEquals("Jello" to forced.newVersion, s.document.text to s.version)

        for (forceWrite in listOf(true, false)) {
            val ro = sync("abc", forceWrite).apply { document.setReadOnly(true) }
            val receive = { onEdt { ro.receiveDocumentChange(remote(3, "", "d", 3)) } }
            // Only with forceWrite does the change go into the read-only document, and the
            // document stays read-only afterward.
            if (forceWrite) receive() else assertFailsWith<IllegalStateException> { receive() }
            assertEquals(if (forceWrite) "abcd" else "abc", ro.document.text)
            assertFalse(ro.document.isWritable)
        }
        // Only the forced change was sent; received changes to read-only documents are not.
        assertEquals(1, patches.size)
    }

    @Test
    fun `resets, log updates and version resets move the version`() {
        val s = sync("hello")
        val reset = RdResetDocumentChange("bye", id, RdDocumentVersion(4, 40), InitialDocVersion, "")
        val same = reset.copy(newVersion = RdDocumentVersion(5, 50))
        onEdt { s.receiveDocumentChange(reset) }
        assertEquals("bye" to reset.newVersion, s.document.text to s.version)
        // A reset with the same text still moves the version.
        onEdt { s.receiveDocumentChange(same) }
        assertEquals(same.newVersion, s.version)

        val logged = remote(0, "b", "B", 3, s.version)
        // Without redo, a logged change only moves the version.
        s.updateDocumentLog(logged, redo = false)
        assertEquals(logged.newVersion, s.version)
        assertTrue(patches.isEmpty())
        val redone = remote(0, "B", "b", 3, s.version)
        // With redo, the change is sent on with its versions unchanged.
        s.updateDocumentLog(redone, redo = true)
        assertEquals(redone.oldVersion to redone.newVersion, sent.single().let { it.oldVersion to it.newVersion })

        s.resetVersion(logged.newVersion)
        assertEquals(logged.newVersion, s.version)
        // After the reset the redone version is no longer known, so nothing can be shifted from
        // it.
        assertNull(s.createRangeShifter().shiftOnePoint(redone.newVersion, 0, false))

        s.updateDocumentLog(same.copy(newVersion = s.version), redo = true)
        // A log update whose new version is already current produces an empty patch.
        assertEquals(RdPatch(emptyList(), emptyList(), emptyList(), emptyList()), patches[1])
    }

    private lateinit var shifter: IDocumentRangeShifter
    // Both are set by digitsEdited, and from is the version right after the initial text.
    private lateinit var from: RdDocumentVersion

    // Sends "0123456789" as the initial text, then edits it locally; offsets are shifted from that initial text.
    private fun digitsEdited(edit: Document.() -> Unit) = sync("0123456789").also { s ->
        onEdt { s.sendInitialTextChange() }
        from = s.version
        onEdt { s.document.edit() }
        shifter = s.createRangeShifter()
    }

    private fun range(start: Int, end: Int, left: Boolean = false, right: Boolean = false, verifiable: Boolean = false) =
        shifter.shiftRange(from, TextRange(start, end), verifiable, left, right)

    private fun point(at: Int, right: Boolean) = shifter.shiftOnePoint(from, at, right)

    @Test
    fun `the range shifter brings older offsets into the current text`() {
        // The text becomes ab01234589: two characters in front and 67 removed.
        digitsEdited { replaceString(0, 0, "ab"); replaceString(8, 10, "") }
        // The text 234 at 2..5 moves right by 2 to 4..7, and the deletion lies after it.
        assertEquals(TextRange(4, 7), range(2, 5, verifiable = true))
        // The 9 at offset 9 gains 2 and loses 2, so it ends at 9.
        assertEquals(9, point(9, false))
        val fake = FakeDocumentRangeShifter()
        // The fake shifter shifts nothing: it gives null for a range and 0 for a point.
        assertEquals(null to 0, fake.shiftRange(from, TextRange(2, 5), false, false, false) to fake.shiftOnePoint(from, 9, false))
    }

    @Test
    fun `insertions at an edge go in only on a greedy or sticking side`() {
        // xy is inserted at 5, exactly at an edge of the ranges below.
        digitsEdited { replaceString(5, 5, "xy") }
        val greedy = listOf(range(5, 8, left = true), range(2, 5, right = true), range(5, 5, right = true))
        // Greed on the side touching offset 5 takes xy in: 5..8 becomes 5..10, 2..5 becomes 2..7
        // and the empty 5..5 becomes 5..7.
        assertEquals(listOf(TextRange(5, 10), TextRange(2, 7), TextRange(5, 7)), greedy)
        val plain = listOf(range(5, 8), range(2, 5), range(5, 5), range(3, 8))
        // Without greed the insertion stays outside, so 5..8 moves to 7..10 and 2..5 stays, while
        // 3..8 spans it and grows to 3..10.
        assertEquals(listOf(TextRange(7, 10), TextRange(2, 5), TextRange(5, 5), TextRange(3, 10)), plain)
        // A point at 5 moves past xy to 7 only when it sticks right, and 8 becomes 10.
        assertEquals(listOf(7, 5, 3, 10), listOf(point(5, true), point(5, false), point(3, true), point(8, false)))
    }

    @Test
    fun `a deletion that breaks a verifiable range and a received reset can't be shifted through`() {
        // 345 at 3..6 becomes X, giving 012X6789.
        val s = digitsEdited { replaceString(3, 6, "X") }
        // The range starts inside the deleted text, so a verifiable shift fails.
        assertNull(range(4, 8, verifiable = true))
        // Unverified, the start snaps to 3 and the end 8 loses 2, giving 3..6.
        assertEquals(TextRange(3, 6), range(4, 8))
        // A range covering the whole deletion shifts verifiably, and its end 6 becomes 4.
        assertEquals(TextRange(1, 4), range(1, 6, verifiable = true))
        // A point inside the deleted text goes to 4, after X, when it sticks right, and to 3,
        // before X, otherwise; 7 becomes 5.
        assertEquals(listOf(4, 3, 5), listOf(point(4, true), point(4, false), point(7, false)))
        val reset = RdResetDocumentChange("new", id, RdDocumentVersion(4, 40), s.version, "")
        onEdt { s.receiveDocumentChange(reset); s.document.replaceString(0, 0, "a") }
        // A received reset cuts the history, so offsets from before it can't be shifted.
        assertNull(range(0, 1))
        from = reset.newVersion
        // From the reset's version, the inserted a moves 0..1 to 1..2.
        assertEquals(TextRange(1, 2), range(0, 1, verifiable = true))
    }
}
