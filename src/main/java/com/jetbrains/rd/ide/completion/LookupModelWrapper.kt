/*
 * Adapts a shared reactive lookup model to the LookupWrapper interface, so the completion popup
 * state can be driven and observed through the protocol. Setters and show write into the model
 * only while the lookup lifetime is alive, and index and focus writes are moved onto the EDT.
 * Listeners get the model's changes back as callbacks. Items travel both ways through the two
 * injected converters: setVisibleItemsAsync pushes a page of visible items, while queryItems and
 * the model's queryItems handler fetch missing index ranges on demand. A shared counter lets only
 * the latest push publish its items.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.openapi.application.runInEdt
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupItemsModel
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.IndexRange
import com.jetbrains.rd.platform.util.toAsyncPromise
import com.jetbrains.rd.platform.util.toRdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class LookupModelWrapper(private val lookupModel: CustomLookupModel,
                         private val lookupProperty: IProperty<CustomLookupModel?>,
                         private val lookupLifetime: Lifetime,
                         private val protocolToLookupElement: (List<CompletionItem>) -> Promise<List<LookupElement>>,
                         private val lookupElementToProtocol: (List<LookupElement>) -> Promise<List<CompletionItem>>): LookupWrapper {

    override var prefix: String
        get() = lookupModel.prefix.valueOrDefault("")
        set(value) {
            // Writes only on a real change, so setting the same prefix fires no model change and
            // no prefixChanged callback; after the lifetime ends, writes are dropped.
            if (lookupLifetime.isAlive && prefix != value) {
                lookupModel.prefix.set(value)
            }
        }

    override var selectedIndex: Int
        get() = lookupModel.selectedIndex.valueOrDefault(0)
        set(value) {
            // The comparison and write run later on the EDT, so the getter can still return the
            // old index right after the setter returns.
            runInEdt {
                if (lookupLifetime.isAlive && selectedIndex != value) {
                    lookupModel.selectedIndex.set(value)
                }
            }
        }

    override var lookupFocusDegree: LookupFocusDegree
        get() = lookupModel.focusDegree.valueOrNull?.toFocusDegree() ?: LookupFocusDegree.UNFOCUSED
        set(value) {
            runInEdt {
                if (lookupLifetime.isAlive && lookupFocusDegree != value) {
                    lookupModel.focusDegree.set(value.toProtocol())
                }
            }
        }

    /**
     * Bumped by every setVisibleItemsAsync call on a live lifetime, including calls then skipped
     * as unchanged; a conversion that finishes after a newer call is discarded. Example: call A
     * takes 1 and call B takes 2; if A's conversion ends last, its check 1 == 2 fails and B's
     * items stay.
     */
    private val updateCounter = AtomicInteger(0)
    /**
     * Set by setMissingItemHandler; until then, range queries coming from the model are cancelled.
     */
    private var itemHandler: ((IntRange) -> Promise<List<LookupElement>>?)? = null

    init {
        // Both ends carry over unchanged into the inclusive IntRange, so firstIndex 10 and
        // lastIndex 19 hand ten indices to the handler.
        lookupModel.queryItems.set { _, range ->
            val indexRange = IntRange(range.firstIndex, range.lastIndex)
            // Without a handler, the request is answered with a
            // cancelled task instead of an empty list.
            itemHandler?.invoke(indexRange)?.thenAsync { items -> lookupElementToProtocol(items) }?.toRdTask() ?: RdTask.canceled()
        }
    }

    override fun setMissingItemHandler(handler: (IntRange) -> Promise<List<LookupElement>>) {
        itemHandler = handler
    }

    override fun addListener(listener: LookupWrapperListener) {
        // A listener added after termination gets no callbacks at all, not even hidden.
        if (!lookupLifetime.isAlive) return
        // Notify the listener that the lookup is hidden once its lifetime ends
        lookupLifetime.onTermination { listener.hidden() }
        // Only true values are reported; hiding reaches the listener through lifetime termination,
        // not through a false isShown.
        lookupModel.isShown.advise(lookupLifetime) {
            if (it) listener.shown()
        }
        lookupModel.prefix.advise(lookupLifetime) {
            listener.prefixChanged(it)
        }
        lookupModel.focusDegree.advise(lookupLifetime) {
            listener.focusDegreeChanged(it.toFocusDegree())
        }
        lookupModel.selectedIndex.advise(lookupLifetime) {
            listener.selectedIndexChanged(it)
        }
        // Null item models are skipped; the handler runs on the EDT after conversion and gets the
        // total count, which can exceed the converted list's size.
        lookupModel.items.adviseNotNull(lookupLifetime) { items ->
            protocolToLookupElement(items.lookupItems).onSuccessInEdt { listener.visibleItemsChanged(it, items.lookupItemCount) }
        }
    }

    override fun setVisibleItemsAsync(items: List<LookupElement>, itemCount: Int): Promise<Unit> {
        if (!lookupLifetime.isAlive) return Promises.cancelledPromise()
        val currentUpdateCounter = updateCounter.incrementAndGet()

        // Skip updating lookup elements when they haven't really changed
        val currentItems = lookupModel.items.value
        // Matches when the counts agree and each element's lookupString equals the model item's
        // shortText at the same position; a match returns a cancelled promise, so callers see no
        // success.
        if (itemCount == currentItems?.lookupItemCount &&
                areEqual(items, currentItems.lookupItems, { it.lookupString }, { it.shortText }))
            return Promises.cancelledPromise()

        // On the EDT the model is written only if the lifetime is alive, no newer call has bumped
        // the counter, and the converted items differ from what the model holds now by count or by
        // any shortText.
        return lookupElementToProtocol(items).thenInEdt { completionItems ->
            if (lookupLifetime.isAlive && currentUpdateCounter == updateCounter.get()) {
                val latestItems = lookupModel.items.value
                if (itemCount != latestItems?.lookupItemCount ||
                        !areEqual(completionItems, latestItems.lookupItems, { it.shortText }, { it.shortText }))
                    lookupModel.items.value = CustomLookupItemsModel(completionItems, itemCount, 0)
            }
        }
    }

    override fun queryItems(indices: IntRange): Promise<List<LookupElement>> {
        val indexRange = IndexRange(indices.first, indices.last)
        // Once lookupProperty holds another model or null, this wrapper is stale and queries
        // resolve at once to an empty list without reaching the model.
        return if (lookupProperty.value != lookupModel) Promises.resolvedPromise(emptyList())
        else lookupModel.queryItems.start(lookupLifetime, indexRange).toAsyncPromise(lookupLifetime).thenAsync { items -> protocolToLookupElement(items) }
    }

    override fun hide() {
        // Clears the shared property only while it still holds this model, so hiding a stale
        // wrapper leaves a newer lookup in place.
        if (lookupProperty.value == lookupModel) {
            lookupProperty.set(null)
        }
    }

    override fun show() {
        if (lookupLifetime.isAlive && lookupModel.isShown.valueOrNull != true) {
            lookupModel.isShown.set(true)
        }
    }

    companion object {
        private fun <T> Promise<T>.onSuccessInEdt(handler: (T) -> Unit): Promise<T> = onSuccess { result -> runInEdt { handler(result) } }

        /**
         * The returned promise completes only after the handler has run on the EDT, or fails with
         * its exception, so callers wait for the model write and not just the conversion.
         */
        private fun <T> Promise<T>.thenInEdt(handler: (T) -> Unit): Promise<Unit> = thenAsync { result ->
            val completionPromise = AsyncPromise<Unit>()
            runInEdt {
                try {
                    handler(result)
                } catch (exception: Throwable) {
                    completionPromise.setError(exception)
                    return@runInEdt
                }
                completionPromise.setResult(Unit)
            }
            completionPromise
        }

        /**
         * Compares mapped keys position by position; a null second list never matches.
         */
        private fun<U, V, R: Comparable<R>> areEqual(list1: List<U>, list2: List<V>?, mapping1: (U) -> R, mapping2: (V) -> R): Boolean =
                list2 != null && list1.size == list2.size && list1.indices.all { i -> mapping1(list1[i]) == mapping2(list2[i]) }
    }
}
