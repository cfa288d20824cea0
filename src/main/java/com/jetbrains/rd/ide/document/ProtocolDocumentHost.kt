/*
 * Chooses the protocol id for an editor document. A document backed by a real file (not a
 * LightVirtualFile) gets an id derived from that file. An in-memory or light document gets an
 * abstract id built from a fresh random UUID, so two calls for the same such document return
 * different ids.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdAbstractDocumentId
import com.jetbrains.rd.ide.model.RdDocumentId

import java.util.UUID

interface ProtocolDocumentHost {
    companion object {
        private val LOG = Logger.getInstance(ProtocolDocumentHost::class.java)
    }

    fun createId(document: Document): RdDocumentId {
        val file = FileDocumentManager.getInstance().getFile(document)
        return if (file != null && file !is LightVirtualFile) {
            if (LOG.isTraceEnabled) LOG.trace("registering vfs backed document. file=${file.name} ")
            createDocumentId(file)
        } else {
            val descriptor = UUID.randomUUID().toString()
            LOG.debug("creating documentId for in-memory document. file=${file?.name} descriptor=$descriptor")
            RdAbstractDocumentId(descriptor)
        }
    }
}
