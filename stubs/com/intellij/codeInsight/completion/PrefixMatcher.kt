// Stand-in for the host platform: completion prefix matchers, written from this project's callers.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

/** Decides which lookup items match the typed prefix. */
abstract class PrefixMatcher(private val prefix: String) {
    open fun getPrefix(): String = prefix

    abstract fun prefixMatches(element: LookupElement): Boolean

    /** The same kind of matcher for another prefix. */
    abstract fun cloneWithPrefix(prefix: String): PrefixMatcher
}
