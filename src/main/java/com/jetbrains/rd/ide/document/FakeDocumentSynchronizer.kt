/*
 * Acts as a document synchronizer that only tracks versions. It exposes the lifetime, session,
 * document, model and id it was given, reads its version from the shared holder, and hands out a
 * range shifter that keeps no history. Resetting needs an RdDocumentVersion; any other version
 * kind fails the cast.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime

class FakeDocumentSynchronizer(
    override val documentLifetime: Lifetime,
    override val session: ClientAppSession,
    override val document: Document,
    override val modelDocument: RdDocumentModel,
    override val documentId: RdDocumentId,
    private val versionHolder: DocumentVersionHolder
) : DocumentSynchronizer {
    /**
     * Nothing in this class sets it, so it stays false.
     */
    override var isReceivingChange: Boolean = false
        private set

    override fun createRangeShifter(): IDocumentRangeShifter = FakeDocumentRangeShifter()
    override fun resetVersion(v: AbstractDocumentVersion) {
        versionHolder.resetVersion(v as RdDocumentVersion)
    }

    override val version: RdDocumentVersion
        get() = versionHolder.version

}
