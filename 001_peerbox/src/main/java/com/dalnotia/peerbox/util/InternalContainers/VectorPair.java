/*
 * Pairs a names Vector and a values Vector, keeping the caller's references as given.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import java.util.Vector;

public final class VectorPair
{
  public Vector names;
  public Vector values;

  public VectorPair(Vector names, Vector values)
  {
    this.names = names;
    this.values = values;
  }
}
