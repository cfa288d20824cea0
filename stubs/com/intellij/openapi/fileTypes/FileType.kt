// Stand-in for the host platform: a file type, written from this project's callers.
package com.intellij.openapi.fileTypes

interface FileType
