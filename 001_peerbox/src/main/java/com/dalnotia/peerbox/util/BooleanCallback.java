package com.dalnotia.peerbox.util;

/**
 * Allows to save results of UI operation outside of the UI objects<br>
 */
public interface BooleanCallback {
  /**
   * Defines the data result of some operation
   * @param state Resulting state
   */
  void onToggled(final boolean state);
} // BooleanCallback
