// Stand-in for the host platform: the completion popup, written from this project's callers.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupFocusDegree;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;
import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The popup: items, each with the matcher it was added with, then dummy rows for items not yet
 * loaded. Hiding disposes it.
 */
public class LookupImpl implements Disposable {
  private final Project project;
  private final Editor editor;
  private final List<LookupElement> items = new ArrayList<>();
  private final Map<LookupElement, PrefixMatcher> matchers = new IdentityHashMap<>();
  private final List<LookupListener> lookupListeners = new CopyOnWriteArrayList<>();
  private final List<PrefixChangeListener> prefixListeners = new CopyOnWriteArrayList<>();
  private final LookupElement dummyItem = new LookupElement("");
  private final Advertiser advertiser = new Advertiser();
  private final Rows rows = new Rows();
  private final LookupList list = new LookupList();
  private int dummyItemCount;
  private int selectedIndex;
  private LookupFocusDegree focusDegree = LookupFocusDegree.FOCUSED;
  private boolean shown;
  private boolean disposed;

  /**
   * The arranger argument is ignored by this stub, unlike the platform, where the arranger orders
   * the items.
   */
  public LookupImpl(Project project, Editor editor, LookupArranger arranger) {
    this.project = project;
    this.editor = editor;
  }

  public Project getProject() { return project; }
  public Editor getEditor() { return editor; }
  /** The items belong to the arranger, so a new arranger starts with none. */
  public void setArranger(LookupArranger arranger) {
    items.clear();
    matchers.clear();
  }
  public Advertiser getAdvertiser() { return advertiser; }
  public LookupList getList() { return list; }

  public void addItem(LookupElement item, PrefixMatcher matcher) {
    items.add(item);
    matchers.put(item, matcher);
  }

  /** The real items, without dummy rows. */
  public List<LookupElement> getItems() { return new ArrayList<>(items); }

  /** The prefix of the matcher the item was added with. */
  public String itemPattern(LookupElement item) { return matchers.get(item).getPrefix(); }

  public LookupElement getDummyItem() { return dummyItem; }
  public int getDummyItemCount() { return dummyItemCount; }
  public void setDummyItemCount(int count) { dummyItemCount = count; }

  public void appendPrefix(char c, boolean refreshUi) {
    matchers.replaceAll((item, m) -> m.cloneWithPrefix(m.getPrefix() + c));
    for (PrefixChangeListener l : prefixListeners) l.afterAppend(c);
    if (refreshUi) refreshUi(false, true);
  }

  /** Drops the last prefix character of every matcher; hideOffset is not used by this stand-in. */
  public void truncatePrefix(boolean preserveSelection, int hideOffset, boolean refreshUi) {
    matchers.replaceAll((item, m) -> m.cloneWithPrefix(m.getPrefix().substring(0, Math.max(0, m.getPrefix().length() - 1))));
    for (PrefixChangeListener l : prefixListeners) l.afterTruncate();
    if (!preserveSelection) setSelectedIndex(0);
    if (refreshUi) refreshUi(false, true);
  }

  /** The listener is removed when parentDisposable is disposed. */
  public void addPrefixChangeListener(PrefixChangeListener listener, Disposable parentDisposable) {
    prefixListeners.add(listener);
    Disposer.register(parentDisposable, () -> prefixListeners.remove(listener));
  }

  public void addLookupListener(LookupListener listener) { lookupListeners.add(listener); }

  public int getSelectedIndex() { return selectedIndex; }

  public void setSelectedIndex(int index) {
    if (index == selectedIndex) return;
    selectedIndex = index;
    LookupEvent event = new LookupEvent();
    for (LookupListener l : lookupListeners) l.currentItemChanged(event);
  }

  /** The host records that the user moved the selection; this stand-in has nothing to record. */
  public void markSelectionTouched() {}

  public LookupFocusDegree getLookupFocusDegree() { return focusDegree; }

  public void setLookupFocusDegree(LookupFocusDegree degree) {
    focusDegree = degree;
    for (LookupListener l : lookupListeners) l.focusDegreeChanged();
  }

  public boolean isLookupDisposed() { return disposed; }
  public boolean isShown() { return shown; }

  public void showLookup() {
    shown = true;
    LookupEvent event = new LookupEvent();
    for (LookupListener l : lookupListeners) l.lookupShown(event);
  }

  /** Hides the popup for good: it is disposed with everything registered under it. */
  public void hide() { Disposer.dispose(this); }

  @Override
  public void dispose() {
    shown = false;
    disposed = true;
  }

  /** Tells the list and the listeners that rows changed; the flags are not used by this stand-in. */
  public void refreshUi(boolean afterItemChange, boolean afterPrefixChange) {
    rows.changed();
    for (LookupListener l : lookupListeners) l.uiRefreshed();
  }

  /** The real items among the rows the list currently shows. */
  public List<LookupElement> getVisibleItems() {
    int first = list.getFirstVisibleIndex();
    int last = Math.min(list.getLastVisibleIndex(), items.size() - 1);
    return first < 0 || first > last ? List.of() : new ArrayList<>(items.subList(first, last + 1));
  }

  public int getLastVisibleIndex() { return list.getLastVisibleIndex(); }

  /** The rows of the list: the items, then dummyItemCount dummy rows. */
  private final class Rows extends AbstractListModel<LookupElement> {
    @Override public int getSize() { return items.size() + dummyItemCount; }
    @Override public LookupElement getElementAt(int index) { return index < items.size() ? items.get(index) : dummyItem; }
    void changed() { fireContentsChanged(this, 0, Math.max(0, getSize() - 1)); }
  }

  /** The popup's list. Nothing is visible until the host scrolls to rows with scrollToRows. */
  public final class LookupList extends JList<LookupElement> {
    private int firstVisible = -1;
    private int lastVisible = -1;

    LookupList() { super(rows); }

    /** Shows rows first..last (clipped to the rows there are) and renders each, as painting does. */
    public void scrollToRows(int first, int last) {
      firstVisible = first;
      lastVisible = last;
      for (int i = getFirstVisibleIndex(); i >= 0 && i <= getLastVisibleIndex(); i++) renderRow(i);
    }

    /** Renders one row through the current cell renderer. */
    public Component renderRow(int index) {
      return getCellRenderer().getListCellRendererComponent(this, rows.getElementAt(index), index, index == selectedIndex, false);
    }

    @Override
    public int getFirstVisibleIndex() {
      return firstVisible >= 0 && firstVisible <= lastVisible && firstVisible < rows.getSize() ? firstVisible : -1;
    }

    @Override
    public int getLastVisibleIndex() {
      return getFirstVisibleIndex() < 0 ? -1 : Math.min(lastVisible, rows.getSize() - 1);
    }
  }

  /** Hint lines shown at the bottom of the popup. */
  public static final class Advertiser {
    private final List<String> texts = new CopyOnWriteArrayList<>();

    public void addAdvertisement(String text, Icon icon) { texts.add(text); }
    public List<String> getAdvertisements() { return texts; }
  }
}
