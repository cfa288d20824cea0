/*
 * Tests how RdPatchEngine groups document changes into patches through nested accumulating
 * sessions. Each session returns a token, and changes pushed to currentChangeScope collect until
 * the outermost token closes. Then one RdPatchWithMetadata goes to the sender lambda, which
 * records it together with hasActivePatch at the moment of sending. A logging handler captures the
 * engine's error messages so that misuse can be asserted.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdAbstractDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import java.util.logging.*
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class RdPatchEngineTest {
    private val sent = mutableListOf<Pair<RdPatchWithMetadata, Boolean>>()
    /**
     * hasActivePatch is read inside the lambda, so it shows the engine's state while the patch is
     * being sent.
     */
    private val engine: RdPatchEngine = RdPatchEngine(ClientAppSession("c")) { sent += it to engine.hasActivePatch }
    private val errors = mutableListOf<String>()
    /**
     * Listens on the logger named after the engine class with the suffix "#c", matching the
     * session name above, and keeps every message in errors.
     */
    private val jul = Logger.getLogger(RdPatchEngine::class.java.name + "#c")
    private val handler = object : Handler() {
        override fun publish(r: LogRecord) { errors += r.message }
        override fun flush() {}
        override fun close() {}
    }.also { jul.addHandler(it) }

    /**
     * Logger handlers are global, so this one is removed to keep later tests from writing into
     * this instance's list.
     */
    @AfterEach
    fun tearDown() = jul.removeHandler(handler)

    /**
     * Opens and finishes a session that sends on close, and returns the producer recorded on the
     * patch it sent.
     */
    private fun producerOf(producer: Class<*>): String? {
        engine.openAccumulatingSession(true, "p", changeProducer = producer).finish()
        return sent.last().first.producer
    }

    @Test
    fun `nested tokens give one patch when the outermost closes`() {
        // Two reset changes told apart by their ids "0" and "1" and by their first version.
        val (first, second) = List(2) { RdResetDocumentChange("$it", RdAbstractDocumentId("d"), RdDocumentVersion(it, 0), RdDocumentVersion(0, 0), "") }
        val seen = mutableListOf<String>()
        val connection = getApplication().messageBus.connect()
        // Records the originator's name at the prologue and the last non-transparent change at the
        // epilogue.
        connection.subscribe(ChangeAccSessionListener.TOPIC, object : ChangeAccSessionListener {
            override fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope) { seen += "pro ${originator.name}" }
            override fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope) { seen += "epi ${changeScope.lastNonTransparentChange}" }
        })
        try {
            // The outer session gets a reason and a lambda class as producer; the inner session
            // gets neither and adds its change to the outer patch.
            engine.openAccumulatingSession(true, "outer", ChangeReason.DOCUMENT_CHANGE, { }.javaClass)
            engine.currentChangeScope.pushChange(first)
            engine.openAccumulatingSession(true, "inner").use { engine.currentChangeScope.pushChange(second) }
            // Closing by name ends the outer session, which sends the patch holding both changes.
            engine.closeCurrentSession("outer")
        } finally {
            connection.dispose()
        }
        val (patch, activeAtSend) = sent.single()
        // The producer is expected as the test class name followed by $$Lambda.
        assertEquals(RdPatchWithMetadata(patch.patch, ChangeReason.DOCUMENT_CHANGE, RdPatchEngineTest::class.java.name + "\$\$Lambda", 2), patch)
        assertEquals(listOf(first, second), patch.patch.changes)
        assertEquals(listOf("pro c", "epi $second"), seen)
        // No patch is active while sending or afterwards.
        assertFalse(activeAtSend || engine.hasActivePatch)
    }

    @Test
    fun `sendOnClose false sends nothing and joining tokens are forced to send`() {
        // Both sessions ask not to send on close. The inner session joins the outer one, which is
        // logged as an error, and it comes back with sendOnClose forced true.
        val outer = engine.openAccumulatingSession(false, "outer")
        val inner = engine.openAccumulatingSession(false, "inner")
        assertTrue(inner.sendOnClose)
        assertTrue(errors.single().startsWith("RecordChanges is executed under another"))
        // Finishing outer before inner is logged as an out-of-order disposal, and the patch stays
        // active until inner also finishes. Even then nothing is sent.
        outer.finish()
        assertTrue(errors.last().startsWith("Inconsistent token disposal order"))
        assertTrue(engine.hasActivePatch)
        inner.finish()
        assertTrue(sent.isEmpty())
        assertFalse(engine.hasActivePatch)
    }

    @Suppress("DEPRECATION")
    @Test
    fun `awaitNoPatches waits for the last token and closing no session is only logged`() = runBlocking {
        // awaitNoPatches suspends while a token is open. yield lets the async block start, so the
        // check sees it waiting.
        val token = engine.openAccumulatingSession(true, "t")
        val waiting = async { engine.awaitNoPatches() }
        yield()
        assertFalse(waiting.isCompleted)
        token.finish()
        withTimeout(5000) { waiting.await() }
        // Closing when no session is open only logs an error.
        engine.closeCurrentSession("none")
        assertTrue(errors.single().startsWith("Attempt to close nonexistent session"))
    }

    @Test
    fun `producer class names are validated`() {
        assertEquals("java.lang.String", producerOf(String::class.java))
        // A primitive class fails validation, so the producer becomes "validation.rejected" and an
        // error is logged.
        assertEquals("validation.rejected", producerOf(Int::class.javaPrimitiveType!!))
        assertTrue(errors.single().startsWith("Class validation failed"))
    }
}
