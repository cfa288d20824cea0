// Stand-in for the host platform: a per-window budget of usage-statistics events, written from this project's callers.
package com.intellij.internal.statistic.utils

enum class EventRateThrottleResult {
    ACCEPT, DENY_AND_REPORT, DENY;

    val isAccept: Boolean get() = this == ACCEPT
}

/** Passes [budget] events per window of [windowMs] from [startMs]; the first denial in a window asks to be reported. */
class EventsRateWindowThrottle(private val budget: Int, private val windowMs: Long, startMs: Long) {
    private var windowStart = startMs
    private var passed = 0
    private var reported = false

    @Synchronized
    fun tryPass(nowMs: Long): EventRateThrottleResult {
        if (nowMs - windowStart >= windowMs) {
            windowStart += (nowMs - windowStart) / windowMs * windowMs
            passed = 0
            reported = false
        }
        return when {
            passed < budget -> { passed++; EventRateThrottleResult.ACCEPT }
            !reported -> { reported = true; EventRateThrottleResult.DENY_AND_REPORT }
            else -> EventRateThrottleResult.DENY
        }
    }
}
