// Stand-in for the host platform: keymap texts, written from this project's callers.
package com.intellij.openapi.keymap

/** This stand-in has no keymap, so no action has a shortcut. */
object KeymapUtil {
    @JvmStatic
    fun getFirstKeyboardShortcutText(actionId: String): String = ""
}
