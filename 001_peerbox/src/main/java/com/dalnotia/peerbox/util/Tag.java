package com.dalnotia.peerbox.util;

/**
 * One tag read by TagParser: its name, inner text and total length in the source.
 */
public final class Tag {

	public String name;
	public String value;
	public int length;

}
