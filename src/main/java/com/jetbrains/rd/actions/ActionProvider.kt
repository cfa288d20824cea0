package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession

/**
 * Names actions by string ids and rebuilds them on this side from those ids.
 */
interface ActionProvider {
  /**
   * Null when no action can be rebuilt from the id.
   */
  fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction?

  fun getAction(backendActionId: String, actionEvent: AnActionEvent?, session: ClientAppSession): AnAction?

  fun getId(action: AnAction): String?
}

/**
 * The actions a gutter icon offers, named in gutter icon action ids.
 */
enum class GutterActionKind {
  /**
   * Reordering the constants changes their ordinals.
   */
  CLICK,
  MIDDLE_BUTTON_CLICK,
  RIGHT_BUTTON_CLICK,
  POPUP_MENU
}

/**
 * Renderer of an inlay that the other side created; [id] names the inlay there.
 */
interface RdInlayRenderer {
  val id: Long
}
