/*
 * Tests mirrorFrom, which copies one LookupWrapper's events onto another, filtered by an
 * EventMask. A Fake wrapper logs every setter call and every show or hide call, and it hands back
 * one shared promise for items. The mirror forwards items first. Once that promise settles, it
 * copies the source's focus, selection and prefix again.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.*
import com.intellij.codeInsight.lookup.LookupFocusDegree.*
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.completion.LookupWrapperListener.EventMask
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.*
import org.jetbrains.concurrency.*
import org.junit.jupiter.api.Test

class MirrorTest {
    /**
     * Setters only log and never store, so the getters keep returning p, 3 and FOCUSED.
     */
    private class Fake : LookupWrapper {
        val log = mutableListOf<String>()
        val answer = AsyncPromise<Unit>()
        lateinit var listener: LookupWrapperListener
        override fun setVisibleItemsAsync(items: List<LookupElement>, itemCount: Int) = answer.also { log += "items $itemCount" }
        override fun queryItems(indices: IntRange) = AsyncPromise<List<LookupElement>>()
        override fun setMissingItemHandler(handler: (IntRange) -> Promise<List<LookupElement>>) {}
        /**
         * Keeps only the last listener, which is the one mirrorFrom registers on the source.
         */
        override fun addListener(listener: LookupWrapperListener) { this.listener = listener }
        override var prefix = "p"
            set(v) { log += "prefix $v" }
        override var selectedIndex = 3
            set(v) { log += "selected $v" }
        override var lookupFocusDegree = FOCUSED
            set(v) { log += "focus $v" }
        override fun show() { log += "show" }
        override fun hide() { log += "hide" }
    }

    private fun mirror(mask: EventMask): List<String> {
        val source = Fake()
        val target = Fake()
        onEdt {
            target.mirrorFrom(source, mask)
            with(source.listener) {
                prefixChanged("a")
                selectedIndexChanged(2)
                focusDegreeChanged(SEMI_FOCUSED)
                visibleItemsChanged(els(0..0), 7)
                // Marks the point where the target's items promise settles, to show which calls
                // wait for it.
                target.log += "|"
                target.answer.setResult(Unit)
                hidden()
                shown()
            }
        }
        return target.log
    }

    @Test
    fun `host popup mirrors the protocol popup, showing after its first items`() {
        val model = CustomLookupModel()
        val lifetime = LifetimeDefinition()
        val source = modelWrapper(model, lifetime)
        model.queryItems.set { _, r -> RdTask<List<CompletionItem>>().apply { set(items(r.firstIndex..r.lastIndex)) } }
        val lookup = newLookup()
        onEdt {
            LookupImplWrapper(lookup, false, ::LookupArranger).mirrorFrom(source)
            // Shown state, selection and prefix are set before any items, so the host popup stays
            // hidden until the first items arrive.
            model.isShown.set(true)
            model.selectedIndex.set(3)
            model.prefix.set("n")
            assertFalse(lookup.isShown)
            model.items.value = CustomLookupItemsModel(items(0..9), 40, 0)
            assertEquals(listOf(true, 3, "n"), listOf(lookup.isShown, lookup.selectedIndex, lookup.getPrefix()))
        }
        // The 30 rows missing out of 40 are loaded through the protocol query, starting with rows
        // 10..24.
        waitUntil { lookup.items.names() == els(0..24).names() }
        onEdt { lifetime.terminate() }
        // Ending the model's lifetime disposes the host lookup too.
        assertTrue(lookup.isLookupDisposed)
    }

    @Test
    fun `mirror sets items first, then focus, selection and prefix, and follows the mask`() {
        // After the items settle, the target gets the source's current values, which in the Fake
        // are still FOCUSED, 3 and p.
        val copied = arrayOf("items 7", "|", "focus FOCUSED", "selected 3", "prefix p")
        assertEquals(listOf("prefix a", "selected 2", "focus SEMI_FOCUSED", *copied, "hide", "show"), mirror(EventMask()))
        assertEquals(listOf("selected 2", *copied, "hide"),
            mirror(EventMask(ignorePrefixChange = true, ignoreFocusDegreeChange = true, ignoreShowing = true)))
        // With items ignored nothing is copied, and no show reaches the target even though showing
        // is not masked.
        assertEquals(listOf("prefix a", "focus SEMI_FOCUSED", "|"),
            mirror(EventMask(ignoreSelectedIndexChange = true, ignoreVisibleItemsChange = true, ignoreHiding = true)))
    }
}
