/*
 * Records editor-synchronization telemetry into one statistics event group: request queue waits,
 * request completions, rebases, conflicts, recoveries and primary caret moves. Callers assemble
 * event data with the list extension helpers below, each of which appends field pairs and returns
 * the same list so they chain inside a log block. The two duration loggers first drop fast
 * requests, then consult an hourly rate window before logging. When a window denies with
 * DENY_AND_REPORT, a separate "too many" event is logged instead. Backend change reason extras
 * pass validation only when the storage service allows them.
 */
package com.jetbrains.rd.tracing

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionsEventLogGroup
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.ClassEventField
import com.intellij.internal.statistic.eventLog.events.EventDataCollector
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.internal.statistic.utils.EventRateThrottleResult
import com.intellij.internal.statistic.utils.EventsRateWindowThrottle
import com.intellij.lang.Language
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ChangeReason
import org.jetbrains.annotations.VisibleForTesting
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The object's only mutable state is the two throttle windows, created once at initialization and
 * used by every call to the two duration loggers.
 */
@Suppress("UnstableApiUsage")
object SyncEventsLogger {
    @VisibleForTesting
    val GROUP: EventLogGroup = EventLogGroup("rdct.editor.synchronization.events", 6)

    /**
     * Queue waits shorter than this many milliseconds are ignored by logRequestInQueueDuration.
     */
    @VisibleForTesting
    const val ACCEPTABLE_DURATION_IN_QUEUE: Long = 100L // ms

    /**
     * Completed requests faster than this many milliseconds are ignored by logRequestCompleted
     * unless an action id is present.
     */
    @VisibleForTesting
    const val ACCEPTABLE_PROCESSING_DURATION: Long = 200L // ms

    // At most 4000 events per hour, shared by all requests
    private val throttleRequestsInQueue = EventsRateWindowThrottle(
        4000,
        1.toDuration(DurationUnit.HOURS).inWholeMilliseconds,
        System.currentTimeMillis()
    )

    /**
     * A window separate from the in-queue one, so in-queue events never use up the
     * completed-request budget of 4000 per hour.
     */
    private val throttleRequestsCompleted = EventsRateWindowThrottle(
        4000,
        1.toDuration(DurationUnit.HOURS).inWholeMilliseconds,
        System.currentTimeMillis()
    )

    private val UNDONE_REQUESTS = EventFields.Int("undone_requests")
    private val REDONE_REQUESTS = EventFields.Int("redone_requests")
    private val CANCELLED_REQUESTS = EventFields.Int("cancelled_requests")
    /**
     * Class-typed field, filled from the Class passed to logRecovery.
     */
    private val RECOVERY_REASON = ClassEventField("recovery_reason")
    private val PROCESSING_BATCH_SIZE = EventFields.Int("processing_batch_size")
    private val BACKEND_BATCH_SIZE = EventFields.Int("backend_batch_size")
    private val REQUEST_TYPE = ClassEventField("request_type")
    private val RESPONSE_TYPE = EventFields.Enum<ResponseType>("response")
    private val SESSION_TYPE = EventFields.Enum<RebaseSessionType>("rebase_session_type")
    private val BACKEND_CHANGE_REASON = EventFields.Enum<ChangeReason>("backend_change_reason")

    /**
     * Validation rule for backend_change_reason_extra: a value is accepted only if
     * BackendChangeReasonExtraStorage reports it as allowed, otherwise it is rejected.
     */
    @VisibleForTesting
    class BackendChangeReasonExtraRule : CustomValidationRule() {
        override fun getRuleId(): String {
            return "BackendChangeReasonExtra"
        }

        override fun doValidate(data: String, context: EventContext): ValidationResultType {
            @Suppress("UnresolvedPluginConfigReference")
            return if (service<BackendChangeReasonExtraStorage>().isAllowed(data)) {
                ValidationResultType.ACCEPTED
            } else {
                ValidationResultType.REJECTED
            }
        }
    }

    /**
     * Extra reason text, checked by BackendChangeReasonExtraRule rather than by a fixed value
     * list.
     */
    private val BACKEND_CHANGE_REASON_EXTRA = EventFields.StringValidatedByCustomRule(
        "backend_change_reason_extra",
        BackendChangeReasonExtraRule::class.java
    )

    /**
     * Action id and duration are always added by logRequestInQueueDuration; file type,
     * current-file language and injected language come from the caller's dataBuilder.
     */
    val REQUEST_IN_QUEUE_DURATION = GROUP.registerVarargEvent(
        "request.in.queue.duration",
        REQUEST_TYPE,
        EventFields.DurationMs,
        ActionsEventLogGroup.ACTION_ID,
        EventFields.FileType,
        EventFields.CurrentFile,
        EventFields.Language
    )

    /**
     * Same fields as the in-queue event plus the response, which is left out when withResponseType
     * gets null.
     */
    val REQUEST_COMPLETED_DURATION = GROUP.registerVarargEvent(
        "request.completed",
        REQUEST_TYPE,
        RESPONSE_TYPE,
        EventFields.DurationMs,
        ActionsEventLogGroup.ACTION_ID,
        EventFields.FileType,
        EventFields.CurrentFile,
        EventFields.Language
    )

    /**
     * Logged in place of a dropped in-queue event, only when the throttle returns DENY_AND_REPORT.
     */
    private val TOO_MANY_IN_QUEUE_EVENTS = GROUP.registerEvent(
        "too.many.request.in.queue.duration"
    )

    private val TOO_MANY_COMPLETED_EVENTS = GROUP.registerEvent(
        "too.many.request.completed"
    )

    /**
     * Filled through withRebaseStats, withBackendChangeReason, withRebaseSessionType,
     * withRequestType, withActionId, withDuration and withFileTypeAndLanguage.
     */
    val REBASE_EVENT = GROUP.registerVarargEvent(
        "rebase",
        UNDONE_REQUESTS,
        REDONE_REQUESTS,
        CANCELLED_REQUESTS,
        REQUEST_TYPE,
        ActionsEventLogGroup.ACTION_ID,
        BACKEND_CHANGE_REASON,
        BACKEND_CHANGE_REASON_EXTRA,
        BACKEND_BATCH_SIZE,
        SESSION_TYPE,
        EventFields.DurationMs,
        PROCESSING_BATCH_SIZE,
        EventFields.FileType,
        EventFields.CurrentFile,
        EventFields.Language
    )

    /**
     * A conflict carries only the undone count from the request stats, added by withConflictStats.
     */
    val CONFLICT_EVENT = GROUP.registerVarargEvent(
        "conflict",
        UNDONE_REQUESTS,
        REQUEST_TYPE,
        ActionsEventLogGroup.ACTION_ID,
        BACKEND_CHANGE_REASON,
        BACKEND_CHANGE_REASON_EXTRA,
        BACKEND_BATCH_SIZE,
        SESSION_TYPE,
        EventFields.FileType,
        EventFields.CurrentFile,
        EventFields.Language
    )

    /**
     * Fixed two-field event, logged positionally by logRecovery with no threshold or throttling.
     */
    val RECOVERY_EVENT = GROUP.registerEvent(
        "recovery",
        CANCELLED_REQUESTS,
        RECOVERY_REASON
    )

    private val IS_INITIAL_CARET_CHANGE = EventFields.Boolean("is_initial_change")
    private val CARET_OFFSET_CHANGE = EventFields.Int("offset_change")
    private val CARET_LINE_CHANGE = EventFields.Int("line_change")
    private val CARET_COLUMN_CHANGE = EventFields.Int("column_change")
    /**
     * Offset, line and column deltas come from withCaretMoveStats; the remaining fields come from
     * the shared context helpers.
     */
    val CARET_CHANGE_EVENT = GROUP.registerVarargEvent(
        "primary.caret.moved",
        IS_INITIAL_CARET_CHANGE,
        CARET_OFFSET_CHANGE,
        CARET_LINE_CHANGE,
        CARET_COLUMN_CHANGE,
        SESSION_TYPE,
        REQUEST_TYPE,
        ActionsEventLogGroup.ACTION_ID,
        BACKEND_CHANGE_REASON,
        BACKEND_CHANGE_REASON_EXTRA,
        BACKEND_BATCH_SIZE,
        EventFields.FileType,
        EventFields.CurrentFile,
        EventFields.Language
    )

    enum class ResponseType {
        SUCCESS,
        FAILURE,
        FAILURE_EDITOR_UNBOUND_RECENTLY,
        RETRY,
        UNKNOWN
    }

    enum class RebaseSessionType {
        RESPONSE_HANDLING,
        BACKEND_CHANGE,
        RECOVERY,
        RETRY,
        OTHER,
    }

    /**
     * Adds the pair even when actionId is null, unlike the optional helpers below.
     */
    fun MutableList<EventPair<*>>.withActionId(actionId: String?): MutableList<EventPair<*>> {
        add(ActionsEventLogGroup.ACTION_ID.with(actionId))
        return this
    }

    /**
     * fileLanguage goes into the CurrentFile field and injectedLanguage into the Language field.
     */
    fun MutableList<EventPair<*>>.withFileTypeAndLanguage(
        fileType: FileType?,
        fileLanguage: Language?,
        injectedLanguage: Language?
    ): MutableList<EventPair<*>> {
        add(EventFields.FileType.with(fileType))
        add(EventFields.CurrentFile.with(fileLanguage))
        add(EventFields.Language.with(injectedLanguage))
        return this
    }

    fun MutableList<EventPair<*>>.withRebaseSessionType(sessionType: RebaseSessionType): MutableList<EventPair<*>> {
        add(SESSION_TYPE.with(sessionType))
        return this
    }

    fun MutableList<EventPair<*>>.withRequestType(requestType: Class<*>?): MutableList<EventPair<*>> {
        add(REQUEST_TYPE.with(requestType))
        return this
    }

    /**
     * A null response adds nothing, so the event is logged without a response field.
     */
    fun MutableList<EventPair<*>>.withResponseType(responseType: ResponseType?): MutableList<EventPair<*>> {
        if (responseType != null) {
            add(RESPONSE_TYPE.with(responseType))
        }
        return this
    }

    fun MutableList<EventPair<*>>.withDuration(durationMs: Long): MutableList<EventPair<*>> {
        add(EventFields.DurationMs.with(durationMs))
        return this
    }

    /**
     * Each argument is added only when non-null, so any subset of reason, extra and batch size may
     * appear.
     */
    fun MutableList<EventPair<*>>.withBackendChangeReason(
        reason: ChangeReason?,
        extra: String?,
        backendBatchSize: Int?
    ): MutableList<EventPair<*>> {
        if (reason != null) {
            add(BACKEND_CHANGE_REASON.with(reason))
        }

        if (extra != null) {
            add(BACKEND_CHANGE_REASON_EXTRA.with(extra))
        }

        if (backendBatchSize != null) {
            add(BACKEND_BATCH_SIZE.with(backendBatchSize))
        }

        return this
    }

    /**
     * Reuses withConflictStats for the undone count so rebase and conflict events fill the same
     * field the same way.
     */
    fun MutableList<EventPair<*>>.withRebaseStats(
        undoneRequests: Int,
        redoneRequests: Int,
        cancelledRequests: Int,
        processingBatchSize: Int
    ): MutableList<EventPair<*>> {
        withConflictStats(undoneRequests)
        add(REDONE_REQUESTS.with(redoneRequests))
        add(CANCELLED_REQUESTS.with(cancelledRequests))
        add(PROCESSING_BATCH_SIZE.with(processingBatchSize))
        return this
    }

    fun MutableList<EventPair<*>>.withConflictStats(undoneRequests: Int): MutableList<EventPair<*>> {
        add(UNDONE_REQUESTS.with(undoneRequests))
        return this
    }

    fun MutableList<EventPair<*>>.withCaretMoveStats(
        offsetChange: Int,
        lineChange: Int,
        columnChange: Int,
        isInitialChange: Boolean
    ): MutableList<EventPair<*>> {
        add(CARET_OFFSET_CHANGE.with(offsetChange))
        add(CARET_LINE_CHANGE.with(lineChange))
        add(CARET_COLUMN_CHANGE.with(columnChange))
        add(IS_INITIAL_CARET_CHANGE.with(isInitialChange))
        return this
    }

    fun logRequestInQueueDuration(
        durationMs: Long,
        actionId: String?,
        dataBuilder: EventDataCollector.() -> Unit
    ) {
        // For example, a 99 ms wait returns here without calling tryPass, so fast requests do not
        // use up the hourly budget.
        if (durationMs < ACCEPTABLE_DURATION_IN_QUEUE) {
            return
        }

        // Every slow request is counted by the window, whether or not it is then logged.
        val throttleResult = throttleRequestsInQueue.tryPass(System.currentTimeMillis())
        if (!throttleResult.isAccept) {
            // Only DENY_AND_REPORT logs the marker event; any other denial drops the event
            // silently.
            if (throttleResult == EventRateThrottleResult.DENY_AND_REPORT) {
                TOO_MANY_IN_QUEUE_EVENTS.log()
            }
            return
        }

        // Action id and duration go in first, then dataBuilder adds the caller's fields.
        REQUEST_IN_QUEUE_DURATION.log(null) {
            withActionId(actionId)
            withDuration(durationMs)
            dataBuilder()
        }
    }

    fun logRequestCompleted(
        durationMs: Long,
        actionId: String?,
        dataBuilder: EventDataCollector.() -> Unit
    ) {
        // Requests bound to an action are always reported, regardless of duration and throttling
        if (durationMs < ACCEPTABLE_PROCESSING_DURATION && actionId == null) {
            return
        }

        // tryPass runs even for action-bound requests, so they count against the 4000-per-hour
        // window. For example, a 50 ms request with an action id passes the check above, consumes
        // a slot, and is logged even when the window denies.
        val throttleResult = throttleRequestsCompleted.tryPass(System.currentTimeMillis())
        // Denial only suppresses requests without an action id; those may log the marker instead.
        if (!throttleResult.isAccept && actionId == null) {
            if (throttleResult == EventRateThrottleResult.DENY_AND_REPORT) {
                TOO_MANY_COMPLETED_EVENTS.log()
            }
            return
        }

        REQUEST_COMPLETED_DURATION.log(null) {
            withActionId(actionId)
            withDuration(durationMs)
            dataBuilder()
        }
    }

    /**
     * droppedRequests is recorded in the cancelled_requests field and recoveryReason in
     * recovery_reason.
     */
    fun logRecovery(droppedRequests: Int, recoveryReason: Class<*>) {
        RECOVERY_EVENT.log(droppedRequests, recoveryReason)
    }

    /**
     * Exposes GROUP through a counter usages collector.
     */
    class MetricsCollector : CounterUsagesCollector() {
        override fun getGroup(): EventLogGroup = GROUP
    }
}
