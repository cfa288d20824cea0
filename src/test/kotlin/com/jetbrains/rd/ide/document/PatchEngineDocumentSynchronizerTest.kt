package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import kotlin.test.*

class PatchEngineDocumentSynchronizerTest {
    private val id = RdFileDocumentId("/src/a.txt")
    private val lifetime = LifetimeDefinition()
    private val patches = mutableListOf<RdPatch>()
    private val sent get() = patches.flatMap { it.changes }.filterIsInstance<RdDocumentChangeBase>()

    @AfterEach
    fun terminate() = lifetime.terminate()

    private fun sync(text: String, forceWrite: Boolean = false) = PatchEngineDocumentSynchronizer(lifetime, DocumentImpl(text),
        RdDocumentModel(), id, DocumentVersionHolderImpl(InitialDocVersion, id),
        RdPatchEngine(ClientAppSession("test")) { patches += it.patch }, false, forceWrite)

    // A change as the other side makes it on its version `from`.
    private fun remote(at: Int, old: String, new: String, length: Int, from: RdDocumentVersion = InitialDocVersion) =
        DocumentVersionHolderImpl(from, id).incrementVersion(at, at, old, new, length).let { (o, n) ->
            RdDocumentChange(at, at, new, old, RdTextModificationKind.NotSpecified, length, null, false, id, n, o, "")
        }

    private fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }

    @Test
    fun `the initial text and each local edit reach the sender as one patch`() {
        val s = sync("hi")
        onEdt { s.sendInitialTextChange(); s.document.replaceString(2, 2, "!") }
        val uid = s.uniqueIdOrBlank.ifEmpty { fail() }
        val initial = InitialDocVersion.nextVersion("hi")
        assertEquals(RdResetDocumentChange("hi", id, initial, InitialDocVersion, uid), sent[0])
        assertEquals(RdDocumentChange(2, 2, "!", "", RdTextModificationKind.NotSpecified, 2, null, false, id, s.version, initial, uid), sent[1])
        assertEquals(listOf(InitialDocVersion, initial, s.version).map { RdPatchDocumentVersion(it, uid, id) },
            patches[0].expected + patches[1].expected + patches[1].updated)
    }

    @Test
    fun `a received change is applied without being sent back and versions follow it`() {
        val s = sync("hello")
        val change = remote(0, "h", "J", 5)
        onEdt { s.receiveDocumentChange(change) }
        assertEquals("Jello" to change.newVersion, s.document.text to s.version)
        assertTrue(patches.isEmpty())
        onEdt { s.document.replaceString(5, 5, "!") }
        assertEquals(change.newVersion, sent.single().oldVersion)
    }

    @Test
    fun `changes on other text are refused, forced ones sent on, read-only ones need forceWrite`() {
        val s = sync("hello")
        assertFailsWith<IllegalStateException> { onEdt { s.receiveDocumentChange(remote(0, "h", "J", 7)) } }
        assertEquals("hello" to InitialDocVersion, s.document.text to s.version)
        assertFalse(onEdt { s.isReceivingChange })
        val forced = remote(0, "h", "J", 5)
        onEdt { s.receiveDocumentChange(forced, forceRecordPatch = true) }
        assertEquals(forced.copy(uniqueId = s.uniqueIdOrBlank), sent.single())
        assertEquals("Jello" to forced.newVersion, s.document.text to s.version)

        for (forceWrite in listOf(true, false)) {
            val ro = sync("abc", forceWrite).apply { document.setReadOnly(true) }
            val receive = { onEdt { ro.receiveDocumentChange(remote(3, "", "d", 3)) } }
            if (forceWrite) receive() else assertFailsWith<IllegalStateException> { receive() }
            assertEquals(if (forceWrite) "abcd" else "abc", ro.document.text)
            assertFalse(ro.document.isWritable)
        }
        assertEquals(1, patches.size)
    }

    @Test
    fun `resets, log updates and version resets move the version`() {
        val s = sync("hello")
        val reset = RdResetDocumentChange("bye", id, RdDocumentVersion(4, 40), InitialDocVersion, "")
        val same = reset.copy(newVersion = RdDocumentVersion(5, 50))
        onEdt { s.receiveDocumentChange(reset) }
        assertEquals("bye" to reset.newVersion, s.document.text to s.version)
        onEdt { s.receiveDocumentChange(same) }
        assertEquals(same.newVersion, s.version)

        val logged = remote(0, "b", "B", 3, s.version)
        s.updateDocumentLog(logged, redo = false)
        assertEquals(logged.newVersion, s.version)
        assertTrue(patches.isEmpty())
        val redone = remote(0, "B", "b", 3, s.version)
        s.updateDocumentLog(redone, redo = true)
        assertEquals(redone.oldVersion to redone.newVersion, sent.single().let { it.oldVersion to it.newVersion })

        s.resetVersion(logged.newVersion)
        assertEquals(logged.newVersion, s.version)
        assertNull(s.createRangeShifter().shiftOnePoint(redone.newVersion, 0, false))

        s.updateDocumentLog(same.copy(newVersion = s.version), redo = true)
        assertEquals(RdPatch(emptyList(), emptyList(), emptyList(), emptyList()), patches[1])
    }

    @Test
    fun `the range shifter brings older offsets into the current text`() {
        val s = sync("0123456789")
        onEdt { s.sendInitialTextChange() }
        val start = s.version
        onEdt { s.document.replaceString(0, 0, "ab"); s.document.replaceString(8, 10, "") }
        val shifter = s.createRangeShifter()
        assertEquals(TextRange(4, 7), shifter.shiftRange(start, TextRange(2, 5), true, false, false))
        assertEquals(9, shifter.shiftOnePoint(start, 9, false))
        assertNull(shifter.shiftRange(InitialDocVersion, TextRange(2, 5), false, false, false))
        val fake = FakeDocumentRangeShifter()
        assertEquals(null to 0, fake.shiftRange(start, TextRange(2, 5), false, false, false) to fake.shiftOnePoint(start, 9, false))
    }
}
