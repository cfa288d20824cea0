// Stand-in for the host platform: modification stamps and platform flavour, written from this project's callers.
package com.intellij.util

import java.util.concurrent.atomic.AtomicLong

/** Hands out ever-increasing stamps for document modifications. */
object LocalTimeCounter {
    private val counter = AtomicLong()

    @JvmStatic
    fun currentTime(): Long = counter.incrementAndGet()
}

/** Which flavour of the platform runs; this stand-in is the full one, never the thin client. */
object PlatformUtils {
    @JvmStatic
    fun isJetBrainsClient(): Boolean = false
}
