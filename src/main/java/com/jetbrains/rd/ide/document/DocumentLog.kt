package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentVersion
import kotlinx.coroutines.CompletableDeferred

/**
 * The versions a document went through, in order, each with the change that led to it.
 * With [shrinkOnUpdate], [updateLastKnownVersion] also drops the history older than that version.
 */
class DocumentLog(private val shrinkOnUpdate: Boolean) {
    /**
     * change is a var so that addOrUpdate can replace it in place.
     */
    private class Entry(val version: RdDocumentVersion, var change: RdDocumentChangeBase)

    /**
     * Kept in insertion order and touched only under this object's lock. One version may appear
     * twice, so every lookup takes the last match.
     */
    private val entries = ArrayList<Entry>()

    /**
     * Completed once a version other than [InitialDocVersion] is added.
     */
    val deferredNonInitialVersion = CompletableDeferred<Unit>()

    /**
     * The version known to be reached; history older than it is no longer needed.
     */
    @Volatile
    var lastKnownVersion: RdDocumentVersion = InitialDocVersion
        /**
         * Written only by updateLastKnownVersion.
         */
        private set

    @Synchronized
    fun add(version: RdDocumentVersion, change: RdDocumentChangeBase) {
        entries.add(Entry(version, change))
        // Completing an already completed deferred does nothing, so only the first non-initial
        // version counts.
        if (version != InitialDocVersion) deferredNonInitialVersion.complete(Unit)
    }

    /**
     * Replaces the change of the latest entry with this version, or adds one.
     */
    @Synchronized
    fun addOrUpdate(version: RdDocumentVersion, change: RdDocumentChangeBase) {
        // Searches from the end, so when a version appears twice, the latest entry is the one
        // updated.
        val entry = entries.lastOrNull { it.version == version }
        if (entry != null) entry.change = change else add(version, change)
    }

    /**
     * Keeps the entries of lower value and those of exactly [version]; drops the rest.
     */
    @Synchronized
    fun rollbackHistoryToVersion(version: RdDocumentVersion) {
        // Versions with equal value but a different hash are dropped too. Keeping (3, h1) drops
        // (3, h2) and every entry of value 4 or more.
        entries.removeAll { it.version.value > version.value || it.version.value == version.value && it.version != version }
    }

    @Synchronized
    fun updateLastKnownVersion(version: RdDocumentVersion) {
        lastKnownVersion = version
        // Without shrinkOnUpdate, the history stays until shrinkHistory is called.
        if (shrinkOnUpdate) shrinkHistory()
    }

    /**
     * Drops the entries before the latest one of [lastKnownVersion]; nothing if it isn't logged.
     */
    @Synchronized
    fun shrinkHistory() {
        val index = entries.indexOfLast { it.version == lastKnownVersion }
        // The entry of lastKnownVersion itself stays, so changesAfter can still start from it. An
        // index of 0 or -1 drops nothing.
        if (index > 0) entries.subList(0, index).clear()
    }

    /**
     * The changes made after the latest entry of [version], oldest first; null if it isn't logged.
     */
    @Synchronized
    fun changesAfter(version: RdDocumentVersion): List<RdDocumentChangeBase>? {
        // An empty list means the version is the latest; null means the version is not logged.
        val index = entries.indexOfLast { it.version == version }
        if (index < 0) return null
        return entries.subList(index + 1, entries.size).map { it.change }
    }
}
