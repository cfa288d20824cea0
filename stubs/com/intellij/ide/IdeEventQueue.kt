// Stand-in for the host platform: the EDT's event queue, written from this project's callers.
package com.intellij.ide

import java.awt.ActiveEvent
import java.awt.Component
import java.awt.EventQueue
import java.awt.Toolkit
import javax.swing.SwingUtilities

class IdeEventQueue private constructor() {
    /** Runs what is queued on the EDT: pumps it when called on the EDT, else waits until it has run. */
    fun flushQueue() {
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeAndWait {}
            return
        }
        val queue = Toolkit.getDefaultToolkit().systemEventQueue
        while (queue.peekEvent() != null) {
            val event = queue.nextEvent
            when {
                event is ActiveEvent -> event.dispatch()
                event.source is Component -> (event.source as Component).dispatchEvent(event)
            }
        }
    }

    companion object {
        private val instance = IdeEventQueue()

        @JvmStatic
        fun getInstance(): IdeEventQueue = instance
    }
}
