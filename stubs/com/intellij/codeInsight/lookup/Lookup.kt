// Stand-in for the host platform: completion popup items, events and listeners, written from this project's callers.
package com.intellij.codeInsight.lookup

/** One completion item, known by the string it inserts. */
open class LookupElement(val lookupString: String) {
    override fun toString(): String = lookupString
}

class LookupEvent

interface LookupListener {
    fun lookupShown(event: LookupEvent) {}
    fun currentItemChanged(event: LookupEvent) {}
    fun uiRefreshed() {}
    fun focusDegreeChanged() {}
}

enum class LookupFocusDegree { FOCUSED, SEMI_FOCUSED, UNFOCUSED }

/** Orders the popup's items; this stand-in keeps them in the order they were added. */
open class LookupArranger
