// Stand-in for the host platform: loggers on java.util.logging by category, written from this project's callers.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Thrown to steer control flow, not to report a failure. */
interface ControlFlowException

abstract class Logger protected constructor(private val jul: java.util.logging.Logger) {
    val isTraceEnabled: Boolean get() = jul.isLoggable(Level.FINER)

    fun trace(message: String) = jul.log(Level.FINER, message)
    fun debug(message: String) = jul.log(Level.FINE, message)
    fun info(message: String) = jul.log(Level.INFO, message)
    fun warn(message: String) = jul.log(Level.WARNING, message)

    /** Errors are logged at SEVERE; nothing is thrown. */
    fun error(message: String) = jul.log(Level.SEVERE, message)
    fun error(t: Throwable) = jul.log(Level.SEVERE, t.message, t)
    fun error(message: String, t: Throwable) = jul.log(Level.SEVERE, message, t)

    private class CategoryLogger(category: String) : Logger(java.util.logging.Logger.getLogger(category))

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = CategoryLogger(category)

        /** A class logs under the category "#" + its name. */
        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = CategoryLogger("#" + cls.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
