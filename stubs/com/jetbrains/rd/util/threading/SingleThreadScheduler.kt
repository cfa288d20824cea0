// Stand-in for the rd framework: a scheduler on one thread of its own, written from this project's callers.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executors

/**
 * Runs queued actions in order on its own thread until [lifetime] ends.
 */
class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler {
    @Volatile
    private var thread: Thread? = null
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, name).also { it.isDaemon = true; thread = it } }

    init {
        lifetime.onTermination { executor.shutdownNow() }
    }

    override fun queue(action: () -> Unit) {
        executor.execute(action)
    }

    override val isActive: Boolean get() = Thread.currentThread() === thread

    override fun flush() {
        check(!isActive) { "Can't flush from the scheduler's own thread" }
        executor.submit {}.get()
    }

    override val executionOrder: ExecutionOrder get() = ExecutionOrder.Sequential
}
