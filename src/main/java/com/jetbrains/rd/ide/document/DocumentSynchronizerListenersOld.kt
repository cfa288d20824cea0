/*
 * Fans document changes out to listeners, with one listener set per patch engine. getInstance
 * finds or creates an engine's set under a lock, addListener ties each listener to a lifetime, and
 * change calls every current listener in the order added.
 */
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners that hear every document change going through one patch engine.
 */
class DocumentSynchronizerListenersOld private constructor() {
    private val listeners = CopyOnWriteArrayList<(RdDocumentChange) -> Unit>()

    /**
     * The listener is removed when [lifetime] ends.
     */
    fun addListener(lifetime: Lifetime, listener: (RdDocumentChange) -> Unit) {
        lifetime.bracketIfAlive({ listeners.add(listener) }, { listeners.remove(listener) })
    }

    fun change(change: RdDocumentChange) {
        for (listener in listeners) listener(change)
    }

    companion object {
        /**
         * With weak keys, an engine's set goes away once nothing else holds the engine.
         */
        private val instances = WeakHashMap<PatchEngine, DocumentSynchronizerListenersOld>()

        fun getInstance(engine: PatchEngine): DocumentSynchronizerListenersOld = synchronized(instances) {
            instances.getOrPut(engine) { DocumentSynchronizerListenersOld() }
        }
    }
}
