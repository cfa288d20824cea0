// Stand-in for the host platform: the application (services, message bus, write actions, user data), written from this project's callers.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class Application : UserDataHolderBase(), Disposable {
    val messageBus = MessageBus()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val services = HashMap<Class<*>, Any>()
    private val writeLock = Any()

    val isDisposed: Boolean get() = Disposer.isDisposed(this)

    /** Tells queued work that it has expired because the application is gone. */
    val disposed: () -> Boolean = { isDisposed }

    /** One instance per class; a constructor taking a CoroutineScope gets a scope that ends with the application. */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        val ctor = serviceClass.declaredConstructors.first {
            it.parameterCount == 0 || (it.parameterCount == 1 && it.parameterTypes[0] == CoroutineScope::class.java)
        }
        ctor.isAccessible = true
        val args: Array<Any> = if (ctor.parameterCount == 1) arrayOf(CoroutineScope(SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job]) + Dispatchers.Default)) else emptyArray()
        serviceClass.cast(ctor.newInstance(*args)).also { services[serviceClass] = it }
    }

    fun <T> runWriteAction(action: () -> T): T = synchronized(writeLock) { action() }

    override fun dispose() {
        scope.cancel()
    }
}

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}
