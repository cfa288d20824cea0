// Stand-in for the host platform: remote undo behaviour, written from this project's callers.
package com.intellij.ide.impl

/** Speculative undo is off in this stand-in. */
object UndoRemoteBehaviorService {
    @JvmStatic
    fun isSpeculativeUndoEnabled(): Boolean = false
}
