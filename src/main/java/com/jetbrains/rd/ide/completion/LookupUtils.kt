/*
 * Helpers for the IDE completion popup: one-to-one conversions between the protocol's and the
 * platform's focus degrees, filling a LookupImpl with items where dummy entries cover the gap up
 * to a total count, a matcher that lets every item through, and a boolean flag held only for the
 * length of a block.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.jetbrains.rd.ide.model.FocusDegreeModel
import kotlin.reflect.KMutableProperty1

fun FocusDegreeModel.toFocusDegree(): LookupFocusDegree = when (this) {
    FocusDegreeModel.FOCUSED -> LookupFocusDegree.FOCUSED
    FocusDegreeModel.SEMI_FOCUSED -> LookupFocusDegree.SEMI_FOCUSED
    FocusDegreeModel.UNFOCUSED -> LookupFocusDegree.UNFOCUSED
}

fun LookupFocusDegree.toProtocol(): FocusDegreeModel = when (this) {
    LookupFocusDegree.FOCUSED -> FocusDegreeModel.FOCUSED
    LookupFocusDegree.SEMI_FOCUSED -> FocusDegreeModel.SEMI_FOCUSED
    LookupFocusDegree.UNFOCUSED -> FocusDegreeModel.UNFOCUSED
}

fun LookupImpl.setItems(items: List<LookupElement>, itemCount: Int, arranger: LookupArranger, matcher: PrefixMatcher = AlwaysMatchingCamelHumpMatcher("")) {
    setArranger(arranger)
    for (item in items)
        addItem(item, matcher)
    // Dummy entries cover the rest of the total; for example 50 items with itemCount 200 give 150
    // dummies.
    dummyItemCount = itemCount - items.size
    refreshUi(true, false)
}

fun LookupImpl.addItems(items: List<LookupElement>, matcher: PrefixMatcher = AlwaysMatchingCamelHumpMatcher("")) {
    val dummyCount = dummyItemCount
    for (item in items)
        addItem(item, matcher)
    // Each added item takes the place of one dummy entry, floored at zero: 150 dummies and 20
    // items leave 130, while 10 dummies and 20 items leave 0.
    dummyItemCount = Integer.max(dummyCount - items.size, 0)
    refreshUi(true, false)
}

/**
 * The prefix is read from the first item's pattern; an empty lookup gives an empty string.
 */
fun LookupImpl.getPrefix(): String = items.firstOrNull()?.let { itemPattern(it) } ?: ""

fun LookupImpl.removeMouseListeners() {
    list.mouseListeners.forEach { list.removeMouseListener(it) }
}

/**
 * Matches every item, so items from the other side are shown whatever the prefix.
 */
class AlwaysMatchingCamelHumpMatcher(prefix: String) : PrefixMatcher(prefix) {
    override fun prefixMatches(element: LookupElement): Boolean = true

    override fun cloneWithPrefix(prefix: String): PrefixMatcher = AlwaysMatchingCamelHumpMatcher(prefix)
}

/**
 * Sets [flag] for the time of [block] and clears it after, also when the block throws.
 */
fun <T> T.usingTrueFlag(flag: KMutableProperty1<T, Boolean>, block: () -> Unit) {
    flag.set(this, true)
    try {
        block()
    }
    finally {
        flag.set(this, false)
    }
}
