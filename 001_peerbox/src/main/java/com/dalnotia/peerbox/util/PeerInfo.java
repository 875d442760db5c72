package com.dalnotia.peerbox.util;

/**
 * One proxy/download server, read from a line "ip port third fourth name id" of the peers file.
 */
public final class PeerInfo {

	private final String host;
	private final String port;
	private final String name;
	private final String fourthField;
	private final String thirdField;
	private final int id;

	public PeerInfo(String host, String port, String name, String fourthField, String thirdField, int id) {
		this.host = host;
		this.port = port;
		this.name = name;
		this.fourthField = fourthField;
		this.thirdField = thirdField;
		this.id = id;
	}

	public final String getHost() {
		return host;
	}

	public final String getPort() {
		return port;
	}

	public final String getName() {
		return name;
	}

	public final int getId() {
		return id;
	}

	public String toString() {
		return host + ":" + port + " - " + name;
	}
}
