// Stand-in for the host platform: a custom rule for validating usage-statistics values, written from this project's callers.
package com.intellij.internal.statistic.eventLog.validator.rules.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext

abstract class CustomValidationRule {
    abstract fun getRuleId(): String

    abstract fun doValidate(data: String, context: EventContext): ValidationResultType

    fun validate(data: String, context: EventContext): ValidationResultType = doValidate(data, context)
}
