// Stand-in for the host platform: a usage-statistics group that records what its events log, written from this project's callers.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventDataCollector
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** One logged event: field names mapped to the recorded values, in the order they were added. */
data class LoggedEvent(val groupId: String, val eventId: String, val data: Map<String, Any?>)

class EventLogGroup(val id: String, val version: Int) {
    /** Test hook: every event logged in this group, oldest first. */
    val loggedEvents: MutableList<LoggedEvent> = CopyOnWriteArrayList()

    fun registerEvent(eventId: String) = EventId(this, eventId)

    fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>) =
        EventId2(this, eventId, field1, field2)

    fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(this, eventId, fields.toList())

    internal fun record(eventId: String, pairs: List<EventPair<*>>) {
        loggedEvents += LoggedEvent(id, eventId, pairs.associate { it.field.name to it.recordedValue() })
    }
}

class EventId internal constructor(private val group: EventLogGroup, val eventId: String) {
    fun log() = group.record(eventId, emptyList())
}

class EventId2<T1, T2> internal constructor(
    private val group: EventLogGroup,
    val eventId: String,
    private val field1: EventField<T1>,
    private val field2: EventField<T2>,
) {
    fun log(value1: T1, value2: T2) = group.record(eventId, listOf(field1.with(value1), field2.with(value2)))
}

class VarargEventId internal constructor(private val group: EventLogGroup, val eventId: String, val fields: List<EventField<*>>) {
    fun log(project: Project?, dataBuilder: EventDataCollector.() -> Unit) =
        group.record(eventId, EventDataCollector().apply(dataBuilder))
}
