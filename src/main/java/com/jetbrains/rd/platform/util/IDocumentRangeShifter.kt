package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion

/**
 * Moves offsets taken at an older document version to where they stand in the current text.
 */
interface IDocumentRangeShifter {
    /**
     * Forgets the history that no shift will start from any more.
     */
    fun shrinkHistory()

    /**
     * Null if the version is unknown or the range can't be shifted; a verifiable range is also
     * lost when an edit broke it.
     */
    fun shiftRange(v: AbstractDocumentVersion, range: TextRange, isVerifiable: Boolean, isGreedyToLeft: Boolean, isGreedyToRight: Boolean): TextRange?

    /**
     * Null if the version is unknown or the point can't be shifted.
     */
    fun shiftOnePoint(v: AbstractDocumentVersion, offset: Int, isStickingToRight: Boolean): Int?
}
