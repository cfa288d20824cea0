// Stand-in for the host platform: queueing work to the EDT, written from this project's callers.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.ModalityState
import javax.swing.SwingUtilities

object LaterInvocator {
    /** Queues [runnable] to the EDT; it is skipped if [expired] says so when its turn comes. */
    @JvmStatic
    fun invokeLater(modalityState: ModalityState, expired: () -> Boolean, flag: Boolean, runnable: Runnable) {
        // Unlike the platform, modalityState and flag are ignored, so no modal dialog ever holds
        // this runnable back.
        SwingUtilities.invokeLater { if (!expired()) runnable.run() }
    }
}
