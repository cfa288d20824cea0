// Stand-in for the host platform: the context a usage-statistics value is validated in, written from this project's callers.
package com.intellij.internal.statistic.eventLog.validator.rules

class EventContext private constructor(val data: String, val eventData: Map<String, Any>) {
    companion object {
        @JvmStatic
        fun create(data: String, eventData: Map<String, Any>) = EventContext(data, eventData)
    }
}
