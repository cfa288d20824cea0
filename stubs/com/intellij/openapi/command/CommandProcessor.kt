// Stand-in for the host platform: commands, written from this project's callers.
package com.intellij.openapi.command

/** No commands run in this stand-in, so none is ever in progress. */
class CommandProcessor {
    val isCommandInProgress: Boolean get() = false

    /** Runs action at once; there is no undo stack to hide it from. */
    fun runUndoTransparentAction(action: Runnable) = action.run()

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance(): CommandProcessor = instance
    }
}
