// Stand-in for the rd framework: tasks and calls, written from this project's callers.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

sealed class RdTaskResult<out T> {
    class Success<T>(val value: T) : RdTaskResult<T>()
    object Cancelled : RdTaskResult<Nothing>()
    class Fault(val error: Throwable) : RdTaskResult<Nothing>()
}

/**
 * The answer to one call: null until it is given, then a result, a fault or a cancel.
 */
open class RdTask<T> {
    val result: IProperty<RdTaskResult<T>?> = Property(null)

    fun set(value: T) = result.set(RdTaskResult.Success(value))

    fun setFault(error: Throwable) = result.set(RdTaskResult.Fault(error))

    fun setCancelled() = result.set(RdTaskResult.Cancelled)

    companion object {
        fun <T> canceled(): RdTask<T> = RdTask<T>().also { it.setCancelled() }
    }
}

/**
 * A call from [TReq] to [TRes]: one side sets the handler, the other starts requests that it answers.
 */
class RdCall<TReq, TRes> {
    @Volatile
    private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

    fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
        this.handler = handler
    }

    /** A request nobody handles is cancelled. */
    fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> = handler?.invoke(lifetime, request) ?: RdTask.canceled()
}
