// Stand-in for the host platform: action helpers, written from this project's callers.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.util.Key
import com.intellij.platform.ide.core.permissions.Permission

object ActionUtil {
    /** Presentation client property: the permissions an action lacks. */
    @JvmField
    val UNSATISFIED_PERMISSIONS: Key<List<Permission>> = Key.create("unsatisfied.permissions")
}
