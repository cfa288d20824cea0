/*
 * Converts permissions to and from PermissionModel by id and works out which permissions an action
 * still lacks in a client session. getPermissions prefers the unsatisfied permissions stored on
 * the presentation. Otherwise, for an enabled action that does not implement RequiresPermissions,
 * it derives permissions from the access requirements reported by ActionFilterProvider and keeps
 * those not granted. Everything is gated on the ide.permissions.api.enabled registry key.
 */
@file:JvmName("PermissionUtilsKt")

package com.jetbrains.rd.actions

import com.intellij.execution.fullRunAccess
import com.intellij.execution.runViewAccess
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.owner
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.projectFilesRead
import com.intellij.openapi.vfs.projectFilesWrite
import com.intellij.openapi.wm.fullToolWindowAccess
import com.intellij.openapi.wm.toolWindowViewAccess
import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.platform.ide.core.permissions.RequiresPermissions
import com.intellij.platform.ide.core.permissions.impl.IdePermission
import com.intellij.util.containers.nullize
import com.jetbrains.rd.ide.model.PermissionModel

import org.jetbrains.annotations.ApiStatus

internal fun Permission.toModel(): PermissionModel {
  return PermissionModel(id)
}

internal fun PermissionModel.fromModel(): Permission {
  // Only the id crosses over; the result is a BackendPermission.
  return BackendPermission(id)
}

@ApiStatus.Internal
fun Presentation.getPermissions(session: ClientAppSession, action: AnAction?, actionId: String? = null): Collection<Permission>? {
  if (!Registry.`is`("ide.permissions.api.enabled")) {
    return null
  }

  val unsatisfiedPermissions = getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS) as List<Permission>?
  return if (unsatisfiedPermissions != null) unsatisfiedPermissions
  else action?.let { anAction ->
    if(!isEnabled) return null
    if(anAction is RequiresPermissions) null
    else anAction.getOldPermissionsOrFullAccess(session, actionId).filter { !it.isGranted }.nullize()
  }
}

private fun AnAction.getOldPermissionsOrFullAccess(session: ClientAppSession, actionId: String?): Collection<Permission> {
  // An explicit id wins; with no registered id, the action is treated as needing every IDE
  // permission.
  val resolvedActionId = actionId ?: ActionManager.getInstance().getId(this)

  return resolvedActionId?.let {
    val accessRequirements = ActionFilterProvider.getAccessRequirements(session, it, this)
    accessRequirements.getPermissions()
  } ?: allIdePermissions
}

private fun AccessRequirements.getPermissions(): List<Permission> {
  return when (this) {
    is AccessRequirements.Listed -> {
      // Only a single listed level is narrowed: a FileAccessLevel with ordinal 0 maps to read and
      // 1 to write. More or fewer levels, or any other level, fall back to all permissions.
      if (levels.size != 1) {
        allIdePermissions
      }
      else {
        when (levels.firstOrNull { it.getTypeName() == "FileAccessLevel" }?.ordinal) {
          0 -> listOf(projectFilesRead)
          1 -> listOf(projectFilesWrite)
          else -> allIdePermissions
        }
      }
    }

    else -> listOf(owner)
  }
}

@ApiStatus.Internal
val terminalViewAccess: Permission = IdePermission("ide.access.terminal")
@ApiStatus.Internal
val fullTerminalAccess: Permission = IdePermission("ide.access.terminal")
@ApiStatus.Internal
val allIdePermissions: List<Permission> = listOf(
  projectFilesRead,
  runViewAccess,
  projectFilesWrite,
  terminalViewAccess,
  fullTerminalAccess,
  fullRunAccess,
  toolWindowViewAccess,
  fullToolWindowAccess
)
