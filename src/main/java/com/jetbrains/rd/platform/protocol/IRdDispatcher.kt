package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

/**
 * A scheduler of protocol work that can also pump the protocol queue and let background threads
 * act as its own for a lifetime.
 */
interface IRdDispatcher : IScheduler {
    val backgroundScheduler: IScheduler

    fun pumpProtocolQueue(condition: () -> Boolean)

    /**
     * Each suppress call lasts until its lifetime ends.
     */
    fun suppressPumping(lifetime: Lifetime)

    fun repost()

    fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime)

    fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime)
}
