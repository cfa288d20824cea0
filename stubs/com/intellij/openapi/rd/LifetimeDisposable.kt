// Stand-in for the host platform: bridges between disposables and rd lifetimes, written from this project's callers.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition {
    val definition = LifetimeDefinition()
    Disposer.register(this) { definition.terminate() }
    return definition
}

/** A disposable that is disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable {
    val disposable = Disposer.newDisposable()
    onTermination { Disposer.dispose(disposable) }
    return disposable
}
