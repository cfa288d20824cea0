package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientSession
import com.intellij.util.messages.Topic

/**
 * Told when an accumulating session of changes opens and when its patch is built.
 */
interface ChangeAccSessionListener {
  /**
   * Both callbacks default to doing nothing, so a listener implements only what it needs.
   */
  fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope) {}

  fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope) {}

  companion object {
    /**
     * JvmField makes TOPIC a plain static field for Java callers.
     */
    @JvmField
    val TOPIC: Topic<ChangeAccSessionListener> = Topic(ChangeAccSessionListener::class.java)
  }
}
