// Stand-in for the host platform: permissions a client may hold, written from this project's callers.
package com.intellij.platform.ide.core.permissions

interface Permission {
    val id: String
    val isGranted: Boolean
}

/** Implemented by actions that declare their own permissions. */
interface RequiresPermissions
