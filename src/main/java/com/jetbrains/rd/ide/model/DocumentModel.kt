package com.jetbrains.rd.ide.model

/**
 * Protocol model of documents: versions, ids and the changes that are sent in patches.
 */
abstract class AbstractDocumentVersion

/**
 * Equality covers the hash, so two versions with the same value can differ;
 * DocumentLog.rollbackHistoryToVersion relies on this.
 */
data class RdDocumentVersion(val value: Int, val hash: Long) : AbstractDocumentVersion()

/**
 * Version counted on both sides.
 */
data class DocumentVersion(val value: Value) : AbstractDocumentVersion() {
    /**
     * A separate count for each side.
     */
    data class Value(val master: Int, val slave: Int)
}

/**
 * A document id is also the id of the document's item in a patch.
 */
abstract class RdDocumentId : RdPatchItemId()

/**
 * A data class, so equal descriptors give equal ids.
 */
data class RdAbstractDocumentId(val descriptor: String) : RdDocumentId()

/**
 * A data class, so the same path gives the same id.
 */
data class RdFileDocumentId(val path: String) : RdDocumentId()

class RdDocumentModel

enum class RdTextModificationKind { NotSpecified, LeftSide, RightSide }

/**
 * Every change says which document it is for, and the version it expects and the one it leads to.
 */
abstract class RdDocumentChangeBase : RdPatchItem() {
    abstract val documentId: RdDocumentId
    abstract val newVersion: RdDocumentVersion
    abstract val oldVersion: RdDocumentVersion
    abstract val uniqueId: String
}

/**
 * newText replaces oldText at offset; text and isWholeTextReplaced may be null.
 */
data class RdDocumentChange(
    val offset: Int,
    val moveOffset: Int,
    val newText: String,
    val oldText: String,
    val modificationKind: RdTextModificationKind,
    val oldDocumentLength: Int,
    val text: String?,
    val isWholeTextReplaced: Boolean?,
    override val documentId: RdDocumentId,
    override val newVersion: RdDocumentVersion,
    override val oldVersion: RdDocumentVersion,
    override val uniqueId: String,
) : RdDocumentChangeBase()

/**
 * Carries the whole text, so DocumentLogRangeShifter cannot shift through it.
 */
data class RdResetDocumentChange(
    val text: String,
    override val documentId: RdDocumentId,
    override val newVersion: RdDocumentVersion,
    override val oldVersion: RdDocumentVersion,
    override val uniqueId: String,
) : RdDocumentChangeBase()
