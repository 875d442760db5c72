package com.dalnotia.peerbox.util;

/**
 * Timer callback with no arguments, run by CustomTimer.
 */
public abstract class Task {

	public abstract void run();

}
