// Stand-in for the host platform: undo bookkeeping, written from this project's callers.
package com.intellij.openapi.command.impl

/** Commands that came from elsewhere; undo stays enabled for them here. */
class ForeignCommandProcessor {
    val isUndoDisabled: Boolean get() = false

    companion object {
        private val instance = ForeignCommandProcessor()

        @JvmStatic
        fun getInstance(): ForeignCommandProcessor = instance
    }
}

/** Watches edits for undo; there is nothing watching here, so the block just runs. */
object UndoSpy {
    fun <T> withBlindSpot(action: () -> T): T = action()
}
