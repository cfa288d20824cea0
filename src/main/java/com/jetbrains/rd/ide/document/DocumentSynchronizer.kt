package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Keeps a host document and its protocol model in step for one client session.
 */
interface DocumentSynchronizer {
    /**
     * The demo ends this lifetime to end the synchronizer.
     */
    val documentLifetime: Lifetime
    val session: ClientAppSession
    val document: Document
    val modelDocument: RdDocumentModel
    val documentId: RdDocumentId

    /**
     * True while a change from the other side is being applied to the document.
     */
    val isReceivingChange: Boolean
    /**
     * This may be a kind other than RdDocumentVersion; DocumentLogRangeShifter shifts only from an
     * RdDocumentVersion.
     */
    val version: AbstractDocumentVersion

    fun resetVersion(v: AbstractDocumentVersion)

    /**
     * See IDocumentRangeShifter for when a shift gives null.
     */
    fun createRangeShifter(): IDocumentRangeShifter
}
