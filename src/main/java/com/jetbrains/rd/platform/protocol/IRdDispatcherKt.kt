/*
 * Adds pump overloads on top of pumpProtocolQueue(condition), plus a checked cast from IScheduler
 * to IRdDispatcher.
 */
@file:JvmName("IRdDispatcherKt")

package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler

import java.util.concurrent.TimeoutException

fun IRdDispatcher.pumpProtocolQueue(lifetime: Lifetime) = pumpProtocolQueue { lifetime.isAlive }

fun IRdDispatcher.pumpProtocolQueue(timeoutMS: Long, condition: () -> Boolean) {
    val now = System.currentTimeMillis()
    pumpProtocolQueue {
        // Elapsed time is checked on each poll. With timeoutMS = 500, a poll at 500 ms throws
        // TimeoutException out of the pump instead of returning.
        if (System.currentTimeMillis() - now >= timeoutMS) {
            throw TimeoutException()
        }
        condition()
    }
}

val IScheduler.asRdDispatcher
    get() = this as? IRdDispatcher
            ?: throw IllegalArgumentException("Not RdDispatcher: ${this.javaClass.name}")
