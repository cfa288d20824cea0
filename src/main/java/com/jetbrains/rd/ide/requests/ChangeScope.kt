/*
 * Receives the expected and updated item versions, the change steps and the feature steps for one
 * patch, and exposes the most recent change that is not transparent.
 */
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

interface ChangeScope {
  fun pushExpected(version: RdPatchItemVersion)
  fun pushUpdated(version: RdPatchItemVersion)

  fun pushChange(step: RdPatchItem)
  fun pushFeature(step: RdPatchItem)

  val lastNonTransparentChange: RdPatchItem?
}
