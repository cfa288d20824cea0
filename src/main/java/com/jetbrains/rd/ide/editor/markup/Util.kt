/*
 * Adds extension helpers to RangeHighlighter. Backend data (handler, id, properties) lives in one
 * user-data slot, and each getter returns null when that slot is unset. Compact strings for
 * highlighters and highlighter models are used for logging.
 */
package com.jetbrains.rd.ide.editor.markup

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.extendedBackendProperties: ExtendedBackendProperties? by userData()

fun HighlighterModel.prettyPrint() = "{id=$id; attributeId=${properties.attributeId}; ($start, $end)}"

fun RangeHighlighter.prettyPrint(): String {
  // The attributes key's external name is used when present; otherwise the backend attributeId is
  // used, which may print as null.
  val presentableName = textAttributesKey?.externalName?.let { "attributeKey=$it" } ?: "attributeId=${backendProperties?.attributeId}"

  return "{\"$presentableName\"; ($startOffset, $endOffset)}"
}

val RangeHighlighter.handler: Any? get() = extendedBackendProperties?.handler

val RangeHighlighter.backendId: Long? get() = extendedBackendProperties?.backendId

val RangeHighlighter.backendProperties: HighlighterProperties? get() = extendedBackendProperties?.backendProperties

val RangeHighlighter.highlightInfo: HighlightInfo? get() = HighlightInfo.fromRangeHighlighter(this)
