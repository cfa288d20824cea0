/*
 * Keeps the current editor version, advancing it from a caret state or replacing it outright.
 */
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdEditorVersion

class EditorVersionHolder(initialVersion : RdEditorVersion) {
  var version: RdEditorVersion = initialVersion
    private set

  fun incrementVersion(state : RdCaretState) : EditorVersions {
    // Saved first so the returned pair holds both sides.
    val oldVersion = version
    version = version.increment(state)
    return EditorVersions(oldVersion, version)
  }

  fun reset(v: RdEditorVersion) {
    version = v
  }
}
