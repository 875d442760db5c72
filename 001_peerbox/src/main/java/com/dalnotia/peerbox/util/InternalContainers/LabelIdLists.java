package com.dalnotia.peerbox.util.InternalContainers;

/*
 * Two arrays of label and Id pairs.
 */
public final class LabelIdLists {

	/**
	 * labels
	 */
	public String[] labels;

	/**
	 * codes
	 */
	public String[] ids;
}
