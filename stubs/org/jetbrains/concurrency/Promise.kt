// Stand-in for the host platform's promises, written from this project's callers.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException

/** Handlers added after the promise settled run at once, on the adding thread; others run on the settling thread. */
interface Promise<T> {
    /**
     * This stub declares only these members, while the platform's Promise also has members such as
     * then, processed, getState and blockingGet, which code compiled against this stub cannot
     * call.
     */
    fun onSuccess(handler: (T) -> Unit): Promise<T>
    fun onError(handler: (Throwable) -> Unit): Promise<T>

    /** Runs on success with the value, on error with null. */
    fun onProcessed(handler: (T?) -> Unit): Promise<T>

    fun <R> thenAsync(f: (T) -> Promise<R>): Promise<R>

    /** True once the promise failed with a CancellationException. */
    val isCancelled: Boolean
}

class AsyncPromise<T> : Promise<T> {
    private var settled = false
    private var value: T? = null
    private var error: Throwable? = null
    private val handlers = ArrayList<() -> Unit>()

    fun setResult(result: T) = settle(result, null)

    fun setError(error: Throwable) = settle(null, error)

    fun cancel() = setError(CancellationException("cancelled"))

    override val isCancelled: Boolean get() = synchronized(this) { error is CancellationException }

    private fun settle(result: T?, failure: Throwable?) {
        val toRun = synchronized(this) {
            if (settled) return
            settled = true
            value = result
            error = failure
            handlers.toList().also { handlers.clear() }
        }
        toRun.forEach { run(it) }
    }

    private fun whenSettled(handler: () -> Unit): Promise<T> {
        val now = synchronized(this) { settled.also { if (!it) handlers += handler } }
        if (now) run(handler)
        return this
    }

    private fun run(handler: () -> Unit) = try {
        handler()
    } catch (t: Throwable) {
        Logger.getInstance(AsyncPromise::class.java).error("Promise handler failed", t)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(handler: (T) -> Unit) = whenSettled { if (error == null) handler(value as T) }

    override fun onError(handler: (Throwable) -> Unit) = whenSettled { error?.let(handler) }

    override fun onProcessed(handler: (T?) -> Unit) = whenSettled { handler(if (error == null) value else null) }

    override fun <R> thenAsync(f: (T) -> Promise<R>): Promise<R> {
        val result = AsyncPromise<R>()
        onSuccess { v ->
            try {
                f(v).onSuccess { result.setResult(it) }.onError { result.setError(it) }
            } catch (t: Throwable) {
                result.setError(t)
            }
        }
        onError { result.setError(it) }
        return result
    }
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().apply { setResult(value) }

fun resolvedPromise(): Promise<Unit> = resolvedPromise(Unit)

/** A promise that failed with a CancellationException. */
fun <T> cancelledPromise(): Promise<T> = AsyncPromise<T>().apply { cancel() }

object Promises {
    @JvmStatic
    fun <T> resolvedPromise(value: T): Promise<T> = org.jetbrains.concurrency.resolvedPromise(value)

    @JvmStatic
    fun <T> cancelledPromise(): Promise<T> = org.jetbrains.concurrency.cancelledPromise()
}
