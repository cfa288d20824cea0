// Stand-in for the host platform: extension points the host fills, written from this project's callers.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The plugin an extension comes from; by default its classes load with the stand-ins' own class loader. */
interface PluginDescriptor {
    val pluginClassLoader: ClassLoader? get() = PluginDescriptor::class.java.classLoader
}

interface ExtensionPointListener<T> {
    fun extensionAdded(extension: T, pluginDescriptor: PluginDescriptor) {}
}

/** Marks an extension attribute that must be given. */
annotation class RequiredElement

class ExtensionItem<T>(val instance: T?, val pluginDescriptor: PluginDescriptor)

/** Extension points are kept by name, so two names with the same string share the extensions. */
class ExtensionPointName<T : Any>(val name: String) {
    private class Point {
        val items = CopyOnWriteArrayList<ExtensionItem<Any>>()
        val listeners = CopyOnWriteArrayList<ExtensionPointListener<Any>>()
    }

    private val point: Point get() = points.computeIfAbsent(name) { Point() }

    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = point.items.map { it.instance as T }

    @Suppress("UNCHECKED_CAST")
    fun filterableLazySequence(): Sequence<ExtensionItem<T>> = point.items.asSequence().map { it as ExtensionItem<T> }

    /** The listener hears extensions added later, until [scope] ends. */
    @Suppress("UNCHECKED_CAST")
    fun addExtensionPointListener(scope: CoroutineScope, listener: ExtensionPointListener<T>) {
        val l = listener as ExtensionPointListener<Any>
        point.listeners += l
        scope.coroutineContext[Job]?.invokeOnCompletion { point.listeners.remove(l) }
    }

    /** Host/test hook: adds an extension and tells the listeners; it is removed when [parentDisposable] is disposed. */
    fun addExtension(extension: T, pluginDescriptor: PluginDescriptor = object : PluginDescriptor {}, parentDisposable: Disposable? = null) {
        val item = ExtensionItem<Any>(extension, pluginDescriptor)
        point.items += item
        if (parentDisposable != null) Disposer.register(parentDisposable) { point.items.remove(item) }
        point.listeners.forEach { it.extensionAdded(extension, pluginDescriptor) }
    }

    override fun toString() = name

    companion object {
        private val points = ConcurrentHashMap<String, Point>()

        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
