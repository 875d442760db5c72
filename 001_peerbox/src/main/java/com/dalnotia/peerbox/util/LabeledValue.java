/*
 * Mutable pair of a text label and an integer count.
 */
package com.dalnotia.peerbox.util;

public final class LabeledValue {
	public String label;
	public int count;

	public LabeledValue(String label, int count) {
		this.label = label;
		this.count = count;
	}
}
