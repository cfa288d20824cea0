// Stand-in for the host platform: tool window permissions, written from this project's callers.
package com.intellij.openapi.wm

import com.intellij.platform.ide.core.permissions.impl.IdePermission

val toolWindowViewAccess: IdePermission = IdePermission("ide.access.tool.window.view")
val fullToolWindowAccess: IdePermission = IdePermission("ide.access.tool.window.full")
