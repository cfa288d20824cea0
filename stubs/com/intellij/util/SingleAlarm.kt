// Stand-in for the host platform: a debouncing alarm that runs its task on the EDT, written from this project's callers.
package com.intellij.util

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SingleAlarm(private val task: () -> Unit, private val delayMs: Int) {
    private var pending: Job? = null

    /** Runs the task [delayMs] after the first of a burst of requests; requests while one is pending join it. */
    @Synchronized
    fun request() {
        if (pending != null) return
        pending = scope.launch {
            delay(delayMs.toLong())
            synchronized(this@SingleAlarm) { pending = null }
            task()
        }
    }

    @Synchronized
    fun cancelAllRequests() {
        pending?.cancel()
        pending = null
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    }
}
