/*
 * Keeps an IntelliJ Document and a remote document model in step through a patch engine. Local
 * edits reach documentChanged and become versioned RdDocumentChange objects. These are recorded in
 * a DocumentLog and pushed through an accumulating engine session as expected/updated version
 * pairs. Incoming changes go through receiveDocumentChange, which raises a marker so the listener
 * does not echo them back, then applies them in a write action and checks the version and text.
 * The versionHolder and documentLog are shared state, and resetVersion moves both together.
 */
package com.jetbrains.rd.ide.document

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.PlatformUtils
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The instance registers itself as a document listener at priority 39; forceWrite allows incoming
 * changes to be applied to a read-only document, and sendDocumentTextForTests lets outgoing
 * changes carry the full text.
 */
class PatchEngineDocumentSynchronizer(
    override val documentLifetime: Lifetime,
    override val document : Document,
    override val modelDocument: RdDocumentModel,
    override val documentId: RdDocumentId,
    private val versionHolder: DocumentVersionHolder,
    private val engine: PatchEngine,
    private val sendDocumentTextForTests: Boolean,
    private val forceWrite: Boolean,
) : PrioritizedDocumentListener, DocumentSynchronizer {
    /**
     * Per-version history of changes; createRangeShifter builds on it, resetVersion rolls it back,
     * and waitForInitialDocumentChange waits on it.
     */
    private val documentLog = DocumentLog(true)

    // Every 10 seconds the document log's last known version is re-applied to it.
    init {
        // Runs on the EDT and ends only when the coroutine scope of documentLifetime is cancelled,
        // so the endless loop needs no exit condition of its own.
        documentLifetime.coroutineScope.launch(Dispatchers.EDT) {
            while (true) {
                delay(10.seconds)
                documentLog.updateLastKnownVersion(getLastKnownVersion())
            }
        }
    }

    /**
     * Null when the engine is not an RdPatchEngine, when it has no client session, or when the
     * session registry has no id for this document.
     */
    val uniqueId: String?
        get() = (engine as? RdPatchEngine)?.clientSession?.let {
            DocumentUniqueIdSessionRegistry.getInstance(it)
        }?.getUniqueId(document)

    val uniqueIdOrBlank: String
        get() {
        // A missing id is logged as an error and an empty string is used instead, so change
        // creation and version pushes still go ahead.
        val uniqueId = uniqueId
        if (uniqueId == null) {
            logger.error("Document (documentId=${documentId} uniqueId is null")
            return ""
        }
        return uniqueId
    }

    /**
     * Each instance takes the next debugId, so the first synchronizer logs under Document#0, the
     * next under Document#1, and so on.
     */
    private val logger = Logger.getInstance("#com.jetbrains.rd.ide.document.Document#${debugId++}(${createLogCategory(documentId)})")

    /**
     * Raised only inside receiveDocumentChange when forceRecordPatch is false, and always cleared
     * in its finally block.
     */
    private var backendUpdateInProgressMarker = false
    override val isReceivingChange: Boolean
        get() {
            ThreadingAssertions.assertEventDispatchThread()
            return backendUpdateInProgressMarker
        }



    override fun getPriority(): Int = 39

    init {
        // The listener is removed when the nested disposable of documentLifetime is disposed.
        document.addDocumentListener(this,  documentLifetime.createNestedDisposable())
    }


    override fun beforeDocumentChange(event: DocumentEvent) {
    }

    override fun documentChanged(event: DocumentEvent) {
        // Edits applied by receiveDocumentChange fire this listener too; returning here keeps them
        // from being logged and sent back as local edits.
        if (isReceivingChange) return //skip change from backend
        // Text is attached only in test mode and only below 1,000,000 characters, so a
        // 2,000,000-character document sends no text even in tests.
        val sendDocumentText = sendDocumentTextForTests && event.document.textLength < 1_000_000
        // The change is built against versionHolder, and onDocumentChange then expects its
        // newVersion to equal the holder's current version.
        val change = event.createRdDocumentChange(versionHolder, sendDocumentText, documentId, uniqueIdOrBlank)
        onDocumentChange(change) { event.printSafeData() }
    }

    /**
     * Shared by local edits and forward changes from ensureDocumentVersion. It notifies the old
     * listeners and records the change before deciding whether to send, and it evaluates
     * diagnosticData only when tracing is on.
     */
    private inline fun onDocumentChange(change: RdDocumentChange, diagnosticData: () -> String) {
        if (change.newVersion != versionHolder.version) {
            logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
        }
        DocumentSynchronizerListenersOld.getInstance(engine).change(change)
        documentLog.addOrUpdate(change.newVersion, change)
        // Reached with the marker raised only through ensureDocumentVersion during a receive,
        // where the change is logged but must not be sent back.
        if (backendUpdateInProgressMarker) {
            if (logger.isTraceEnabled) logger.trace("Skip processing document change from client side. Change event = ${diagnosticData()}, Version: ${versionHolder.version}")
            return
        }

        if (logger.isTraceEnabled) logger.trace("Document was changed from client side. Change event = ${diagnosticData()}, Version: ${versionHolder.version}, Document length: ${document.textLength}")

        sendDocumentChange(change, change.oldVersion)
        if (change.newVersion != versionHolder.version) {
            logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
        }
    }

    fun sendInitialTextChange() {
        val text = document.text
        // The whole current text is sent as a reset, with the holder's previous version as the
        // version the remote side is expected to hold.
        val v = versionHolder.incrementVersion(text)
        val change = RdResetDocumentChange(text, documentId, v.new, v.old, uniqueIdOrBlank)
        documentLog.addOrUpdate(versionHolder.version, change)
        if (logger.isTraceEnabled) logger.trace("[file] sendInitialTextChange: send RdResetDocumentChange by engine. documentId=${documentId.toDebugString()}, newVersion=${versionHolder.version}")
        sendDocumentChange(change, v.old)
    }

    /**
     * For a reset, the holder and log are rolled back to the change's new version. For an
     * RdDocumentChange, the holder is advanced by the change's offsets and texts and the change is
     * rebuilt with the versions just produced. In both cases the change is sent only when redo is
     * true.
     */
    fun updateDocumentLog(change: RdDocumentChangeBase, redo: Boolean){
        when(change){
            is RdResetDocumentChange -> {
                val oldVersion = version
                resetVersion(change.newVersion)
                if(redo){
                    sendDocumentChange(change, oldVersion)
                    documentLog.add(version, change)
                }
            }
            is RdDocumentChange -> {
                val v = versionHolder.incrementVersion(
                    change.offset,
                    change.moveOffset,
                    change.oldText,
                    change.newText,
                    change.oldDocumentLength
                )

                // On redo the recorded versions are not checked, because the rebuilt change
                // carries v.old and v.new in any case.
                if (!redo && (change.oldVersion != v.old || change.newVersion != v.new)) {
                    logger.error("Unexpected version: ${versionHolder.version}, expected: ${change.oldVersion}. change: ${change.printToString()}")
                }
                val newChange = RdDocumentChange(
                    change.offset,
                    change.moveOffset,
                    change.newText,
                    change.oldText,
                    change.modificationKind,
                    change.oldDocumentLength,
                    change.text,
                    change.isWholeTextReplaced,
                    change.documentId,
                    v.new,
                    v.old,
                    change.uniqueId
                )
                if(redo){
                    sendDocumentChange(newChange, v.old)
                }
                if(versionHolder.version != newChange.newVersion) logger.error("versionHolder.version: ${versionHolder.version} != ${newChange.newVersion}")
                // The entry is keyed by the holder's current version, which the check above
                // expects to equal newChange.newVersion.
                documentLog.add(version, newChange)
            }
            else -> error("Unexpected change: $change")
        }
    }

    fun receiveDocumentChange(change: RdDocumentChangeBase, forceRecordPatch: Boolean = false) {
        try {
            // With forceRecordPatch the marker stays down, so the resulting DocumentEvent is
            // recorded and sent by documentChanged like a local edit; otherwise the listener
            // ignores it.
            backendUpdateInProgressMarker = !forceRecordPatch

            // A change recorded against another length cannot be applied; this throws before the
            // write action, and the finally block still lowers the marker.
            if(change is RdDocumentChange && document.textLength != change.oldDocumentLength) error("expected document length: ${change.oldDocumentLength}, but actual length: ${document.textLength}")
            if (logger.isTraceEnabled)
                logger.trace("Applying client document change: ${change.printToString()}, document length: ${document.textLength}")
            application.runWriteAction {
                // Inside a running command the edit joins that command. Otherwise it runs
                // undo-transparently inside an UndoSpy blind spot, with undo disabled in the
                // document when ForeignCommandProcessor reports undo as disabled.
                if (CommandProcessor.getInstance().isCommandInProgress) {
                    applyChangeCheckForce(change)
                } else {
                    UndoSpy.withBlindSpot {
                        CommandProcessor.getInstance().runUndoTransparentAction {
                            if (ForeignCommandProcessor.getInstance().isUndoDisabled) {
                                UndoUtil.disableUndoIn(document) { applyChangeCheckForce(change) }
                            } else {
                                applyChangeCheckForce(change)
                            }
                        }
                    }
                }
                // When the change carries the full text, the result is compared with it. A
                // mismatch is only a warning under forceRecordPatch and an error otherwise.
                if (change is RdDocumentChange && change.text != null) {
                    if (document.text != change.text) {
                        if (forceRecordPatch) {
                            logger.warn("Not matched document text on version: ${versionHolder.version.value}. Probably text was already changed during rebase.")
                        } else {
                            logger.error("Not matched document text on version: ${versionHolder.version.value}")
                        }
                    }
                }
            }
        }
        finally {
            backendUpdateInProgressMarker = false
        }
    }

    private fun applyChangeCheckForce(change: RdDocumentChangeBase) {
        // A writable document is not touched; a read-only one is made writable only for this
        // change, and the finally block restores read-only even if applying throws.
        if (forceWrite && !document.isWritable) {
            document.setReadOnly(false)
            try {
                applyChange(change)
            } finally {
                document.setReadOnly(true)
            }
        } else {
            applyChange(change)
        }
    }

    private fun applyChange(change: RdDocumentChangeBase) {
        if (change is RdResetDocumentChange) {
            applyResetDocumentChange(change)
        }
        else if (change is RdDocumentChange) {
            // A version mismatch is only logged; the change is still applied.
            if (change.oldVersion != versionHolder.version) {
                logger.error("Unexpected version: ${versionHolder.version}, expected: ${change.oldVersion}. change: ${change.printToString()}")
            }
            applyDocumentChange(change, document)
            // Called after the edit, because the edit itself may already have moved the holder
            // through documentChanged.
            ensureDocumentVersion(change)
        }
        else {
            logger.error(IllegalStateException("Unknown document change type: $change"))
        }
    }

    /**
     * Sets the reset text if it differs from the document, resets the version to the change's new version
     * and sends the change unless it is being received.
     */
    private fun applyResetDocumentChange(change: RdResetDocumentChange){
        // Lengths are compared first, so the full texts are compared only when the lengths match.
        val isTextTheSame = document.textLength == change.text.length && document.text == change.text
        // A received reset with identical text needs no setText and no send; only the version and
        // log entry are updated.
        if(isReceivingChange && isTextTheSame) {
            versionHolder.resetVersion(change.newVersion)
            documentLog.addOrUpdate(versionHolder.version, change)
        }
        else {
            if(!isTextTheSame){

                // on the initial version in JetBrains Client, FORBID_TEXT_GET of the file is cleared after the text is set
                val file = if (version == InitialDocVersion && PlatformUtils.isJetBrainsClient()) {
                    FileDocumentManager.getInstance().getFile(document)
                } else null

                // Under speculative undo the text replacement is kept out of the document's undo
                // history.
                if (UndoRemoteBehaviorService.isSpeculativeUndoEnabled()) {
                    UndoUtil.disableUndoIn(document) { document.setText(change.text) }
                } else {
                    document.setText(change.text)
                }
                if(file != null){
                    file.putUserData(IProtocolVirtualFile.FORBID_TEXT_GET, null)
                }
            }

            // Also rolls the document log back to this version.
            resetVersion(change.newVersion)

            // A reset that is not being received is sent with its own oldVersion as the expected
            // version; a received one is only recorded.
            if (!isReceivingChange) {
                sendDocumentChange(change, change.oldVersion)
            }
            else{
                documentLog.addOrUpdate(versionHolder.version, change)
            }
        }
    }

    /*
      Brings the version holder to the change's new version when it differs after applying the change.
      A forward change is then processed like a local document change.
     */
    private fun ensureDocumentVersion(change: RdDocumentChange) {
        // For example, if the holder is still at 5 after a change from 5 to 6, it is reset to 6.
        // The change is then handled like a local edit, which is not sent while the marker is
        // raised.
        if (change.newVersion == versionHolder.version) {
            return
        }

        resetVersion(change.newVersion)
        if (change.newVersion.value > change.oldVersion.value) {
            onDocumentChange(change) { change.printSafeData() }
        }
        else {
            // For a change whose new version is not greater than its old one, only the old
            // listeners are notified, and nothing is logged or sent.
            DocumentSynchronizerListenersOld.getInstance(engine).change(change)
        }
    }

    fun updateLastKnownVersion(version: RdDocumentVersion){
        documentLog.updateLastKnownVersion(version)
    }

    fun getLastKnownVersion(): RdDocumentVersion {
        return documentLog.lastKnownVersion
    }

    override val version: RdDocumentVersion get() = versionHolder.version

    /**
     * Unlike uniqueId, this uses a hard cast and throws if the engine is not an RdPatchEngine.
     */
    override val session: ClientAppSession get() = (engine as RdPatchEngine).clientSession

    override fun resetVersion(v: AbstractDocumentVersion) {
        // Any other AbstractDocumentVersion fails this cast. The holder and log are moved together
        // so their versions stay consistent.
        v as RdDocumentVersion
        versionHolder.resetVersion(v)
        documentLog.rollbackHistoryToVersion(v)
    }

    override fun createRangeShifter(): IDocumentRangeShifter {
        return DocumentLogRangeShifter(documentLog)
    }

    suspend fun waitForInitialDocumentChange(){
        // Suspends until the document log completes its deferred for the first non-initial
        // version.
        documentLog.deferredNonInitialVersion.await()
    }

    private fun sendDocumentChange(change: RdDocumentChangeBase, prevVersion: RdDocumentVersion) {
        // Each change gets its own accumulating session, which the use block closes even if
        // pushing fails.
        engine.openAccumulatingSession(true, "PatchEngineDocumentSynchronizerKt.sendDocumentChange", ChangeReason.DOCUMENT_CHANGE, null).use {

            val changeScope = it.session.changeScope

            // A reset takes its expected version from the caller, while a regular change uses its
            // own oldVersion.
            val (oldVersion, newVersion) = when (change) {
                is RdResetDocumentChange -> prevVersion to change.newVersion
                is RdDocumentChange -> change.oldVersion to change.newVersion
                else -> error("Unexpected change: $change")
            }

            // Nothing is pushed when the versions are equal, for example when a reset targets the
            // version already held.
            if (oldVersion != newVersion) {
                changeScope.pushExpected(RdPatchDocumentVersion(oldVersion, uniqueIdOrBlank, change.documentId))
                changeScope.pushUpdated(RdPatchDocumentVersion(newVersion, uniqueIdOrBlank, change.documentId))

                changeScope.pushChange(change)
            }
        }
    }

    companion object{
        /**
         * Shared by every instance and only ever incremented, so it counts the synchronizers
         * created.
         */
        private var debugId = 0
    }
}
