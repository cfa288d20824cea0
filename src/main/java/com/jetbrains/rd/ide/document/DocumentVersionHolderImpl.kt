/*
 * Keeps the current version of one document and moves it forward on each edit. Each increment
 * computes the next value with nextVersion, stores it, and returns the previous and new versions
 * together so a caller can tag a change with both. resetVersion overwrites the stored value with
 * no computation. Trace logging names the document id.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion

class DocumentVersionHolderImpl(initialVersion: RdDocumentVersion, private val documentId: RdDocumentId) :
    DocumentVersionHolder {
    companion object {
        private val logger = Logger.getInstance(DocumentVersionHolder::class.java)
    }

    override var version: RdDocumentVersion = initialVersion
        private set

    override fun incrementVersion(offset: Int, moveOffset: Int, oldText: String, newText: String, oldDocumentLength: Int): RdDocumentVersions {
        val prevVer = version
        version = version.nextVersion(offset, moveOffset, oldText, newText, oldDocumentLength)
        if (logger.isTraceEnabled) logger.trace("Increment document version '$documentId', version: $version previousVersion: $prevVer")
        return RdDocumentVersions(prevVer, version)
    }

    /**
     * In the whole-text form the new hash depends only on the text, not on the previous hash, so
     * it restarts the hash chain.
     */
    override fun incrementVersion(text: String): RdDocumentVersions {
        val prevVer = version
        version = version.nextVersion(text)
        if (logger.isTraceEnabled) logger.trace("Increment document version '$documentId', version: $version previousVersion: $prevVer")
        return RdDocumentVersions(prevVer, version)
    }

    override fun resetVersion(v: RdDocumentVersion) {
        version = v
        if (logger.isTraceEnabled) logger.trace("Reset document version '$documentId', version: $version")
    }
}
