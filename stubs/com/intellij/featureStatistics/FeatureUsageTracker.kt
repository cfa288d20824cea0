// Stand-in for the host platform: feature tips, written from this project's callers.
package com.intellij.featureStatistics

import com.intellij.openapi.project.Project

/** No feature tips are tracked here, so none is advertised. */
class FeatureUsageTracker {
    fun isToBeAdvertisedInLookup(featureId: String, project: Project?): Boolean = false

    companion object {
        private val instance = FeatureUsageTracker()

        @JvmStatic
        fun getInstance(): FeatureUsageTracker = instance
    }
}
