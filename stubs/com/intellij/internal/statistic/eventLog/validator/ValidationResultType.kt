// Stand-in for the host platform: results of validating a usage-statistics value (same values as the reporting API's), written from this project's callers.
package com.intellij.internal.statistic.eventLog.validator

typealias ValidationResultType = com.jetbrains.fus.reporting.api.ValidationResultType
