// Stand-in for the host platform: a collector that exposes a usage-statistics group, written from this project's callers.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class CounterUsagesCollector {
    abstract fun getGroup(): EventLogGroup
}
