// Stand-in for the rd framework: lifetimes, written from this project's callers.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException

/**
 * A span that ends once; actions registered on it run, last first, when it ends.
 */
open class Lifetime internal constructor() {
    private val actions = ArrayList<() -> Unit>()
    @Volatile
    internal var terminated = false

    /** Runs [action] when this lifetime ends, or at once if it has already ended. */
    fun onTermination(action: () -> Unit) {
        synchronized(actions) {
            if (!terminated) {
                actions.add(action)
                return
            }
        }
        action()
    }

    fun createNested(): LifetimeDefinition = LifetimeDefinition().also { onTermination(it::terminate) }

    fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
        if (terminated) return null
        val result = opening()
        onTermination(terminationAction)
        return result
    }

    fun <T> bracketOrThrowEx(opening: () -> T, terminationAction: () -> Unit): T {
        if (terminated) throw CancellationException("Lifetime is terminated")
        val result = opening()
        onTermination(terminationAction)
        return result
    }

    val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
    }

    internal fun terminateLifetime() {
        val toRun = synchronized(actions) {
            if (terminated) return
            terminated = true
            actions.reversed().also { actions.clear() }
        }
        toRun.forEach { it() }
    }
}

val Lifetime.isAlive: Boolean get() = !terminated

class LifetimeDefinition : Lifetime() {
    val lifetime: Lifetime get() = this

    fun terminate() = terminateLifetime()
}
