/*
 * Tests LookupModelWrapper, which exposes a protocol CustomLookupModel through the same wrapper
 * interface as the host lookup. Its setters write the model, and changes made on the model are
 * reported to listeners. Items are converted both ways by the functions passed to modelWrapper.
 * The wrapper acts only while its lifetime lives and while the shared property still holds its
 * model.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.*
import com.jetbrains.rd.framework.impl.RdTaskResult
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CancellationException
import kotlin.test.*
import org.jetbrains.concurrency.*
import org.junit.jupiter.api.Test

internal fun items(range: IntRange) = range.map { CompletionItem("n$it") }

/**
 * Converts protocol items to elements by shortText and, by default, elements to items by
 * lookupString, with both conversions settled at once.
 */
internal fun modelWrapper(
    model: CustomLookupModel, lifetime: LifetimeDefinition = LifetimeDefinition(), property: Property<CustomLookupModel?> = Property(model),
    toProtocol: (List<LookupElement>) -> Promise<List<CompletionItem>> = { resolvedPromise(it.map { e -> CompletionItem(e.lookupString) }) },
) = LookupModelWrapper(model, property, lifetime, { resolvedPromise(it.map { i -> LookupElement(i.shortText) }) }, toProtocol)

class LookupModelWrapperTest {
    private val model = CustomLookupModel()
    private val lifetime = LifetimeDefinition()

    @Test
    fun `wrapper reads and writes the protocol model`() {
        val w = modelWrapper(model, lifetime)
        val rec = Rec()
        w.addListener(rec)
        w.setMissingItemHandler { r -> resolvedPromise(els(r)) }
        onEdt {
            w.prefix = "ab"
            w.selectedIndex = 2
            w.lookupFocusDegree = LookupFocusDegree.SEMI_FOCUSED
            w.setVisibleItemsAsync(els(0..1), 5)
            w.show()
        }
        // The count of 5 is kept even though only two items are converted.
        assertEquals(CustomLookupItemsModel(items(0..1), 5, 0), model.items.value)
        // A change made on the model side is reported to listeners just like the wrapper's own
        // calls.
        model.selectedIndex.set(4)
        assertEquals("n1,n2", w.queryItems(1..2).now().names())
        lifetime.terminate()
        // After the lifetime ends, model changes no longer reach the listeners, so gone is not
        // logged.
        model.prefix.set("gone")
        assertEquals(listOf("prefix ab", "selected 2", "focus SEMI_FOCUSED", "items n0,n1/5", "shown", "selected 4", "hidden"), rec.log)
    }

    @Test
    fun `unchanged items are skipped and only the latest conversion writes`() {
        val calls = mutableListOf<AsyncPromise<List<CompletionItem>>>()
        val w = modelWrapper(model) { AsyncPromise<List<CompletionItem>>().also { calls += it } }
        model.items.value = CustomLookupItemsModel(items(0..1), 2, 0)
        // Items equal to what the model already holds are not converted again, and the returned
        // promise is cancelled instead.
        assertIs<CancellationException>(w.setVisibleItemsAsync(els(0..1), 2).now())
        w.setVisibleItemsAsync(els(0..1), 3)
        w.setVisibleItemsAsync(els(1..2), 2)
        // Only the later two calls reach the converter.
        assertEquals(2, calls.size)
        calls[1].setResult(items(1..2))
        // The older conversion settles last, yet the newest one, with count 2, must be what the
        // model keeps.
        calls[0].setResult(items(0..1))
        // Waits for work already queued on the event thread, so any late write would have landed
        // before the check.
        onEdt {}
        assertEquals(CustomLookupItemsModel(items(1..2), 2, 0), model.items.value)
    }

    @Test
    fun `queries and hiding act only while the property holds this model`() {
        val property = Property<CustomLookupModel?>(model)
        val w = modelWrapper(model, lifetime, property)
        // With no handler set, both a protocol query and a wrapper query are cancelled.
        assertIs<RdTaskResult.Cancelled>(model.queryItems.start(lifetime, IndexRange(0, 1)).result.value)
        assertIs<CancellationException>(w.queryItems(0..1).now())
        val failure = IllegalStateException()
        w.setMissingItemHandler { AsyncPromise<List<LookupElement>>().apply { setError(failure) } }
        // A failing handler passes its own exception through unchanged.
        assertSame(failure, w.queryItems(0..1).now())
        w.setMissingItemHandler { AsyncPromise() }
        val pending = w.queryItems(0..1)
        val other = CustomLookupModel()
        property.value = other
        w.setMissingItemHandler { error("not asked") }
        // Once the property holds another model, queries answer empty without calling the handler.
        assertEquals(emptyList<LookupElement>(), w.queryItems(0..1).now())
        // Hiding then leaves the other model in the property.
        w.hide()
        assertSame(other, property.value)
        property.value = model
        w.hide()
        lifetime.terminate()
        // By the end the property is cleared and the query left pending is cancelled.
        assertEquals(listOf(null, true), listOf(property.value, pending.now() is CancellationException))
    }
}
