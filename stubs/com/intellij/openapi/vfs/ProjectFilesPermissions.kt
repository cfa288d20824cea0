// Stand-in for the host platform: project file permissions, written from this project's callers.
package com.intellij.openapi.vfs

import com.intellij.platform.ide.core.permissions.impl.IdePermission

val projectFilesRead: IdePermission = IdePermission("ide.access.project.files.read")
val projectFilesWrite: IdePermission = IdePermission("ide.access.project.files.write")
