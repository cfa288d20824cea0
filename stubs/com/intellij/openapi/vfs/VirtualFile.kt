// Stand-in for the host platform: files, written from this project's callers.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase

/** A file known by name; it carries user data. */
open class VirtualFile(val name: String) : UserDataHolderBase()
