/*
 * Collects a ChangeScope's data until buildPatchAndClear turns it into an RdPatch and empties
 * every collection, so the builder can be reused for the next patch.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemId
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdTransparentItem

class PatchBuilder(val featuresAllowed: Boolean) : ChangeScope {
  private val expectedItems: MutableMap<RdPatchItemId, RdPatchItemVersion> = mutableMapOf()
  private val updatedItems: MutableMap<RdPatchItemId, RdPatchItemVersion> = mutableMapOf()
  private val changes: MutableList<RdPatchItem> = mutableListOf()
  private val features: MutableList<RdPatchItem> = mutableListOf()

  /**
   * The lists are copied before clearing, so the returned patch does not share the builder's
   * collections.
   */
  fun buildPatchAndClear(): RdPatch =
    RdPatch(changes.toList(), features.toList(), expectedItems.values.toList(), updatedItems.values.toList())
      .also {
        expectedItems.clear()
        updatedItems.clear()
        changes.clear()
        features.clear()
      }

  override fun pushExpected(version: RdPatchItemVersion) {
    // Keeps the first expected version seen for each id.
    expectedItems.putIfAbsent(version.id, version)
  }

  override fun pushUpdated(version: RdPatchItemVersion) {
    // Keeps the last updated version seen for each id.
    updatedItems[version.id] = version
  }

  override fun pushChange(step: RdPatchItem) {
    changes.add(step)
  }

  override fun pushFeature(step: RdPatchItem) {
    // A disallowed feature is logged as an error but is still added.
    if (!featuresAllowed) {
      Logger.getInstance(PatchBuilder::class.java).error("features not allowed")
    }
    features.add(step)
  }

  /**
   * Searches from the end of the change list, skipping transparent items; it is null when the list
   * is empty or every change is transparent.
   */
  override val lastNonTransparentChange: RdPatchItem?
    get() = changes.findLast { it !is RdTransparentItem }
}
