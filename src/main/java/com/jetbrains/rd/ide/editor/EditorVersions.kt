/*
 * Pairs an editor version before and after one increment.
 */
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdEditorVersion

data class EditorVersions(val old: RdEditorVersion, val new: RdEditorVersion)
