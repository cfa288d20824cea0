package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * What a session must be allowed to run an action: the listed access levels, or being the owner.
 */
sealed class AccessRequirements {
  /**
   * The session must hold the levels in this list.
   */
  class Listed(val levels: List<AccessLevel>) : AccessRequirements()

  object OwnerOnly : AccessRequirements()
}

interface AccessLevel {
  /**
   * An enum that implements this interface meets this member with its own ordinal.
   */
  val ordinal: Int

  /**
   * Gives the class name, so READ and WRITE both report "FileAccessLevel".
   */
  fun getTypeName(): String = javaClass.simpleName
}

/**
 * Declaration order gives READ ordinal 0 and WRITE ordinal 1.
 */
enum class FileAccessLevel : AccessLevel {
  READ,
  WRITE
}

/**
 * Tells the access requirements of actions; an action that no provider knows stays with the owner.
 */
interface ActionFilterProvider {
  fun getAccessRequirements(session: ClientAppSession, actionId: String, action: AnAction): AccessRequirements?

  companion object {
    val EP_NAME: ExtensionPointName<ActionFilterProvider> = ExtensionPointName("com.jetbrains.rd.actions.actionFilterProvider")

    fun getAccessRequirements(session: ClientAppSession, actionId: String, action: AnAction): AccessRequirements {
      // The first provider that gives a non-null answer decides, so extension order matters. When
      // none answers, the action needs the owner.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getAccessRequirements(session, actionId, action) }
             ?: AccessRequirements.OwnerOnly
    }
  }
}
