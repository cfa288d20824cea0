package com.jetbrains.rd.ide.model

/**
 * Protocol model of patches: the changes of one accumulating session with the item versions they
 * expect and update.
 */
abstract class RdPatchItem

/**
 * A change that is skipped when looking for the last change of a patch.
 */
abstract class RdTransparentItem : RdPatchItem()

abstract class RdPatchItemId

abstract class RdPatchItemVersion {
    abstract val id: RdPatchItemId
}

/**
 * Ties a document version to the patch item of that document.
 */
data class RdPatchDocumentVersion(
    val version: RdDocumentVersion,
    val uniqueId: String,
    val documentId: RdDocumentId,
) : RdPatchItemVersion() {
    /**
     * The document id serves as the item id, so all versions of one document share it.
     */
    override val id: RdPatchItemId get() = documentId
}

/**
 * expected lists item versions before the changes, and updated lists them after.
 */
data class RdPatch(
    val changes: List<RdPatchItem>,
    val features: List<RdPatchItem>,
    val expected: List<RdPatchItemVersion>,
    val updated: List<RdPatchItemVersion>,
)

data class RdPatchWithMetadata(
    val patch: RdPatch,
    val reason: ChangeReason,
    val producer: String?,
    val tokenCount: Int,
)

enum class ChangeReason { UNKNOWN, DOCUMENT_CHANGE }
