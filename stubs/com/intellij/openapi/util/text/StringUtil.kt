// Stand-in for the host platform: string helpers, written from this project's callers.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun isNotEmpty(s: String?): Boolean = !s.isNullOrEmpty()

    /** Cuts [text] at the last [subString], keeping it when [includeSubString]; text without it comes back unchanged. */
    @JvmStatic
    fun substringBeforeLast(text: String, subString: String, includeSubString: Boolean): String {
        val i = text.lastIndexOf(subString)
        if (i < 0) return text
        return text.substring(0, if (includeSubString) i + subString.length else i)
    }
}
