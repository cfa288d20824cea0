/*
 * Pairs the version from before an edit with the version after it.
 */
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentVersion

data class RdDocumentVersions(val old: RdDocumentVersion, val new: RdDocumentVersion)
