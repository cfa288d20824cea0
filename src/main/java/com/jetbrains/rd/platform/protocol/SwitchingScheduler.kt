/*
 * Forwards each dispatcher member, reading actualScheduler afresh on every call, so assigning a
 * new target redirects later calls at once. Values that callers already took, such as
 * backgroundScheduler, still point at the old target.
 */
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler

/**
 * Dispatcher that forwards every call to a replaceable [actualScheduler].
 */
class SwitchingScheduler(var actualScheduler: IRdDispatcher) : IRdDispatcher {
    /**
     * A check here and a later queue call can reach different targets if the target is switched
     * between the two calls.
     */
    override val isActive: Boolean
        get() = actualScheduler.isActive

    override fun repost() = actualScheduler.repost()

    override fun assertThread(debugInfo: Any?) = actualScheduler.assertThread(debugInfo)

    override fun invokeOrQueue(action: () -> Unit) = actualScheduler.invokeOrQueue(action)

    override fun queue(action: () -> Unit) = actualScheduler.queue(action)

    override val executionOrder: ExecutionOrder
        get() = actualScheduler.executionOrder

    override fun flush() = actualScheduler.flush()

    override val backgroundScheduler: IScheduler
        get() = actualScheduler.backgroundScheduler

    /**
     * When the target is EdtScheduler, pumping and suppression throw
     * UnsupportedOperationException.
     */
    override fun pumpProtocolQueue(condition: () -> Boolean) = actualScheduler.pumpProtocolQueue(condition)

    override fun suppressPumping(lifetime: Lifetime) = actualScheduler.suppressPumping(lifetime)

    override fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) = actualScheduler.allowBackgroundThreadAndSuppressPumping(lifetime)

    /**
     * The permission stays registered with the target current at call time. A later switch does
     * not move it.
     */
    override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) = actualScheduler.allowAllBackgroundThreadsAndSuppressPumping(lifetime)
}
