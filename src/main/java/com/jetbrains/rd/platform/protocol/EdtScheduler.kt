/*
 * Runs protocol actions on the IDE event dispatch thread (EDT), queueing each one under a modality
 * state through the platform transaction guard and the later-invocation queue. isActive is true on
 * the EDT, or on a thread that holds at least one lifetime-bound permission counted in a
 * thread-local. Pumping and repost are unsupported and throw. The nested dispatchers delegate
 * everything to this object except plain queue calls, which they queue under a fixed modality.
 */
package com.jetbrains.rd.platform.protocol

import com.intellij.concurrency.ContextAwareRunnable
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.TransactionGuard
import com.intellij.openapi.application.TransactionGuardImpl
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.intellij.util.ui.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reflection.threadLocal
import com.jetbrains.rd.util.threading.SingleThreadScheduler

object EdtScheduler : IRdDispatcher {
    override fun queue(action: () -> Unit) {
        return queue(action, ModalityState.defaultModalityState())
    }

    override val isActive: Boolean
        get() = EDT.isCurrentThreadEdt() || allowedOnBackground > 0

    // Per-thread count of active permissions to run as if on the EDT
    private var allowedOnBackground: Int by threadLocal { 0 }

    override fun flush() = IdeEventQueue.getInstance().flushQueue()

    fun queue(action: () -> Unit, modality: ModalityState) {
        // The cast requires the platform's TransactionGuardImpl; any other guard implementation
        // fails here with ClassCastException.
        val finalRunnable: Runnable = (TransactionGuard.getInstance() as TransactionGuardImpl).wrapLaterInvocation(ContextAwareRunnable { action() }, modality)
        // The application's disposed condition is passed as the expiry check, so pending actions
        // are skipped once the application is disposed.
        LaterInvocator.invokeLater(modality, application.disposed, false, finalRunnable)
    }

    override val executionOrder: ExecutionOrder
        get() = ExecutionOrder.Sequential

    /**
     * One dedicated thread, tied to the application lifetime.
     */
    override val backgroundScheduler: IScheduler = SingleThreadScheduler(application.lifetime, "BackgroundScheduler")

    override fun pumpProtocolQueue(condition: () -> Boolean) = throw UnsupportedOperationException()

    override fun suppressPumping(lifetime: Lifetime) = throw UnsupportedOperationException()

    override fun repost() = throw UnsupportedOperationException()

    /**
     * Both variants only raise the calling thread's counter here.
     */
    override fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) = allowAllBackgroundThreadsAndSuppressPumping(lifetime)

    override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {
        // The counter rises only if the lifetime is still alive and falls when it ends, so
        // overlapping permissions stack: two live lifetimes give a count of 2.
        lifetime.bracketIfAlive({allowedOnBackground++}, {allowedOnBackground--})
    }

    /**
     * Because of the delegation, isActive, flush and the permission counter all come from the
     * EdtScheduler singleton.
     */
    open class SpecifiedModalityDispatcher(private val modalityState: ModalityState) : IRdDispatcher by EdtScheduler {
        override fun queue(action: () -> Unit) {
            EdtScheduler.queue(action, modalityState)
        }
    }

    object AnyModalityDispatcher : SpecifiedModalityDispatcher(ModalityState.any())
    object NonModalModalityDispatcher : SpecifiedModalityDispatcher(ModalityState.nonModal())
}
