// Stand-in for the host platform: the id of the client a thread works for, written from this project's callers.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
    companion object {
        private val local = ClientId("local")
        private val explicit = ThreadLocal<ClientId?>()

        @JvmStatic
        val current: ClientId get() = explicit.get() ?: local

        /** Runs [action] with [clientId] as the current id, restoring the previous one after. */
        @JvmStatic
        fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T {
            val previous = explicit.get()
            explicit.set(clientId)
            try {
                return action()
            } finally {
                explicit.set(previous)
            }
        }
    }
}
