// Stand-in for the host platform: boolean registry flags, written from this project's callers.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
    /**
     * An unknown key reads as false here; the platform's Registry throws for keys it does not
     * define.
     */
    private val flags = ConcurrentHashMap<String, Boolean>()

    /** A flag nobody has set is off. */
    @JvmStatic
    fun `is`(key: String): Boolean = flags[key] ?: false

    /** Host/test hook: sets a flag. */
    @JvmStatic
    fun setValue(key: String, value: Boolean) {
        flags[key] = value
    }
}
