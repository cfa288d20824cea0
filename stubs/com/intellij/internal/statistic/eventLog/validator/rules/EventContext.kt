// Stand-in for the host platform: the context a usage-statistics value is validated in, written from this project's callers.
package com.intellij.internal.statistic.eventLog.validator.rules

/** This stand-in keeps nothing of the context: no caller reads it. */
class EventContext private constructor() {
    companion object {
        @JvmStatic
        fun create(data: String, eventData: Map<String, Any>) = EventContext()
    }
}
