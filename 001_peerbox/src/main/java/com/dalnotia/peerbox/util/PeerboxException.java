package com.dalnotia.peerbox.util;

/**
 * Download/upload failure with a code telling the caller what to do next.
 */
public class PeerboxException extends Exception {

	private final int code;

	public PeerboxException(String message, int code) {
		super(message);
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
