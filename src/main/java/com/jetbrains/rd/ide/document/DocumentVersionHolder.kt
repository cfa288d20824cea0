package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentVersion

/**
 * The current version of one document and the steps that move it.
 */
interface DocumentVersionHolder {
    val version: RdDocumentVersion

    /**
     * Takes the fields of an RdDocumentChange, so a version can be derived from one change.
     */
    fun incrementVersion(offset: Int, moveOffset: Int, oldText: String, newText: String, oldDocumentLength: Int): RdDocumentVersions

    fun incrementVersion(text: String): RdDocumentVersions

    fun resetVersion(v: RdDocumentVersion)
}
