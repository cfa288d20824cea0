// Stand-in for the host platform: code-insight messages, written from this project's callers.
package com.intellij.codeInsight

/** There are no message texts here: a message is its key followed by its parameters. */
object CodeInsightBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = (listOf(key) + params).joinToString(" ")
}
