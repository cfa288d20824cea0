// Stand-in for the host platform: usage-statistics event fields and the data collected for an event, written from this project's callers.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

open class EventField<T>(val name: String) {
    fun with(data: T): EventPair<T> = EventPair(this, data)

    /** The value as it is recorded. */
    internal open fun recorded(data: T): Any? = data

    override fun toString() = name
}

class ClassEventField(name: String) : EventField<Class<*>?>(name)

/** A string checked by a custom rule when logged; a value the rule does not accept is recorded as the result's description. */
class StringValidatedByCustomRuleField(name: String, private val ruleClass: Class<out CustomValidationRule>) : EventField<String?>(name) {
    override fun recorded(data: String?): Any? {
        if (data == null) return null
        val result = ruleClass.getDeclaredConstructor().newInstance().validate(data, EventContext.create(data, emptyMap()))
        return if (result == ValidationResultType.ACCEPTED) data else result.description
    }
}

data class EventPair<T>(val field: EventField<T>, val data: T) {
    internal fun recordedValue(): Any? = field.recorded(data)
}

/** The pairs a log block collects. */
class EventDataCollector : ArrayList<EventPair<*>>()

object EventFields {
    fun Int(name: String): EventField<Int> = EventField(name)
    fun Boolean(name: String): EventField<Boolean> = EventField(name)
    fun <T : Enum<*>> Enum(name: String): EventField<T> = EventField(name)
    fun StringValidatedByCustomRule(name: String, customRuleClass: Class<out CustomValidationRule>): EventField<String?> =
        StringValidatedByCustomRuleField(name, customRuleClass)

    val DurationMs: EventField<Long> = EventField("duration_ms")
    val FileType: EventField<FileType?> = EventField("file_type")
    val CurrentFile: EventField<Language?> = EventField("current_file")
    val Language: EventField<Language?> = EventField("lang")
}
