package com.dalnotia.peerbox.util;

/**
 * Receiver for a single text result.
 */
public abstract class StringCallback {

	public abstract void onText (String text);
}
