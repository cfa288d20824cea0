/*
 * Hands out random UUID strings as document ids, keeping one registry per client session in the
 * session's user data. Both lookups run under a lock, so concurrent first calls share one registry
 * and one id per document.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import java.util.UUID
import java.util.WeakHashMap

/**
 * Gives each document a unique id within one client session; the same document keeps its id.
 */
class DocumentUniqueIdSessionRegistry private constructor() {
    /**
     * Keyed weakly, so the map doesn't keep documents alive.
     */
    private val ids = WeakHashMap<Document, String>()

    fun getUniqueId(document: Document): String = synchronized(ids) {
        ids.getOrPut(document) { UUID.randomUUID().toString() }
    }

    companion object {
        private val KEY = Key.create<DocumentUniqueIdSessionRegistry>("DocumentUniqueIdSessionRegistry")

        fun getInstance(session: ClientAppSession): DocumentUniqueIdSessionRegistry = synchronized(session) {
            session.getUserData(KEY) ?: DocumentUniqueIdSessionRegistry().also { session.putUserData(KEY, it) }
        }
    }
}
