// Stand-in for the host platform: keymap texts, written from this project's callers.
package com.intellij.openapi.keymap

import java.util.concurrent.ConcurrentHashMap

object KeymapUtil {
    /** Host hook: action id to shortcut text; empty until the host sets one. */
    val shortcuts = ConcurrentHashMap<String, String>()

    /** An action without a shortcut gives "". */
    @JvmStatic
    fun getFirstKeyboardShortcutText(actionId: String): String = shortcuts[actionId] ?: ""
}
