// Stand-in for the host platform: client sessions, written from this project's callers.
package com.intellij.openapi.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolderBase

enum class ClientType { LOCAL, FRONTEND }

interface ClientSession {
    val name: String
    val type: ClientType
}

/** A session of one client in the application; create one directly, dispose it with Disposer. */
open class ClientAppSession(
    override val name: String,
    override val type: ClientType = ClientType.FRONTEND,
) : UserDataHolderBase(), ClientSession, Disposable {
    override fun dispose() {}

    override fun toString() = "$name($type)"
}
