package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree

/**
 * Hears what happens to a completion popup behind a [LookupWrapper].
 */
interface LookupWrapperListener {
  /**
   * Each call has a matching EventMask flag that can switch it off. Every flag defaults to false,
   * so EventMask() passes all of them.
   */
  fun shown()
  fun hidden()
  fun prefixChanged(prefix: String)
  fun selectedIndexChanged(index: Int)
  fun focusDegreeChanged(lookupFocusDegree: LookupFocusDegree)
  /**
   * The count is passed apart from the list of elements.
   */
  fun visibleItemsChanged(items: List<LookupElement>, itemCount: Int)

  /**
   * Each flag switches off mirroring of one kind of event.
   */
  data class EventMask(
    val ignorePrefixChange: Boolean = false,
    val ignoreSelectedIndexChange: Boolean = false,
    val ignoreFocusDegreeChange: Boolean = false,
    val ignoreVisibleItemsChange: Boolean = false,
    val ignoreHiding: Boolean = false,
    val ignoreShowing: Boolean = false,
  )
}
