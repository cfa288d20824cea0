/*
 * Inserts opening and closing tags into a copy of the text, one pair for each range that gets a
 * tag name. Ranges are handled in the order the comparator gives. A TreeMap records how many
 * characters were inserted at each original offset, so that later ranges, which are given in
 * original-text offsets, can be shifted to positions in the growing result.
 */
package com.jetbrains.rd.ide.editor.markup

import com.intellij.openapi.util.Segment
import java.util.Comparator
import java.util.TreeMap

/**
 * Inserts opening and closing tags for the given ranges into the text.
 */
internal object HighlighterTextAnnotator {

  fun <TRange : Segment> annotateWithTags(text: String, ranges: Iterable<TRange>, comparator: Comparator<TRange>,
                                          rangeTagNamePrinter: (TRange) -> String?, additionalTextProvider: (TRange) -> String?): String {

    // The comparator decides which tags are inserted first, and therefore how tags that meet at
    // the same offset nest.
    val sortedHighlighters = ranges.sortedWith(comparator)
    val offsetMap = TreeMap<Int, Int>()
    val result = StringBuilder(text)

    for (range in sortedHighlighters) {
      // A null tag name skips the range entirely, so it adds no tags and no offset shift.
      val tag = rangeTagNamePrinter(range) ?: continue
      // Example: "id=1" gives "<tag id=1>", while null or blank gives "<tag>".
      val additionalText = additionalTextProvider(range).let { if (it.isNullOrBlank()) "" else " $it" }
      val start = calculateAbsoluteOffset(offsetMap, range.startOffset, true)
      val startTag = "<$tag$additionalText>"
      result.insert(start, startTag)
      updateOffset(offsetMap, range.startOffset, startTag.length)
      // An empty range gets only a start tag.
      if (range.startOffset != range.endOffset) {
        // Example: in "abc", range (1,2) with tag b puts "<b>" at 1 and records {1:3}. The end
        // offset 2 then counts the entry at 1, so it maps to 5, which gives "a<b>b</b>c".
        val end = calculateAbsoluteOffset(offsetMap, range.endOffset, false)
        val endTag = "</$tag>"
        result.insert(end, endTag)
        updateOffset(offsetMap, range.endOffset, endTag.length)
      }
    }

    return result.toString()
  }

  /**
   * Insertions are added up per original offset because several tags can land at the same offset.
   */
  private fun updateOffset(offsetMap: TreeMap<Int, Int>, index: Int, value: Int) {
    val currentValue = offsetMap[index] ?: 0
    offsetMap[index] = currentValue + value
  }

  private fun calculateAbsoluteOffset(offsetMap: TreeMap<Int, Int>, currentOffset: Int, isStartTag: Boolean): Int {
    var absoluteOffset = currentOffset
    // End tags ignore insertions made at their own offset
    val lastCountedOffset = if (isStartTag) currentOffset else currentOffset - 1
    // The TreeMap iterates in ascending key order, so the loop can stop at the first key past the
    // limit.
    for ((offset, delta) in offsetMap) {
      if (offset > lastCountedOffset) {
        break
      }
      absoluteOffset += delta
    }

    return absoluteOffset
  }

}
