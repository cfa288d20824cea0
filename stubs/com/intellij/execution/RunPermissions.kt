// Stand-in for the host platform: run permissions, written from this project's callers.
package com.intellij.execution

import com.intellij.platform.ide.core.permissions.impl.IdePermission

val runViewAccess: IdePermission = IdePermission("ide.access.run.view")
val fullRunAccess: IdePermission = IdePermission("ide.access.run.full")
