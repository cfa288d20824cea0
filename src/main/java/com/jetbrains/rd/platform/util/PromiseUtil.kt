package com.jetbrains.rd.platform.util

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.impl.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Settles with the task's result; a fault fails the promise, and a cancel or the end of [lifetime]
 * before the result cancels it.
 */
fun <T> RdTask<T>.toAsyncPromise(lifetime: Lifetime): Promise<T> {
    val promise = AsyncPromise<T>()
    // The nested lifetime lets a settled task drop its hook and advice without ending the caller's
    // lifetime.
    val nested = lifetime.createNested()
    nested.onTermination { promise.cancel() }
    result.advise(nested) { result ->
        when (result) {
            is RdTaskResult.Success -> promise.setResult(result.value)
            is RdTaskResult.Fault -> promise.setError(result.error)
            is RdTaskResult.Cancelled -> promise.cancel()
            // Null means no result yet; wait for the next value.
            null -> return@advise
        }
        nested.terminate()
    }
    return promise
}

/**
 * A task answered by this promise: its result, its error as a fault, or a cancel.
 */
fun <T> Promise<T>.toRdTask(): RdTask<T> {
    val task = RdTask<T>()
    onSuccess { task.set(it) }
    // onError also runs for a cancelled promise, and isCancelled tells a cancel from a fault.
    onError { if (isCancelled) task.setCancelled() else task.setFault(it) }
    return task
}
