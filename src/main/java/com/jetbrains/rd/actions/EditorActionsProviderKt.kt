/*
 * Builds and parses the text layout of editor action ids. VALUE_PATTERN splits key=value pairs. A
 * gutter-icon id is the fixed prefix, then the renderer id, then :kd= and the kind, so id 42 with
 * kind K gives prefix + 42:kd=K.
 */
@file:JvmName("EditorActionsProviderKt")

package com.jetbrains.rd.actions

import com.intellij.openapi.editor.event.EditorMouseEventArea

import java.util.regex.Pattern

/**
 * Key is one or more non-space characters other than '=' and ':'; value is zero or more non-space
 * characters other than ':'.
 */
internal val VALUE_PATTERN: Pattern = "([\\S&&[^=:]]+)=([\\S&&[^:]]*)".toPattern();

private inline fun String.processValues(consumer: (String, String) -> Unit) {
  if (isEmpty()) {
    return
  }

  val matcher = VALUE_PATTERN.matcher(this)
  while (matcher.find()) {
    consumer(matcher.group(1), matcher.group(2))
  }
}

internal val GUTTER_ICON_RENDERER_ACTION_ID_PREFIX: String = "editor:${EditorMouseEventArea.LINE_MARKERS_AREA}:gi="

internal fun makeGutterIconRendererActionId(kind: GutterActionKind, gutterId: Long): String {
  return "$GUTTER_ICON_RENDERER_ACTION_ID_PREFIX$gutterId:kd=$kind"
}

internal fun parseGutterIconRendererActionId(actionId: String): Pair<GutterActionKind, Long>? {
  try {
    if (!actionId.startsWith(GUTTER_ICON_RENDERER_ACTION_ID_PREFIX)) {
      return null
    }

    val delimiter = ":kd="
    // The search starts after the prefix; anything non-numeric before :kd=, or an unknown kind
    // name, throws and yields null.
    val delimiterIndex = actionId.indexOf(delimiter, startIndex = GUTTER_ICON_RENDERER_ACTION_ID_PREFIX.length)
    if (delimiterIndex < 0) {
      return null
    }

    val rendererId = actionId.substring(GUTTER_ICON_RENDERER_ACTION_ID_PREFIX.length, delimiterIndex).toLong()
    return GutterActionKind.valueOf(actionId.substring(delimiterIndex + delimiter.length)) to rendererId
  }
  catch (_: Throwable) {
    return null
  }
}
