/*
 * Groups rd model changes made under one client app session into patches and hands each finished
 * patch to the sender function. Callers get a token from openAccumulatingSession. The first token
 * of a session pushes that session onto a shared stack, and nested tokens join the session on top.
 * Finishing the last token pops the session and builds and sends the patch if that token asks for
 * it. Tokens are expected to finish in reverse creation order; mismatches are logged as errors.
 * hasActivePatchFlow mirrors whether the stack is non-empty, so awaitNoPatches can suspend until
 * every session has closed.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.internal.statistic.collectors.fus.ClassNameRuleValidator
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.getApplication
import com.jetbrains.fus.reporting.api.ValidationResultType
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import java.util.ArrayDeque
import java.util.Stack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class RdPatchEngine(
  val clientSession: ClientAppSession,
  private val sender: (RdPatchWithMetadata) -> Unit,
) : PatchEngine {

  private val logger = Logger.getInstance("${RdPatchEngine::class.java.name}#${clientSession.name}")
  /**
   * Used through addFirst, removeFirst and peek, so the head is the most recently pushed session,
   * which currentSession returns.
   */
  private val sessionStack = ArrayDeque<ChangeAccumulatingSession>()

  /**
   * Initialized after sessionStack, so it starts as false. Every push and pop updates it with
   * tryEmit, which never fails on a MutableStateFlow.
   */
  private val hasActivePatchFlow = MutableStateFlow(currentSession != null)

  private val publisher = getApplication().messageBus.syncPublisher(ChangeAccSessionListener.TOPIC)

  private val classNameValidator = ClassNameRuleValidator()

  inner class ChangeAccumulatingSession(
    private val originator: ClientSession,
    private val mainChangeReason: ChangeReason,
    private val changeProducer: Class<*>? = null,
  ) {

    private val builder = PatchBuilder(originator.type != ClientType.FRONTEND)
    private val tokens = Stack<ChangeAccumulatingSessionToken>()

    // Exposes the builder itself as a ChangeScope, so changes recorded through it end up in the
    // patch built by buildPatchAndClear.
    val changeScope: ChangeScope = builder
    private val completed = CompletableDeferred<Unit>()

    // Counts every token pushed during the session's life, not the current depth. For example, an
    // outer token plus two nested ones gives 3, which is sent as patch metadata.
    private var totalTokensInSession = 0

    init {
      // The prologue is published when the session is constructed. Within this class, the matching
      // epilogue is reached only through send.
      publisher.changeScopePrologue(originator, changeScope)
    }

    fun buildPatchAndClear(): RdPatch {
      publisher.changeScopeEpilogue(originator, changeScope)
      return builder.buildPatchAndClear()
    }

    private fun send() {
      val patchToSend = buildPatchAndClear()
      this@RdPatchEngine.sendPatch(
        RdPatchWithMetadata(
          patchToSend,
          mainChangeReason,
          changeProducer?.let { validatedName(it) },
          totalTokensInSession
        )
      )
    }

    // ACCEPTED names are cut before the last "$$Lambda", ignoring case, so that
    // "pkg.Foo$$Lambda/123" becomes "pkg.Foo". Any other result returns the validator's
    // description instead of the class name.
    private fun validatedName(cls: Class<*>): String {
      return when (val validationResult = classNameValidator.validate(cls.name, EventContext.create("", emptyMap()))) {
        ValidationResultType.ACCEPTED -> {
          val trimmedClassName = StringUtil.substringBeforeLast(cls.name, "\$\$Lambda", true)
          if (logger.isTraceEnabled) {
            logger.trace("Converting command class: $cls -> $trimmedClassName")
          }
          return trimmedClassName
        }
        ValidationResultType.THIRD_PARTY -> validationResult.description
        else -> {
          logger.warn("Class validation failed ($validationResult) for $cls")
          validationResult.description
        }
      }
    }

    internal fun pushToken(token: ChangeAccumulatingSessionToken) {
      // The session becomes current only when its first token arrives, so a session object with no
      // tokens is never on the engine stack.
      if (tokens.isEmpty())
        pushSession(this)
      tokens.push(token)
      totalTokensInSession++

      if (logger.isTraceEnabled)
        logger.trace("Pushed token $token into accumulating session of ${originator.name}. Tokens count now is ${tokens.size}")
    }

    internal fun popToken(token: ChangeAccumulatingSessionToken?) {
      // Pops the top token whatever was passed in. A mismatch is only logged, and Stack.pop throws
      // if no token is left.
      val poppedToken = tokens.pop()

      if (token != null && poppedToken != token)
        logger.error("Inconsistent token disposal order: on stack token $poppedToken, disposing token $token. Whole session originator is ${originator.name}")

      if (logger.isTraceEnabled)
        logger.trace("Popped token $poppedToken from accumulating session of ${originator.name}. Tokens count now is ${tokens.size}")

      if (tokens.isEmpty()) {
        popSession(this)

        // poppedToken is the session's first token, the bottom of the stack, so its flag alone
        // decides whether the patch is sent. This holds whichever token was actually finished.
        if (poppedToken.sendOnClose) {
          if (logger.isTraceEnabled)
            logger.trace("Token of $poppedToken acquired to send patch on close. Sending the patch due to empty stack.")

          send()
        }
        // Completed after send, so awaitCompleted resumes only once the patch has been handed to
        // sender or skipped.
        completed.complete(Unit)
      }
    }

    internal fun peekToken(): ChangeAccumulatingSessionToken? = if (tokens.isEmpty()) null else tokens.peek()

    suspend fun awaitCompleted() {
      completed.await()
    }

    override fun toString(): String {
      return originator.name
    }
  }

  private fun pushSession(accumulatingSession: ChangeAccumulatingSession) {
    sessionStack.addFirst(accumulatingSession)

    if (logger.isTraceEnabled)
      logger.trace("Pushed accumulating session $accumulatingSession. Session count is ${sessionStack.size}")

    hasActivePatchFlow.tryEmit(sessionStack.isNotEmpty())
  }

  private fun popSession(accumulatingSession: ChangeAccumulatingSession) {
    // Removes the top session even when it is not the one being closed; the mismatch is only
    // logged.
    val removed = sessionStack.removeFirst()

    if (logger.isTraceEnabled)
      logger.trace("Popped accumulating session $accumulatingSession. Session count is ${sessionStack.size}")

    if (removed != accumulatingSession)
      logger.error("Removed session doesn't match")

    hasActivePatchFlow.tryEmit(sessionStack.isNotEmpty())
  }

  val currentSession: ChangeAccumulatingSession? get() = sessionStack.peek()

  /**
   * Throws IllegalStateException when no session is open.
   */
  override val currentChangeScope get() = currentSession?.changeScope
                                          ?: error("No active accumulating session. You can open it using openAccumulatingSession, or better to use usingAccumulatingSession or recordChanges")

  override val hasActivePatch get() = hasActivePatchFlow.value

  override val lastNonTransparentChange get() = currentSession?.changeScope?.lastNonTransparentChange

  /**
   * Stays silent when there is no session or the session has no token.
   */
  override fun softAssertThereIsNoActivePatch(message: String) {
    val session = currentSession ?: return
    val token = session.peekToken() ?: return
    logger.error("$message. Active token: $token")
  }

  @Deprecated("Avoid of using this method. To preserve event ordering consider migration of your feature to the request-response model.")
  override suspend fun awaitNoPatches() {
    // Suspends until the flow holds false, and returns at once if it already does.
    hasActivePatchFlow.first { !it }
  }

  private fun sendPatch(patch: RdPatchWithMetadata) {
    sender(patch)
  }

  inner class ChangeAccumulatingSessionToken(
    val session: ChangeAccumulatingSession,
    internal val description: String,
    internal val sendOnClose: Boolean,
    private val originator: ClientSession
  ) : AccessToken() {
    /**
     * Captured only if trace logging is on at construction; toString appends it.
     */
    private val creationStack = if (logger.isTraceEnabled) Throwable("Creation stack") else null

    override fun finish() {
      session.popToken(this)
    }

    init {
      // Runs after creationStack is initialized, because initializers run in declaration order, so
      // the trace logging in pushToken can print the creation stack.
      session.pushToken(this)
    }

    override fun toString(): String {
      val result = "[${originator.name}:$description]"
      return if (creationStack != null) {
        "$result\n${creationStack.stackTraceToString()}"
      } else
        result
    }
  }

  /**
   * Opens an accumulating session of rd model changes, or joins the currently active one.
   * A token joining an active session always sends on close; requesting one with [sendOnClose] = false under
   * an active session is reported as an error, since it leads to capturing and sending the same patch multiple times.
   * The returned token has to be finished to close the session.
   */
  override fun openAccumulatingSession(sendOnClose: Boolean, description: String, changeReason: ChangeReason, changeProducer: Class<*>?, changeOriginator: ClientSession?): ChangeAccumulatingSessionToken {
    val originator = changeOriginator ?: clientSession

    val activeSession = currentSession

    if (activeSession != null) {
      if (!sendOnClose)
        logger.error("RecordChanges is executed under another accumulation session. This leads to capturing and sending the same patch multiple times.")

      // The joining token is forced to sendOnClose = true. This call's changeReason and
      // changeProducer are ignored, and the session keeps those of its first opener.
      return ChangeAccumulatingSessionToken(activeSession, description, sendOnClose = true, originator)
    }

    // Constructing the session publishes its prologue, and the token's init then pushes the
    // session onto the engine stack.
    return ChangeAccumulatingSessionToken(ChangeAccumulatingSession(originator, changeReason, changeProducer), description, sendOnClose, originator)
  }

  override fun closeCurrentSession(description: String) {
    val session = currentSession
    if (session == null) {
      logger.error("Attempt to close nonexistent session: $description")
      return
    }
    // Finishes only the innermost token, so the session closes only when that token is its last
    // one.
    val token = session.peekToken()
    if (token == null) {
      logger.error("No token for accumulating session")
      return
    }
    token.finish()
  }
}
