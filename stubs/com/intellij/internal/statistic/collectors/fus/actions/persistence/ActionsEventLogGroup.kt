// Stand-in for the host platform: the usage-statistics field naming an action, written from this project's callers.
package com.intellij.internal.statistic.collectors.fus.actions.persistence

import com.intellij.internal.statistic.eventLog.events.EventField

object ActionsEventLogGroup {
    @JvmField
    val ACTION_ID: EventField<String?> = EventField("action_id")
}
