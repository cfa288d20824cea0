/*
 * Checks the ids that the default ProtocolDocumentHost gives documents. A document with no file,
 * or with an in-memory LightVirtualFile, gets an RdAbstractDocumentId that differs on every call.
 * A document bound to a file path gets an RdFileDocumentId that is equal across calls.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdAbstractDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import kotlin.test.*

class ProtocolDocumentHostTest {
    @Test
    fun `a file-backed document keeps its id, an in-memory one gets a fresh one`() {
        // An anonymous object, so createId runs only the interface's default body.
        val host = object : ProtocolDocumentHost {}
        val files = FileDocumentManager.getInstance()
        val doc = DocumentImpl("text")
        try {
            // Both null and an in-memory file must give an abstract id that is new on each call.
            for (file in listOf(null, LightVirtualFile("scratch.txt"))) {
                files.bindFile(doc, file)
                assertIs<RdAbstractDocumentId>(host.createId(doc))
                assertNotEquals(host.createId(doc), host.createId(doc))
            }
            files.bindFile(doc, VirtualFile("/p/a.txt"))
            assertEquals(RdFileDocumentId("/p/a.txt"), host.createId(doc))
            assertEquals(host.createId(doc), host.createId(doc))
        } finally {
            // Unbinds the file even when an assertion fails, so the binding made here does not
            // outlive the test.
            files.bindFile(doc, null)
        }
    }
}
