/*
 * Tests LookupImplWrapper, which drives a LookupImpl popup from wrapper calls and reports lookup
 * changes to LookupWrapperListener instances. The top-level helpers are shared with the other
 * completion tests. onEdt runs a block on the Swing event thread, waitUntil polls there, now reads
 * a promise without blocking, and Rec logs every listener call as a string. Items can be given
 * with a total count larger than the list. The missing rows are then asked from a handler by index
 * range, and each reply is checked against the item set it was asked for.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.*
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.PrefixChangeListener
import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.PlainEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.SwingUtilities
import kotlin.test.*
import org.jetbrains.concurrency.*
import org.junit.jupiter.api.Test

/**
 * Uses invokeAndWait, so it must not be called from the event thread itself; an exception thrown
 * by the block is caught there and rethrown in the caller.
 */
internal fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

internal fun waitUntil(condition: () -> Boolean) {
    // Up to 250 polls 20 ms apart, about five seconds, each evaluated on the event thread.
    repeat(250) { if (onEdt(condition)) return; Thread.sleep(20) }
    fail("timed out")
}

/**
 * Returns the value or the error if the handlers ran before returning, as they do for a settled
 * promise, and otherwise the string pending.
 */
internal fun <T> Promise<T>.now(): Any? {
    var outcome: Any? = "pending"
    onSuccess { outcome = it }.onError { outcome = it }
    return outcome
}

/**
 * Throws on anything that is not a list, such as the pending marker or an error from now.
 */
internal fun Any?.names() = (this as List<*>).joinToString(",")

/**
 * For example, els(0..2) gives elements named n0, n1 and n2.
 */
internal fun els(range: IntRange) = range.map { LookupElement("n$it") }

internal fun newLookup() = LookupImpl(Project(), PlainEditor(DocumentImpl("")), LookupArranger())

internal class Rec : LookupWrapperListener {
    val log = mutableListOf<String>()
    override fun shown() { log += "shown" }
    override fun hidden() { log += "hidden" }
    override fun prefixChanged(prefix: String) { log += "prefix $prefix" }
    override fun selectedIndexChanged(index: Int) { log += "selected $index" }
    override fun focusDegreeChanged(lookupFocusDegree: LookupFocusDegree) { log += "focus $lookupFocusDegree" }
    override fun visibleItemsChanged(items: List<LookupElement>, itemCount: Int) { log += "items ${items.names()}/$itemCount" }
}

class LookupImplWrapperTest {
    private val lookup = newLookup()
    /**
     * Built with false, unlike the wrapper in the selection test, which passes true.
     */
    private val w = LookupImplWrapper(lookup, false, ::LookupArranger)

    @Test
    fun `wrapper drives the lookup and tells its listeners`() {
        val rec = Rec()
        val ids = listOf("EditorChooseLookupItemReplace", "EditorChooseLookupItemDot", "EditorLookupDown", "EditorLookupUp")
        // Each action gets its last two characters as shortcut text, so the ads below end in ot
        // for the dot action and ce for the replace action.
        ids.forEach { KeymapUtil.shortcuts[it] = it.takeLast(2) }
        FeatureUsageTracker.getInstance().advertised += "editing.completion.finishByCtrlDot"
        onEdt {
            w.addListener(rec)
            w.setVisibleItemsAsync(els(0..2), 3)
            // The globals are cleared in finally, so a failing show does not leave shortcuts or
            // the advertised feature behind for other tests.
            try { w.show() } finally { KeymapUtil.shortcuts.clear(); FeatureUsageTracker.getInstance().advertised.clear() }
            assertEquals(listOf("completion.ad.press.0.to.choose.with.dot ot", "completion.ad.use.0.to.overwrite ce"), lookup.advertiser.advertisements)
            w.selectedIndex = 2
            w.lookupFocusDegree = LookupFocusDegree.SEMI_FOCUSED
            w.prefix = "ab"
            // Only a range fully inside the three items is answered: 2..3 runs past the end, -1..0
            // starts before it and 3..1 is empty, and each of these gives an empty list.
            assertEquals(listOf("n1,n2", "", "", ""), listOf(1..2, 2..3, -1..0, 3..1).map { w.queryItems(it).now().names() })
            w.hide()
        }
        val items = "items n0,n1,n2/3"
        // The two repeated item events fall between the focus change and the prefix change, and
        // the queries add no events.
        assertEquals(listOf(items, "shown", "selected 2", "focus SEMI_FOCUSED", items, items, "prefix ab", "hidden"), rec.log)
    }

    @Test
    fun `prefix edits change only the differing tail and notify once`() {
        val rec = Rec()
        val edits = mutableListOf<String>()
        onEdt {
            w.setVisibleItemsAsync(els(0..0), 1)
            // Set before the listeners are attached, so this first change is not recorded.
            w.prefix = "abcd"
            w.addListener(rec)
            lookup.addPrefixChangeListener(object : PrefixChangeListener {
                override fun afterAppend(c: Char) { edits += "+$c" }
                override fun afterTruncate() { edits += "-" }
            }, lookup)
            // Going from abcd to abxy keeps the shared ab, truncates twice, then appends x and y;
            // setting the same prefix again changes nothing.
            w.prefix = "abxy"
            w.prefix = "abxy"
            // Edits made directly on the lookup still reach the wrapper's listeners as prefix
            // changes.
            lookup.appendPrefix('z', false)
            lookup.truncatePrefix(true, 0, false)
            Disposer.dispose(lookup)
        }
        assertEquals(listOf("-", "-", "+x", "+y", "+z", "-"), edits)
        assertEquals(listOf("prefix abxy", "prefix abxyz", "prefix abxy"), rec.log.filter { it.startsWith("prefix") })
    }

    @Test
    fun `selection is offset by the first visible row only when all items are held`() {
        val full = newLookup()
        val f = LookupImplWrapper(full, true, ::LookupArranger)
        onEdt {
            for ((l, wrapper) in listOf(full to f, lookup to w)) {
                wrapper.setVisibleItemsAsync(els(0..9), 10)
                // Row 2 becomes the first visible row.
                l.list.scrollToRows(2, 6)
                wrapper.selectedIndex = 1
                Disposer.dispose(l)
            }
        }
        // The wrapper built with true writes 2 + 1 = 3 to the lookup yet reads back 1, while the
        // one built with false passes 1 through unchanged.
        assertEquals(listOf(3, 1, 1), listOf(full.selectedIndex, f.selectedIndex, lookup.selectedIndex))
    }

    @Test
    fun `dummy rows load through the handler when refreshed, rendered or selected`() {
        val ranges = mutableListOf<IntRange>()
        // Empty replies leave no refresh pending, so each load is started by its own step.
        w.setMissingItemHandler { range -> ranges += range; resolvedPromise(if (range.last < 89) emptyList() else els(range)) }
        // Counts the handler calls before the step, waits for one more and returns the latest
        // range asked for.
        fun loads(action: () -> Unit): IntRange {
            val count = onEdt { action(); ranges.size }
            waitUntil { ranges.size > count }
            return onEdt { ranges.last() }
        }
        // Ten real items out of 90 leave rows 10..89 missing, and the first request covers 10..24.
        assertEquals(10..24, loads { w.setVisibleItemsAsync(els(0..9), 90) })
        assertEquals(10..49, loads { lookup.list.scrollToRows(30, 40) })
        // Selecting row 63 widens the request to the last row, which gets the only non-empty reply
        // and fills the lookup with n0 to n89.
        assertEquals(10..89, loads { w.selectedIndex = 63 })
        onEdt {
            assertEquals(els(0..89).names(), lookup.items.names())
            Disposer.dispose(lookup)
        }
    }

    @Test
    fun `a reply for an older item set is dropped`() {
        val replies = mutableListOf<AsyncPromise<List<LookupElement>>>()
        w.setMissingItemHandler { AsyncPromise<List<LookupElement>>().also { replies += it } }
        onEdt { w.setVisibleItemsAsync(els(100..109), 100) }
        waitUntil { replies.size == 1 }
        onEdt {
            w.setVisibleItemsAsync(els(0..9), 30)
            // This reply was asked for the first item set of 100 rows, so it must not replace the
            // current items.
            replies[0].setResult(els(110..124))
            assertEquals(els(0..9).names(), lookup.items.names())
        }
        // The new item set of 30 rows asks the handler again for its own missing rows.
        waitUntil { replies.size == 2 }
        onEdt { Disposer.dispose(lookup) }
    }
}
