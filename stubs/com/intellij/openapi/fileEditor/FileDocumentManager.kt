// Stand-in for the host platform: which file a document belongs to, written from this project's callers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.Collections
import java.util.WeakHashMap

class FileDocumentManager {
    private val files = Collections.synchronizedMap(WeakHashMap<Document, VirtualFile>())

    fun getFile(document: Document): VirtualFile? = files[document]

    /** Binds document to file (null unbinds); the host does this when it opens a file's document. */
    fun bindFile(document: Document, file: VirtualFile?) {
        if (file == null) files.remove(document) else files[document] = file
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
