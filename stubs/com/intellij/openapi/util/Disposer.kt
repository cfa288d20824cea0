// Stand-in for the host platform: the tree of disposables, written from this project's callers.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, ArrayList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())

    /** Ties [child] to [parent]; a child registered on an already disposed parent is disposed at once. */
    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        val parentGone = synchronized(this) {
            if (parent in disposed) return@synchronized true
            parents.remove(child)?.let { old -> children[old]?.removeIf { it === child } }
            children.getOrPut(parent) { ArrayList() }.add(child)
            parents[child] = parent
            false
        }
        // A child registered on a disposed parent is disposed at once here; the platform's
        // Disposer.register throws instead.
        if (parentGone) dispose(child)
    }

    /** Disposes the children first, last registered first, then [d] itself; only once. */
    @JvmStatic
    fun dispose(d: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(d)) return
            parents.remove(d)?.let { p -> children[p]?.removeIf { it === d } }
            children.remove(d).orEmpty()
        }
        kids.asReversed().forEach { dispose(it) }
        d.dispose()
    }

    @JvmStatic
    fun isDisposed(d: Disposable): Boolean = synchronized(this) { d in disposed }

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = "newDisposable"
    }
}
