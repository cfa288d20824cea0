/*
 * Maps editor popup action groups to text ids and back, so that the same group can be rebuilt from
 * its id. getId gives the status toolbar group a fixed id, and gives an editor mouse popup group
 * colon-separated key=value pairs taken from its EditorMouseEvent. The session-aware getAction
 * reads those pairs with VALUE_PATTERN, rebuilds a matching event on the editor taken from the
 * action event, and asks that editor for its popup group. Events with a gutter icon renderer get
 * no id here, and ids carrying the gutter prefix are refused.
 */
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.openapi.editor.impl.EditorMousePopupActionGroup

import java.awt.event.MouseEvent

internal class EditorActionsProvider : ActionProvider {
  /**
   * Without a session no id is resolved; only the overload below does the work.
   */
  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? {
    return null
  }

  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?, session: ClientAppSession): AnAction? {
    try {
      if (!backendActionId.startsWith("editor:")) return null
      // Gutter-icon ids also start with editor: but use the layout built by
      // makeGutterIconRendererActionId, so they are not parsed here.
      if (backendActionId.startsWith(GUTTER_ICON_RENDERER_ACTION_ID_PREFIX)) return null

      val frontendEditor = actionEvent?.getData(CommonDataKeys.EDITOR) as? EditorEx ?: return null
      if (backendActionId == "editor:markup-model-group") {
        return (frontendEditor.getMarkupModel() as? EditorMarkupModelImpl)?.statusToolbar?.actionGroup
      }

      // Keys absent from the id keep these defaults, but area has none: an id without ar= leaves
      // this lateinit unset, so reading it for the event throws and the catch gives null.
      lateinit var area: EditorMouseEventArea
      var offset: Int = 0
      var overText: Boolean = false
      var logicalLine: Int = 0
      var logicalColumn: Int = 0
      var visualLine: Int = 0
      var visualColumn: Int = 0
      var inlayId: Long? = null

      val values = backendActionId.substring("editor:".length)
      if (values.isNotEmpty()) {
        val matcher = VALUE_PATTERN.matcher(values)
        // Each match is one key=value pair, and values cannot hold ':', so of=12:ot=true yields
        // (of, 12) and then (ot, true); unknown keys are skipped.
        while (matcher.find()) {
          val key = matcher.group(1)
          val value = matcher.group(2)
          // An ar value equal to none of the five listed areas makes !! throw, so the whole id
          // resolves to null.
          when (key) {
            "ar" -> area = arrayOf(
              EditorMouseEventArea.EDITING_AREA,
              EditorMouseEventArea.ANNOTATIONS_AREA,
              EditorMouseEventArea.LINE_MARKERS_AREA,
              EditorMouseEventArea.LINE_NUMBERS_AREA,
              EditorMouseEventArea.FOLDING_OUTLINE_AREA,
            ).firstOrNull { value == it.toString() }!!
            "of" -> offset = value.toInt()
            "ot" -> overText = value.toBoolean()
            "ll" -> logicalLine = value.toInt()
            "lc" -> logicalColumn = value.toInt()
            "vl" -> visualLine = value.toInt()
            "vc" -> visualColumn = value.toInt()
            "il" -> inlayId = if (value == "_") null else value.toLong()
          }
        }
      }

      // A synthetic single click at (0,0) on the content component, flagged as a popup trigger;
      // only area, offset, positions and inlay come from the id.
      val mouseEvent = MouseEvent(
        frontendEditor.getContentComponent(),
        MouseEvent.MOUSE_CLICKED,
        0,
        0,
        0,
        0,
        1,
        true
      )
      // The inlay is searched among inline elements in the empty range at offset and matched by
      // rdId; if none matches, the event carries no inlay.
      val inlay = if (inlayId != null) {
        frontendEditor.getInlayModel()
          .getInlineElementsInRange(offset, offset)
          .firstOrNull { it.rdId() == inlayId }
      }
      else {
        null
      }

      val event: EditorMouseEvent = EditorMouseEvent(
        frontendEditor,
        mouseEvent,
        area,
        offset,
        LogicalPosition(logicalLine, logicalColumn),
        VisualPosition(visualLine, visualColumn),
        overText,
        null,
        inlay,
        null
      )
      return frontendEditor.getPopupActionGroup(event)
    }
    catch (_: Throwable) {
      return null
    }
  }

  override fun getId(action: AnAction): String? {
    if (action is EditorMarkupModelImpl.StatusToolbarGroup) {
      return "editor:markup-model-group"
    }

    if (action !is EditorMousePopupActionGroup) return null

    // Events on a gutter icon renderer are not encoded in this format.
    if (action.event.gutterIconRenderer != null) {
      return null
    }

    val event = action.event
    val inlayId = event.inlay?.rdId()
    // Inverse of the parsing in getAction: for example, offset 12 with no inlay gives
    // ...:of=12:...:il=_, and getAction reads _ back as no inlay.
    return "editor:ar=${event.area?.toString()}" +
           ":of=${event.offset}" +
           ":ot=${event.isOverText}" +
           ":ll=${event.logicalPosition.line}" +
           ":lc=${event.logicalPosition.column}" +
           ":vl=${event.visualPosition.line}" +
           ":vc=${event.visualPosition.column}" +
           ":il=${inlayId ?: "_"}"
  }

  /**
   * The id an inlay is written and read under: the renderer's id first, else the range-marker id.
   */
  private fun Inlay<*>.rdId(): Long? = (renderer as? RdInlayRenderer)?.id ?: (this as? RangeMarkerEx)?.id
}
