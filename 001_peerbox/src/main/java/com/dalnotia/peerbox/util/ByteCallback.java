/*
 * Callback that receives a byte array, such as SearchManager's catalog response.
 */
package com.dalnotia.peerbox.util;

public abstract class ByteCallback {

	public abstract void onData (byte[] data);
}
