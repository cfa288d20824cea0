// Stand-in for the host platform: a language, written from this project's callers.
package com.intellij.lang

open class Language(val id: String) {
    override fun toString() = id
}
