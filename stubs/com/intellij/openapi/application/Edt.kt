// Stand-in for the host platform: running on the Swing event dispatch thread, modalities, transactions and access tokens, written from this project's callers.
package com.intellij.openapi.application

import java.awt.EventQueue
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
    override fun toString() = "EDT"
}

val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher
val Dispatchers.UI: CoroutineDispatcher get() = EdtDispatcher

/** Runs now when already on the EDT, otherwise queues to it. */
fun runInEdt(runnable: () -> Unit) {
    if (EventQueue.isDispatchThread()) runnable() else SwingUtilities.invokeLater(runnable)
}

/** No dialog is ever shown here, so modalities only name themselves. */
class ModalityState private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        private val ANY = ModalityState("any")
        private val NON_MODAL = ModalityState("nonModal")

        @JvmStatic
        fun defaultModalityState(): ModalityState = NON_MODAL

        @JvmStatic
        fun any(): ModalityState = ANY

        @JvmStatic
        fun nonModal(): ModalityState = NON_MODAL
    }
}

abstract class TransactionGuard {
    companion object {
        private val instance = TransactionGuardImpl()

        @JvmStatic
        fun getInstance(): TransactionGuard = instance
    }
}

class TransactionGuardImpl : TransactionGuard() {
    /** There are no transactions here, so the runnable runs as it is. */
    fun wrapLaterInvocation(runnable: Runnable, modalityState: ModalityState): Runnable = runnable
}

abstract class AccessToken : AutoCloseable {
    abstract fun finish()

    override fun close() = finish()
}
