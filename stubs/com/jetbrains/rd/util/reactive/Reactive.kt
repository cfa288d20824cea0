// Stand-in for the rd framework: reactive properties and schedulers, written from this project's callers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class ExecutionOrder { Sequential, OutOfOrder, Unknown }

interface IScheduler {
    fun queue(action: () -> Unit)
    val isActive: Boolean
    fun flush()

    fun assertThread(debugInfo: Any? = null) {
        check(isActive) { "Wrong thread for $this: ${Thread.currentThread().name}" + (debugInfo?.let { ", $it" } ?: "") }
    }

    fun invokeOrQueue(action: () -> Unit) {
        if (isActive) action() else queue(action)
    }

    val executionOrder: ExecutionOrder get() = ExecutionOrder.Unknown
}

interface ISource<T> {
    /** Calls [handler] with the current value, if there is one, and then with each change while [lifetime] lives. */
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : ISource<T> {
    var value: T
    fun set(v: T)
}

open class Property<T>(initial: T) : IProperty<T> {
    private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    override var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            handlers.forEach { it(v) }
        }

    override fun set(v: T) {
        value = v
    }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        handlers.add(handler)
        lifetime.onTermination { handlers.remove(handler) }
        handler(value)
    }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) = advise(lifetime) { if (it != null) handler(it) }

/** A property that has no value until it is first set; it is advised only from then on. */
interface IOptProperty<T : Any> : ISource<T> {
    val valueOrNull: T?
    fun set(v: T)
}

class OptProperty<T : Any> : IOptProperty<T> {
    private val property = Property<T?>(null)

    override val valueOrNull: T? get() = property.value

    override fun set(v: T) = property.set(v)

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.adviseNotNull(lifetime, handler)
}

fun <T : Any> IOptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

class ViewableSet<T : Any> : MutableSet<T> by ConcurrentHashMap.newKeySet()
