/*
 * Base class for patch engine failures that also act as control-flow exceptions.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.ControlFlowException

abstract class PatchEngineException(override val message: String, cause: Throwable? = null) : RuntimeException(message, cause), ControlFlowException
