// Stand-in for the host platform: stored string properties (kept in memory), written from this project's callers.
package com.intellij.ide.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

@Service
class PropertiesComponent {
    private val values = ConcurrentHashMap<String, String>()

    fun getValue(name: String, defaultValue: String): String = values[name] ?: defaultValue

    /** A null value removes the property. */
    fun setValue(name: String, value: String?) {
        if (value == null) values.remove(name) else values[name] = value
    }

    companion object {
        @JvmStatic
        fun getInstance(): PropertiesComponent = service()
    }
}
