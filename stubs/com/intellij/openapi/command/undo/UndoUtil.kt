// Stand-in for the host platform: undo switches, written from this project's callers.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil {
    /** Runs action on document; this stand-in keeps no undo history to switch off. */
    @JvmStatic
    fun disableUndoIn(document: Document, action: Runnable) = action.run()
}
