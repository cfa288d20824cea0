/*
 * Tests which request and sync events SyncEventsLogger writes to its statistics group. newEvents
 * notes the group's event count before a block and returns only the events added during it.
 * Requests faster than a threshold are dropped. An hourly budget per event replaces further events
 * with one too.many marker, and a backend change reason extra passes only if
 * BackendChangeReasonExtraStorage allows it.
 */
package com.jetbrains.rd.tracing

import com.intellij.internal.statistic.eventLog.LoggedEvent
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.ChangeReason
import kotlin.test.*
import org.junit.jupiter.api.Test

class SyncEventsLoggerTest {
    private fun newEvents(block: SyncEventsLogger.() -> Unit): List<LoggedEvent> {
        val events = SyncEventsLogger.MetricsCollector().getGroup().loggedEvents
        val start = events.size
        SyncEventsLogger.block()
        return events.drop(start)
    }

    /**
     * The expected event in the logger's group, with its fields given as name-value pairs.
     */
    private fun event(id: String, vararg data: Pair<String, Any?>) = LoggedEvent(SyncEventsLogger.GROUP.id, id, mapOf(*data))

    @Test
    fun `slow requests are logged and fast ones dropped`() {
        val logged = newEvents {
            // 99 ms in the queue is dropped and 100 ms is logged, so the queue threshold is 100
            // ms.
            logRequestInQueueDuration(99, "a") {}
            logRequestInQueueDuration(100, "a") { withRequestType(String::class.java) }
            // A completion with no action id needs 200 ms to be logged, but with action id "b"
            // even 1 ms is logged.
            logRequestCompleted(199, null) {}
            // A null response type adds no response field.
            logRequestCompleted(200, null) { withResponseType(null) }
            logRequestCompleted(1, "b") { withResponseType(SyncEventsLogger.ResponseType.SUCCESS) }
        }
        assertEquals(listOf(
            event("request.in.queue.duration", "action_id" to "a", "duration_ms" to 100L, "request_type" to String::class.java),
            event("request.completed", "action_id" to null, "duration_ms" to 200L),
            event("request.completed", "action_id" to "b", "duration_ms" to 1L, "response" to SyncEventsLogger.ResponseType.SUCCESS),
        ), logged)
    }

    @Test
    fun `over the hourly budget one marker is logged but action-bound completions still log`() {
        // Reads the two private throttles by reflection and snapshots every field, so the finally
        // block can restore them and the budget is not left used up for other tests.
        val throttles = listOf("throttleRequestsInQueue", "throttleRequestsCompleted").map {
            SyncEventsLogger::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null)
        }
        val state = throttles.map { t -> t.javaClass.declaredFields.map { f -> f.apply { isAccessible = true } to f.get(t) } }
        try {
            val ids = newEvents {
                // 4003 of each event is past the budget, so each event id gets exactly one
                // too.many marker, placed after its last logged instance.
                repeat(4003) {
                    logRequestInQueueDuration(100, null) {}
                    logRequestCompleted(200, null) {}
                }
            }.map { it.eventId }
            for (id in listOf("request.in.queue.duration", "request.completed")) {
                assertEquals(1, ids.count { it == "too.many.$id" })
                assertTrue(ids.lastIndexOf(id) < ids.indexOf("too.many.$id"))
            }
            // Even while throttled, a completion with an action id is still logged.
            assertEquals(listOf(event("request.completed", "action_id" to "b", "duration_ms" to 300L)),
                newEvents { logRequestCompleted(300, "b") {} })
        } finally {
            throttles.zip(state).forEach { (t, fields) -> fields.forEach { (f, v) -> f.set(t, v) } }
        }
    }

    @Test
    fun `the extra change reason passes only when the storage allows it`() {
        // Only "test.allowed" is allowed, so "test.other" is replaced by validation.rejected.
        service<BackendChangeReasonExtraStorage>().allow("test.allowed")
        val logged = newEvents {
            REBASE_EVENT.log(null) { withBackendChangeReason(ChangeReason.DOCUMENT_CHANGE, "test.allowed", 2) }
            // A null reason and a null batch size add no fields.
            CONFLICT_EVENT.log(null) { withBackendChangeReason(null, "test.other", null) }
        }
        assertEquals(listOf(
            event("rebase", "backend_change_reason" to ChangeReason.DOCUMENT_CHANGE, "backend_change_reason_extra" to "test.allowed", "backend_batch_size" to 2),
            event("conflict", "backend_change_reason_extra" to "validation.rejected"),
        ), logged)
    }
}
