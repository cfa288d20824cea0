// Stand-in for the rd framework: a thread-local delegate, written from this project's callers.
package com.jetbrains.rd.util.reflection

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> threadLocal(initial: () -> T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private val local = ThreadLocal.withInitial(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = local.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = local.set(value)
}
