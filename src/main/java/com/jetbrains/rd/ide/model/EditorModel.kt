/*
 * Protocol data of editors. An editor version pairs a caret model counter with a document version
 * and a hash. Caret state lists each caret's offset and selection together with a document
 * version.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties

/**
 * Protocol model of editors: versions and caret state.
 */
abstract class RdAbstractEditorVersion

data class RdEditorVersion(val caretModelVersion: Int, val documentVersion: RdDocumentVersion, val hash: Long) : RdAbstractEditorVersion()

data class RdCaretState(val documentVersion: RdDocumentVersion, val carets: List<RdCaret>)

data class RdCaret(val id: RdCaretId, val offset: DocOffsetAndVirtualModel, val selection: RdSelection)

data class RdCaretId(val number: Int)

data class RdSelection(val start: DocOffsetAndVirtualModel, val end: DocOffsetAndVirtualModel)

data class DocOffsetAndVirtualModel(val offset: Int)

class TextControlId

class TextControlModel

class RdCaretModelChange

class ScrollingInfo

class RdOpenFileDescriptor

/**
 * Start and end are offsets of the highlighted text; the properties carry its attribute id.
 */
data class HighlighterModel(val id: Long, val properties: HighlighterProperties, val start: Int, val end: Int)

data class PermissionModel(val id: String)
