/*
 * Tests the protocol dispatchers. EdtScheduler and its two modality variants queue actions for the
 * EDT and report isActive only on the EDT or while background threads are allowed.
 * SwitchingScheduler forwards calls to whichever scheduler is currently set. FakeDispatcher stores
 * queued actions and spins in pumpProtocolQueue while the condition holds, so switching, pumping
 * and timeouts can be checked without a real protocol.
 */
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import kotlin.test.*
import org.junit.jupiter.api.Test

class DispatchersTest {
    /**
     * isActive is fixed at construction, and queue only stores the action, so queued actions never
     * run.
     */
    private class FakeDispatcher(override val isActive: Boolean) : IRdDispatcher {
        val queued = mutableListOf<() -> Unit>()
        override val backgroundScheduler get() = this
        override fun pumpProtocolQueue(condition: () -> Boolean) { while (condition()) Thread.onSpinWait() }
        override fun suppressPumping(lifetime: Lifetime) {}
        override fun repost() {}
        override fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) {}
        override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {}
        override fun queue(action: () -> Unit) { queued += action }
        override fun flush() {}
    }

    @Test
    fun `actions run on the EDT in order`() {
        val ran = CopyOnWriteArrayList<String>()
        // The test thread is not the EDT, so isActive is false here; each action records what it
        // saw when it ran.
        EdtScheduler.queue { ran += "default ${EdtScheduler.isActive}" }
        EdtScheduler.AnyModalityDispatcher.queue { ran += "any ${EdtScheduler.isActive}" }
        EdtScheduler.NonModalModalityDispatcher.queue { ran += "nonModal ${EdtScheduler.isActive}" }
        assertFalse(EdtScheduler.isActive)
        // flush runs the queued actions: all three ran in queue order, each with isActive true.
        EdtScheduler.flush()
        assertEquals(listOf("default true", "any true", "nonModal true"), ran)
    }

    @Test
    fun `background permission lives with its lifetime and nests`() {
        val outer = LifetimeDefinition()
        val inner = LifetimeDefinition()
        EdtScheduler.allowAllBackgroundThreadsAndSuppressPumping(outer)
        EdtScheduler.AnyModalityDispatcher.allowBackgroundThreadAndSuppressPumping(inner)
        // Either permission makes isActive true off the EDT, and ending the inner one leaves the
        // outer one in force.
        assertTrue(EdtScheduler.isActive)
        inner.terminate()
        assertTrue(EdtScheduler.isActive)
        outer.terminate()
        assertFalse(EdtScheduler.isActive)
        // Granting with a lifetime that has already ended has no effect.
        EdtScheduler.allowAllBackgroundThreadsAndSuppressPumping(outer)
        assertFalse(EdtScheduler.isActive)
    }

    @Test
    fun `switching redirects later calls and pumping times out`() {
        val second = FakeDispatcher(false)
        val switching = SwitchingScheduler(FakeDispatcher(true))
        val ran = mutableListOf<Int>()
        // The first action runs at once because the current scheduler is active; after the switch
        // to an inactive one, the second action is only queued there.
        switching.invokeOrQueue { ran += 1 }
        switching.actualScheduler = second
        switching.invokeOrQueue { ran += 2 }
        assertEquals(listOf(1), ran)
        assertEquals(1, second.queued.size)
        assertFalse(switching.isActive)
        var checks = 0
        // Pumping returns once the condition turns false on its third check.
        switching.asRdDispatcher.pumpProtocolQueue(5000) { ++checks < 3 }
        assertEquals(3, checks)
        // A condition that never turns false makes pumping fail with TimeoutException after the
        // given limit of 20.
        assertFailsWith<TimeoutException> { switching.pumpProtocolQueue(20) { true } }
        // EdtScheduler's background scheduler cannot be viewed as an IRdDispatcher.
        assertFailsWith<IllegalArgumentException> { EdtScheduler.backgroundScheduler.asRdDispatcher }
    }
}
