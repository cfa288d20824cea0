// Stand-in for the host platform: the owner permission, written from this project's callers.
package com.intellij.openapi.actionSystem.remoting

import com.intellij.platform.ide.core.permissions.impl.IdePermission

val owner: IdePermission = IdePermission("ide.access.owner")
