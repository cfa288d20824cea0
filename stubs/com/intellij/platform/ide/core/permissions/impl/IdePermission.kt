// Stand-in for the host platform: IDE permissions with a grant state per id, written from this project's callers.
package com.intellij.platform.ide.core.permissions.impl

import com.intellij.platform.ide.core.permissions.Permission
import java.util.concurrent.ConcurrentHashMap

/** Permissions with the same id share one grant state; none is granted until the host grants it. */
class IdePermission(override val id: String) : Permission {
    override var isGranted: Boolean
        get() = id in granted
        set(value) {
            if (value) granted += id else granted -= id
        }

    override fun toString() = id

    private companion object {
        val granted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
