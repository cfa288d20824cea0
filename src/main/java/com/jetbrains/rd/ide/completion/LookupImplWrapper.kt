/*
 * Adapts a LookupImpl completion popup to the LookupWrapper interface. It turns prefix edits,
 * selection indices and focus changes into calls on the popup, and passes popup events on to
 * registered LookupWrapperListener objects. Items can arrive in parts: setVisibleItemsAsync
 * installs a list, and when placeholder rows appear, a debounced query on the UI dispatcher asks
 * the missing-item handler for the next range and appends the results. An update counter drops
 * results fetched for a list that has since been replaced, and isUpdating keeps to one fetch at a
 * time.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.PrefixChangeListener
import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.openapi.application.UI
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JList
import javax.swing.ListCellRenderer
import kotlin.math.max
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.cancelledPromise
import org.jetbrains.concurrency.resolvedPromise

internal class LookupImplWrapper(
  private val lookup: LookupImpl,
  private val hasAllItems: Boolean,
  private val arrangerFactory: () -> LookupArranger,
) : LookupWrapper {
  /**
   * True while the prefix setter edits the popup, so the prefix-change listeners skip each
   * per-character callback and the setter reports once at the end.
   */
  private var isChangingPrefix: Boolean = false
  private val listeners: MutableList<LookupWrapperListener> = mutableListOf()
  /**
   * Offset between popup rows and wrapper indices; it is 0 unless hasAllItems is set and the popup
   * reports a non-negative first visible index.
   */
  private val firstVisibleIndexOrZero: Int
    get() {
      val index = lookup.list.firstVisibleIndex
      if (index >= 0 && hasAllItems) {
        return index
      }
      return 0
    }

  override var prefix: String
    get() = lookup.getPrefix()
    set(value) {
      val oldPrefix = lookup.getPrefix()
      if (oldPrefix == value || lookup.isLookupDisposed) return
      usingTrueFlag(LookupImplWrapper::isChangingPrefix) {
        // Only the differing tail is edited, e.g. "fooBar" to "fooX": the common length is 3, so
        // three truncations remove "Bar" and then 'X' is appended.
        val commonPrefixLength = getCommonPrefixLength(oldPrefix, value)
        repeat(oldPrefix.length - commonPrefixLength) {
          lookup.truncatePrefix(true, 0, false)
        }
        for (i in commonPrefixLength..<value.length) {
          lookup.appendPrefix(value[i], false)
        }
        // One refresh after all character edits rather than one per edit.
        lookup.refreshUi(false, true)
      }
      // Listeners get the prefix the popup ended up with, read after the edits.
      listeners.forEach { it.prefixChanged(lookup.getPrefix()) }
    }

  override var selectedIndex: Int
    get() = lookup.selectedIndex - firstVisibleIndexOrZero
    set(value) {
      if (lookup.isLookupDisposed) return
      // With hasAllItems and first visible index 10, setting 2 selects popup row 12; the getter
      // subtracts the same offset.
      lookup.selectedIndex = value + firstVisibleIndexOrZero
      lookup.markSelectionTouched()
    }

  override var lookupFocusDegree: LookupFocusDegree
    get() = lookup.lookupFocusDegree
    set(value) {
      if (lookup.isLookupDisposed || lookup.lookupFocusDegree == value) return
      lookup.lookupFocusDegree = value
      // The focus degree is assigned at once on the calling thread, while marking the selection
      // and refreshing are run on the event dispatch thread.
      runInEdt {
        if (value == LookupFocusDegree.FOCUSED) {
          lookup.markSelectionTouched()
        }
        lookup.refreshUi(true, false)
      }
    }

  private var itemHandler: ((IntRange) -> Promise<List<LookupElement>>)? = null

  override fun setMissingItemHandler(handler: (IntRange) -> Promise<List<LookupElement>>) {
    this.itemHandler = handler
  }

  override fun addListener(listener: LookupWrapperListener) {
    if (lookup.isLookupDisposed) return
    // Disposing the lookup reports hidden to the listener.
    Disposer.register(lookup) { listener.hidden() }
    lookup.addLookupListener(object : LookupListener {
      override fun lookupShown(event: LookupEvent) {
        listener.shown()
      }

      override fun currentItemChanged(event: LookupEvent) {
        listener.selectedIndexChanged(selectedIndex)
      }

      // Three cases: no items gives an empty list and count 0; visible rows are reported with
      // their own count; otherwise the first HEAD_COUNT items go out with the full count, e.g. 40
      // items give the first 25 and 40.
      override fun uiRefreshed() {
        val allItems = lookup.items
        if (allItems.isEmpty()) {
          listener.visibleItemsChanged(emptyList(), 0)
          return
        }
        val visibleItems = lookup.getVisibleItems()
        if (visibleItems.isNotEmpty()) {
          listener.visibleItemsChanged(visibleItems, visibleItems.size)
        } else {
          val sublist = if (allItems.size <= HEAD_COUNT) allItems else allItems.subList(0, HEAD_COUNT)
          listener.visibleItemsChanged(sublist, allItems.size)
        }
      }

      override fun focusDegreeChanged() {
        listener.focusDegreeChanged(lookupFocusDegree)
      }
    })
    // Registered with the lookup as parent disposable; changes made by the prefix setter are
    // skipped here because isChangingPrefix is set.
    lookup.addPrefixChangeListener(object : PrefixChangeListener {
      override fun afterAppend(c: Char) {
        if (isChangingPrefix) return
        listener.prefixChanged(lookup.getPrefix())
      }

      override fun afterTruncate() {
        if (isChangingPrefix) return
        listener.prefixChanged(lookup.getPrefix())
      }
    }, lookup)
    // This list is read only by the prefix setter.
    listeners.add(listener)
  }

  /**
   * Incremented for each installed list; while it is 0, no item query is scheduled.
   */
  private val updateCounter = AtomicInteger(0)

  override fun setVisibleItemsAsync(items: List<LookupElement>, itemCount: Int): Promise<Unit> {
    // A disposed lookup yields a cancelled promise and leaves the counter unchanged.
    if (lookup.isLookupDisposed) return cancelledPromise()
    updateCounter.incrementAndGet()
    lookup.setItems(items, itemCount, arrangerFactory())
    return resolvedPromise()
  }

  override fun queryItems(indices: IntRange): Promise<List<LookupElement>> {
    val items = lookup.items
    // Only a range fully inside the loaded items returns items; e.g. with 10 items, 8..12 or a
    // reversed range like 5..4 gives an empty list, not a partial one.
    if (indices.first in 0..indices.last && indices.last < items.size) {
      return resolvedPromise(items.subList(indices.first, indices.last + 1).toList())
    } else {
      return resolvedPromise(emptyList())
    }
  }

  override fun hide() {
    if (lookup.isLookupDisposed) return
    // Hiding and showing do nothing if the popup is already in the wanted state, so the hints
    // below are added only on an actual show.
    if (!lookup.isShown()) return
    lookup.hide()
  }

  override fun show() {
    if (lookup.isLookupDisposed) return
    if (lookup.isShown()) return
    advertiseCtrlArrows()
    advertiseCtrlDot()
    advertiseTabReplacement()
    lookup.showLookup()
  }

  private fun advertiseTabReplacement() {
    // The hint is added only when the action has a keyboard shortcut.
    val shortcut = KeymapUtil.getFirstKeyboardShortcutText("EditorChooseLookupItemReplace")
    if (StringUtil.isNotEmpty(shortcut)) {
      lookup.advertiser.addAdvertisement(CodeInsightBundle.message("completion.ad.use.0.to.overwrite", shortcut), null)
    }
  }

  private fun advertiseCtrlDot() {
    if (FeatureUsageTracker.getInstance().isToBeAdvertisedInLookup("editing.completion.finishByCtrlDot", lookup.project)) {
      val dotShortcut = KeymapUtil.getFirstKeyboardShortcutText("EditorChooseLookupItemDot")
      if (StringUtil.isNotEmpty(dotShortcut)) {
        lookup.advertiser.addAdvertisement(CodeInsightBundle.message("completion.ad.press.0.to.choose.with.dot", dotShortcut), null)
      }
    }
  }

  private fun advertiseCtrlArrows() {
    // Skipped in one-line editors and shown only if both shortcuts exist.
    if (!lookup.editor.isOneLineMode() && FeatureUsageTracker.getInstance()
        .isToBeAdvertisedInLookup("editing.completion.cancelByControlArrows", lookup.project)
    ) {
      val downShortcut = KeymapUtil.getFirstKeyboardShortcutText("EditorLookupDown")
      val upShortcut = KeymapUtil.getFirstKeyboardShortcutText("EditorLookupUp")
      if (StringUtil.isNotEmpty(downShortcut) && StringUtil.isNotEmpty(upShortcut)) {
        lookup.advertiser.addAdvertisement(CodeInsightBundle.message(
          "completion.ad.moving.caret.down.and.up.in.the.editor",
          downShortcut,
          upShortcut
        ), null)
      }
    }
  }

  /**
   * True while a handler's promise is pending.
   */
  private val isUpdating: AtomicBoolean = AtomicBoolean(false)
  private val itemQueryQueue: UpdateQueue<Unit>

  init {
    val coroutineScope = lookup.defineNestedLifetime().lifetime.coroutineScope
    // Requests within 250 ms collapse into one run on the UI dispatcher; the scope ends with the
    // lookup's nested lifetime.
    itemQueryQueue = DebouncedUpdates.forScope(coroutineScope, "item-query", 250.toDuration(DurationUnit.MILLISECONDS)).withContext(Dispatchers.UI).runLatest {
      performItemQuery()
    }
    // A refresh or selection move can bring rows that are not loaded yet into view.
    lookup.addLookupListener(object : LookupListener {
      override fun uiRefreshed() {
        scheduleItemQuery()
      }

      override fun currentItemChanged(event: LookupEvent) {
        scheduleItemQuery()
      }
    })
    // Rendering the placeholder item means the user scrolled to not yet loaded items
    addCellRendererListener(lookup.list) {
      // Compared by identity with the lookup's placeholder element.
      if (it === lookup.dummyItem) {
        scheduleItemQuery()
      }
    }
  }

  private fun scheduleItemQuery() {
    if (updateCounter.get() == 0) return
    itemQueryQueue.queue(Unit)
  }

  private fun performItemQuery() {
    // Captured before the fetch so results can be discarded if a new list is installed meanwhile.
    val update = updateCounter.get()
    if (lookup.dummyItemCount == 0) return
    if (isUpdating.get()) {
      // Requeued instead of dropped, so the request runs once the pending fetch ends.
      scheduleItemQuery()
      return
    }
    val allItemCount = lookup.list.model.size
    val itemCount = lookup.items.size
    val handler = itemHandler ?: return
    val lastVisibleIndex = lookup.lastVisibleIndex
    val selectedIndex = lookup.selectedIndex
    // E.g. last visible 20, selected 15, 10 visible rows: next index max(20, 27) = 27, step
    // max(10, 25) = 25, ceilBy(28, 25) = 50, capped by the model size; with 25 loaded, 25..<50 is
    // requested.
    val nextIndex = max(lastVisibleIndex, selectedIndex + PRELOAD_THRESHOLD)
    val visibleItemCount = lookup.getVisibleItems().size
    val step = max(visibleItemCount, HEAD_COUNT)
    // Round up to a multiple of the step
    val nextItemCount = min(ceilBy(nextIndex + 1, step), allItemCount)
    // Enough rows are loaded already, so no request is made.
    if (nextItemCount <= itemCount) return
    isUpdating.set(true)
    // Non-empty results are appended only if the counter still matches.
    handler(itemCount..<nextItemCount)
      .onSuccess { items ->
        if (update == updateCounter.get()) {
          if (items.isNotEmpty()) {
            lookup.addItems(items)
          }
        }
      }
      .onProcessed {
        // Cleared whether the fetch succeeds or fails.
        isUpdating.set(false)
      }
  }

  companion object {
    /**
     * Rows to load past the selection, and the head size used both for reporting and as the
     * smallest fetch step.
     */
    private const val PRELOAD_THRESHOLD = 12
    private const val HEAD_COUNT = 25

    private fun ceilBy(value: Int, step: Int): Int {
      // Rounds up to a multiple of step, e.g. (28, 25) gives 50 and (50, 25) stays 50.
      return ((value + step - 1) / step) * step
    }

    private fun getCommonPrefixLength(a: String, b: String): Int {
      // E.g. "abc" and "abd" give 2; if one string starts the other, the shorter length is
      // returned.
      val minLength = minOf(a.length, b.length)
      for (i in 0..<minLength) {
        if (a[i] != b[i]) {
          return i
        }
      }
      return minLength
    }

    private fun addCellRendererListener(jList: JList<LookupElement>, listener: (LookupElement) -> Unit) {
      val originalRenderer = jList.cellRenderer

      // The listener sees each value the list paints, before the previous renderer builds the
      // component.
      jList.cellRenderer = ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
        listener(value)

        originalRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
      }
    }
  }
}
