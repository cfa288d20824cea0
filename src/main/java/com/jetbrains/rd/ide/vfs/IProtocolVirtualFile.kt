package com.jetbrains.rd.ide.vfs

import com.intellij.openapi.util.Key

/**
 * A virtual file whose content comes over the protocol.
 */
interface IProtocolVirtualFile {
    /**
     * Reading the key from a file that never had it set gives null.
     */
    companion object {
        /**
         * Set while the file's text must not be read yet; cleared once the text has arrived.
         */
        val FORBID_TEXT_GET: Key<Boolean> = Key.create("IProtocolVirtualFile.FORBID_TEXT_GET")
    }
}
