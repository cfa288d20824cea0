package com.jetbrains.rd.tracing

import com.intellij.openapi.components.Service
import java.util.concurrent.ConcurrentHashMap

/**
 * The extra change reasons that may be reported in usage statistics.
 */
@Service
class BackendChangeReasonExtraStorage {
    /**
     * A concurrent set, so allow and isAllowed can run on different threads.
     */
    private val allowedValues = ConcurrentHashMap.newKeySet<String>()

    fun allow(value: String) {
        allowedValues.add(value)
    }

    /**
     * Only an exact match is allowed; a reason that was never allowed gives false.
     */
    fun isAllowed(data: String): Boolean = data in allowedValues
}
