package com.dalnotia.peerbox.util.Billing;

/**
 * Billing failure; code 7 means the item was already purchased.
 */
public class BillingException extends Exception {

	private final int code;

	public BillingException(String message, int code) {
		super(message);
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
