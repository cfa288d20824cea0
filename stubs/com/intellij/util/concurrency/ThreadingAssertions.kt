// Stand-in for the host platform: thread assertions, written from this project's callers.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() {
        check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only; current thread: ${Thread.currentThread().name}" }
    }
}
