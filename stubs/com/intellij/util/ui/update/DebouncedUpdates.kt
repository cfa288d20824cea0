// Stand-in for the host platform: debounced update queues on a coroutine scope, written from this project's callers.
package com.intellij.util.ui.update

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebouncedUpdates private constructor(
    private val scope: CoroutineScope,
    private val name: String,
    private val quietPeriod: Duration,
    private val context: CoroutineContext,
) {
    fun withContext(context: CoroutineContext) = DebouncedUpdates(scope, name, quietPeriod, context)

    fun <T> runLatest(block: suspend (T) -> Unit): UpdateQueue<T> = UpdateQueue { value, job ->
        job?.cancel()
        scope.launch(context + CoroutineName(name)) {
            delay(quietPeriod)
            block(value)
        }
    }

    companion object {
        @JvmStatic
        fun forScope(scope: CoroutineScope, name: String, quietPeriod: Duration) =
            DebouncedUpdates(scope, name, quietPeriod, EmptyCoroutineContext)
    }
}

/** Each queued value replaces the previous one; only the latest runs, after a quiet period. */
class UpdateQueue<T> internal constructor(private val start: (T, Job?) -> Job) {
    private var job: Job? = null

    @Synchronized
    fun queue(value: T) {
        job = start(value, job)
    }
}
