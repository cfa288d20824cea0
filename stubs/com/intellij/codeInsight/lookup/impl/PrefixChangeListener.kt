// Stand-in for the host platform: completion prefix listeners, written from this project's callers.
package com.intellij.codeInsight.lookup.impl

interface PrefixChangeListener {
    fun afterAppend(c: Char) {}
    fun afterTruncate() {}
}
