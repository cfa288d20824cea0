// Stand-in for the host platform: event dispatch thread checks, written from this project's callers.
package com.intellij.util.ui

import java.awt.EventQueue

object EDT {
    @JvmStatic
    fun isCurrentThreadEdt(): Boolean = EventQueue.isDispatchThread()
}
