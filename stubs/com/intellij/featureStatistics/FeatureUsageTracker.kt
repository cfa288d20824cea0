// Stand-in for the host platform: feature tips, written from this project's callers.
package com.intellij.featureStatistics

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class FeatureUsageTracker {
    /** Host hook: the ids of the features to advertise; none until the host adds them. */
    val advertised: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isToBeAdvertisedInLookup(featureId: String, project: Project?): Boolean = featureId in advertised

    companion object {
        private val instance = FeatureUsageTracker()

        @JvmStatic
        fun getInstance(): FeatureUsageTracker = instance
    }
}
