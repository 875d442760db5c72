package com.dalnotia.peerbox.util.Billing;

import java.util.Hashtable;

/**
 * One billing entry of the server's billing list; its id is a content type.
 */
public final class PurchaseInfo {

	private int id;
	private String title;
	private String description;
	/** Error texts by code. */
	private final Hashtable errors = new Hashtable();

	public final void setId(int id) {
		this.id = id;
	}

	public final int getId() {
		return id;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getTitle() {
		return title;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void addError(byte code, String message) {
		errors.put(new Byte(code), message);
	}
}
