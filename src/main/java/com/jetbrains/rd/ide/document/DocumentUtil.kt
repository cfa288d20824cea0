package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdAbstractDocumentId
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId

/**
 * The same file always gets the same id.
 */
fun createDocumentId(file: VirtualFile): RdDocumentId = RdFileDocumentId(file.path)

/**
 * A short name of the document for a logger category: the file name or the descriptor.
 */
fun createLogCategory(documentId: RdDocumentId): String = when (documentId) {
    is RdFileDocumentId -> documentId.path.substringAfterLast('/')
    is RdAbstractDocumentId -> documentId.descriptor
    else -> documentId.toString()
}

/**
 * The kind prefix keeps a file path and a descriptor of the same text apart, such as file:/a/b.kt
 * and doc:/a/b.kt. Unlike the log category, this keeps the full path, so two files with the same
 * name differ.
 */
fun RdDocumentId.toDebugString(): String = when (this) {
    is RdFileDocumentId -> "file:$path"
    is RdAbstractDocumentId -> "doc:$descriptor"
    else -> toString()
}

/**
 * One line for the log, without any document text.
 */
fun DocumentEvent.printSafeData(): String =
    "offset=$offset, moveOffset=$moveOffset, oldLength=$oldLength, newLength=$newLength, " +
        "documentLength=${document.textLength}, isWholeTextReplaced=$isWholeTextReplaced"

/**
 * One line for the log, without any document text.
 */
fun RdDocumentChange.printSafeData(): String =
    "offset=$offset, moveOffset=$moveOffset, oldLength=${oldText.length}, newLength=${newText.length}, " +
        "kind=$modificationKind, oldDocumentLength=$oldDocumentLength, isWholeTextReplaced=$isWholeTextReplaced, " +
        "oldVersion=$oldVersion, newVersion=$newVersion"
