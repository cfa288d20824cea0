// Stand-in for the host platform: a disposable object, written from this project's callers.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
