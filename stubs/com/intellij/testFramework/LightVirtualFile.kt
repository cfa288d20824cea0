// Stand-in for the host platform: in-memory files, written from this project's callers.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

/** A file that lives only in memory. */
open class LightVirtualFile(name: String) : VirtualFile(name)
