// Stand-in for the host platform: files, written from this project's callers.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase

/** A file known by its path; it carries user data. */
open class VirtualFile(val path: String) : UserDataHolderBase() {
    val name: String get() = path.substringAfterLast('/')
}
