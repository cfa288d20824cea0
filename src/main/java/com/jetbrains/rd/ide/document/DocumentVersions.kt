/*
 * Derives the next document version from the current one. The counter always rises by one. The
 * hash either folds the edit's offsets, old length and texts into the previous hash, or starts
 * over from the whole text.
 */
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.hash.getPlatformIndependentHash

val InitialDocVersion = RdDocumentVersion(-1, 0L)

/**
 * This is a polynomial step: a hash of 0 mixed with 5 gives 5, and then mixed with 2 gives 5*31+2
 * = 157.
 */
private fun Long.mix(value: Int) = this * 31 + value

private fun Long.mix(value: String) = value.getPlatformIndependentHash(this)

fun RdDocumentVersion.nextVersion(offset: Int, moveOffset: Int, oldText: String, newText: String, oldDocumentLength: Int): RdDocumentVersion {
    val newValue = this.value + 1
    val hash = this.hash.mix(offset).mix(moveOffset).mix(oldDocumentLength).mix(oldText).mix(newText)
    // Fails once the counter wraps around to a negative value.
    require(newValue >= 0)
    return RdDocumentVersion(newValue, hash)
}

fun RdDocumentVersion.nextVersion(text: String): RdDocumentVersion {
    val newValue = this.value + 1
    val hash = 127L.mix(text)
    require(newValue >= 0)
    return RdDocumentVersion(newValue, hash)
}
