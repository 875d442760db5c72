package com.dalnotia.peerbox.net;

/**
 * Thrown when a connection to the eDonkey server cannot be started.
 */
public final class ServerConnectException extends Exception {

	/**
	 * Create ServerConnectException.
	 * 
	 * @param s the error message
	 */
	ServerConnectException(String s) {
		// Package-private, so only classes in this package can raise it.
		super(s);
	}

}
