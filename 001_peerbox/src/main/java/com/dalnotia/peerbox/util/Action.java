/*
 * Abstract callback with no arguments; subclasses supply run.
 */
package com.dalnotia.peerbox.util;

public abstract class Action {

	public abstract void run();

}
