package com.jetbrains.rd.actions

import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.platform.ide.core.permissions.impl.IdePermission

/**
 * A permission named by the other side; it is granted when the IDE permission of that id is.
 */
class BackendPermission(id: String) : Permission by IdePermission(id)
