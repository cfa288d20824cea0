// Stand-in for the host platform: highlight infos behind highlighters, written from this project's callers.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key

/** What a highlighter shows; attachTo links it to the highlighter that shows it. */
class HighlightInfo {
    fun attachTo(highlighter: RangeHighlighter) = highlighter.putUserData(KEY, this)

    companion object {
        private val KEY = Key.create<HighlightInfo>("HighlightInfo")

        @JvmStatic
        fun fromRangeHighlighter(highlighter: RangeHighlighter): HighlightInfo? = highlighter.getUserData(KEY)
    }
}
