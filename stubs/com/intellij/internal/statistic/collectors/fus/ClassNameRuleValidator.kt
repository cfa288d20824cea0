// Stand-in for the host platform: validation of reported class names, written from this project's callers.
package com.intellij.internal.statistic.collectors.fus

import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.jetbrains.fus.reporting.api.ValidationResultType

class ClassNameRuleValidator {
    /** Accepts the name of a class that loads here (a lambda class counts as its declaring class), else rejects. */
    fun validate(data: String, context: EventContext): ValidationResultType = try {
        Class.forName(data.substringBefore("\$\$Lambda"), false, javaClass.classLoader)
        ValidationResultType.ACCEPTED
    } catch (_: ClassNotFoundException) {
        ValidationResultType.REJECTED
    } catch (_: LinkageError) {
        ValidationResultType.REJECTED
    }
}
