/*
 * Declares a completion lookup whose items are set asynchronously and can be fetched on demand by
 * index range, plus a default mirrorFrom that makes one wrapper follow another. mirrorFrom sends
 * this wrapper's missing-item queries to the source. It then listens to the source and copies
 * prefix, selection, focus degree, visible items, hiding and showing onto this wrapper, unless the
 * event mask filters that event. Each copy runs under the client id captured when mirrorFrom was
 * called. show is called only once the source has been shown and a visible-items update has
 * finished on the EDT.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.runInEdt
import org.jetbrains.concurrency.Promise
import java.util.concurrent.atomic.AtomicBoolean

interface LookupWrapper {
  fun setVisibleItemsAsync(
    items: List<LookupElement>, itemCount: Int
  ): Promise<Unit>

  fun queryItems(indices: IntRange): Promise<List<LookupElement>>

  fun setMissingItemHandler(handler: (IntRange) -> Promise<List<LookupElement>>)
  fun addListener(listener: LookupWrapperListener)

  var prefix: String
  var selectedIndex: Int
  var lookupFocusDegree: LookupFocusDegree

  fun show()
  fun hide()

  fun mirrorFrom(wrapper: LookupWrapper, eventMask: LookupWrapperListener.EventMask = LookupWrapperListener.EventMask()) {
    // Any item range this wrapper lacks is answered by the source wrapper's queryItems.
    setMissingItemHandler(wrapper::queryItems)

    val uiIsShown = AtomicBoolean(false)
    // Showing is deferred until the first items have been received.
    val firstItemsReceived = AtomicBoolean(false)

    wrapper.addListener(object : LookupWrapperListener {
      // The id is captured once at registration, so callbacks that arrive later still act on
      // behalf of the client that set up the mirror.
      private val ownerId = ClientId.current

      private fun runWithOwnerClientId(task: () -> Unit) {
        ClientId.withExplicitClientId(ownerId, task)
      }

      override fun prefixChanged(prefix: String) {
        if (!eventMask.ignorePrefixChange) runWithOwnerClientId {
          this@LookupWrapper.prefix = prefix
        }
      }

      override fun selectedIndexChanged(index: Int) {
        if (!eventMask.ignoreSelectedIndexChange) runWithOwnerClientId {
          selectedIndex = index
        }
      }

      override fun focusDegreeChanged(lookupFocusDegree: LookupFocusDegree) {
        if (!eventMask.ignoreFocusDegreeChange) runWithOwnerClientId {
          this@LookupWrapper.lookupFocusDegree = lookupFocusDegree
        }
      }

      override fun visibleItemsChanged(items: List<LookupElement>, itemCount: Int) {
        if (!eventMask.ignoreVisibleItemsChange) runWithOwnerClientId {
          val promise = setVisibleItemsAsync(items, itemCount)

          // After the items are applied, the source's current focus, selection and prefix are read
          // again on the EDT, so changes made while the update was pending end up matching the
          // source.
          promise.onSuccess {
            runInEdt {
              lookupFocusDegree = wrapper.lookupFocusDegree
              selectedIndex = wrapper.selectedIndex
              this@LookupWrapper.prefix = wrapper.prefix
              // If the source was shown before any items arrived, showing happens here; the flag
              // lets later calls of shown() do it.
              if (uiIsShown.get()) show()
              firstItemsReceived.set(true)
            }
          }
        }
      }

      override fun hidden() {
        if (!eventMask.ignoreHiding) runWithOwnerClientId {
          hide()
        }
      }

      override fun shown() {
        if (!eventMask.ignoreShowing) runWithOwnerClientId {
          // The flag is set before the check, so a visible-items update that has not finished yet
          // will do the show.
          uiIsShown.set(true)
          if (firstItemsReceived.get()) show()
        }
      }
    })
  }
}
