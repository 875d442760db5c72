/*
 * Pairs a Downloadable array with a count held apart from its length.
 */
package com.dalnotia.peerbox.util.InternalContainers;

public final class ItemBatch
{
  public Downloadable[] entries;
  public int count;
}
