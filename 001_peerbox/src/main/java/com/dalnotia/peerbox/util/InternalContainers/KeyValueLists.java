package com.dalnotia.peerbox.util.InternalContainers;

/*
 * Two arrays of keys and values.
 */
public final class KeyValueLists {

	/**
	 * Keys
	 */
	public String[] keys;

	/**
	 * Values
	 */
	public String[] values;
}
