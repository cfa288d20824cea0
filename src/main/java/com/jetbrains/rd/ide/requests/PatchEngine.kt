/*
 * Declares the engine that tracks the active patch and its change scope, and opens and closes
 * sessions that collect changes under a description, a reason and an originator.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatchItem
import org.jetbrains.annotations.ApiStatus

interface PatchEngine {
  val hasActivePatch: Boolean
  val currentChangeScope: ChangeScope
  val lastNonTransparentChange: RdPatchItem?

  @ApiStatus.Internal
  fun softAssertThereIsNoActivePatch(message: String)

  @Deprecated("Avoid of using this method. To preserve event ordering consider migration of your feature to the request-response model.")
  suspend fun awaitNoPatches()

  /**
   * When sendOnClose is true, the collected changes are meant to be sent as the session closes.
   */
  @ApiStatus.Internal
  fun openAccumulatingSession(
    sendOnClose: Boolean,
    description: String,
    changeReason: ChangeReason = ChangeReason.UNKNOWN,
    changeProducer: Class<*>? = null,
    changeOriginator: ClientSession? = null
  ): RdPatchEngine.ChangeAccumulatingSessionToken

  @ApiStatus.Internal
  fun closeCurrentSession(description: String)
}
