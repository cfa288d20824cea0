// Stand-in for the host platform: topics and a message bus, written from this project's callers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>) {
    override fun toString() = listenerClass.simpleName
}

class MessageBus {
    private class Subscription(val topic: Topic<*>, val handler: Any, val connection: MessageBusConnection)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    /** A proxy that calls the method on every handler subscribed to [topic] at call time. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val cls = topic.listenerClass
        return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
            when (method.name) {
                "toString" -> if (method.parameterCount == 0) return@newProxyInstance "publisher of $topic"
                "hashCode" -> if (method.parameterCount == 0) return@newProxyInstance System.identityHashCode(proxy)
                "equals" -> if (method.parameterCount == 1) return@newProxyInstance proxy === args[0]
            }
            // The first handler that throws stops delivery here, so later handlers never hear the
            // call. The platform's bus does otherwise: it keeps notifying the remaining listeners
            // and rethrows the collected exceptions afterwards.
            for (s in subscriptions) {
                if (s.topic !== topic) continue
                try {
                    method.invoke(s.handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })
    }

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    internal fun add(topic: Topic<*>, handler: Any, connection: MessageBusConnection) {
        subscriptions += Subscription(topic, handler, connection)
    }

    internal fun removeAll(connection: MessageBusConnection) {
        subscriptions.removeIf { it.connection === connection }
    }
}

/** Disposing the connection removes its subscriptions. */
class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.add(topic, handler, this)

    override fun dispose() = bus.removeAll(this)
}
