/*
 * Holds a row's index and label, fixed at construction, plus a selection flag that starts false
 * and changes only through setSelected.
 */
package com.dalnotia.peerbox.util.InternalContainers;

public final class ListEntry
{
  private int index;
  private String label;
  private boolean selected;

  public ListEntry(int index, String label)
  {
    this.index = index;
    this.label = label;
    selected = false;
  }

  public final int getIndex()
  {
    return index;
  }

  public final String getLabel()
  {
    return label;
  }

  public final void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  public final boolean isSelected()
  {
    return selected;
  }
}
