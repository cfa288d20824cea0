/*
 * Acts as a range shifter that keeps no history. Shrinking does nothing, every range shifts to
 * null, and every point shifts to offset 0, whatever the version.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.platform.util.IDocumentRangeShifter

class FakeDocumentRangeShifter : IDocumentRangeShifter {
    override fun shrinkHistory() {}
    override fun shiftRange(v: AbstractDocumentVersion, range: TextRange, isVerifiable: Boolean, isGreedyToLeft: Boolean, isGreedyToRight: Boolean): TextRange? = null
    override fun shiftOnePoint(v: AbstractDocumentVersion, offset: Int, isStickingToRight: Boolean): Int = 0
}
