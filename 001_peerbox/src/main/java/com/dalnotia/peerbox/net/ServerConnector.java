/*
 * Keeps one shared instance that picks a server from the EncodedNames list, builds a DonkeyServer
 * for it and connects, reporting search progress to a SearchForm listener. The first connect picks
 * a random server, and later ones step to the next index, wrapping at the end. A static attempt
 * counter, reset by onConnected, stops connecting from the third try on and shows the unavailable
 * screen instead. The new connection gets this object as its listener, and PacketReceiver calls
 * onSearchFinished when results arrive.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.EncodedNames;
import com.dalnotia.peerbox.util.SearchManager;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.visual.SearchForm;

import java.util.Random;

// connecting to server and starting search of files on server.
public final class ServerConnector {
	// info about chosen server
	private DonkeyServer connection;

	private int serverIndex;

	private SearchForm listener;

	private boolean firstAttempt = true;

	private static int connectAttempts;

	private static ServerConnector instance;

	private ServerConnector() {
		serverIndex = -1;
		connectAttempts = 0;
	}

	public static ServerConnector getInstance() {

		if (instance == null) {
			instance = new ServerConnector();
		}

		return instance;
	}

	private void pickRandomServer() {
		firstAttempt = false;
		Random rand;
		int intValue;
		int serverNum = 0;
		// Polls every 300 ms until the server list is non-empty, so the modulo below never divides
		// by zero.
		while (serverNum == 0) {
			serverNum = EncodedNames.size();
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			DebugLog.log("Waiting to serverlsit...");
		}

		// Takes a random int made non-negative and reduces it modulo the server count; e.g. -7
		// with 3 servers gives index 1.
		intValue = (rand = new Random()).nextInt();
		if (intValue <= 0)
			intValue = intValue * -1;
		serverIndex = intValue % serverNum;
		DebugLog.log("current_server = " + this.serverIndex + " Server : "
				+ EncodedNames.getNameVariant2(this.serverIndex) + " Port :"
				+ EncodedNames.getNameVariant4(this.serverIndex));
	}

	private void nextServer() {
		serverIndex++;
		if (this.serverIndex >= EncodedNames.size())
			this.serverIndex = 0;
	}

	// waits until connected, then sends an empty offer files packet
	public final void sendEmptyOfferFiles() {
		// Polls every 100 ms until status is 1, sends an offer with zero files (opcode 0x15),
		// waits 400 ms and then waits for status 1 again.
		while (connection.getStatus() != 1) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		Packet offerFiles = new Packet(5);
		offerFiles.setOpcode((byte) 0x15);
		offerFiles.position = 6;
		offerFiles.writeInt(0);
		connection.sendMessage(offerFiles);
		try {
			Thread.sleep(400);
		} catch (Exception e) {
		}
		while (connection.getStatus() != 1) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	// connection to the next chosen server
	public final void connect() {
		DebugLog.log("Connecting to server ...");
		// Post-increment: calls made with the counter at 0 or 1 connect, and later calls show the
		// unavailable screen until onConnected resets the counter.
		if (connectAttempts++ > 1) {
			SettingsManager.initialised = false;
			SearchForm.getInstance().showUnavailable();

		} else {
			if (this.firstAttempt)
			     this.pickRandomServer();
			else
				this.nextServer();

			DebugLog.log(" ---------------------  Entering in connect -------------------");

			// Start server connector
			if (connection != null) {
				// The previous connection's socket is closed before a new DonkeyServer replaces
				// it.
				connection.closeSocket();
			}
			connection = null;
			connection = new DonkeyServer(Integer.parseInt(EncodedNames.getNameVariant5(this.serverIndex)));

			EncodedNames.getNameVariant3(this.serverIndex);

			connection.setListener(this);

			connection.abort();

			connection.setAddress(EncodedNames.getNameVariant2(this.serverIndex));

			connection.setPort(EncodedNames.getNameVariant4(this.serverIndex));

			connection.setName(EncodedNames.getNameVariant1(this.serverIndex));

			try {
				connection.connect();
			} catch (ServerConnectException e) {
				// event failed to connect to current server.
				DebugLog.log("Can't connect!" + e);
			}
		}
	}

	public final void setListener(SearchForm listener) {
		this.listener = listener;
	}

	public final void disconnect() {
		if (getConnection().isConnected()) {
			getConnection().disconnect();
			// Waits, polling every 300 ms, for status -1 before reporting the connection as lost.
			while (getConnection().getStatus() != -1) {
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
			getConnection().onConnectionLost();
		}
	}

	// connection event occured with server
	public final void onConnected() {
		// A successful connection resets the retry counter, starts the listener's search if a
		// listener is set and notifies PurchaseManager.
		connectAttempts = 0;
		DebugLog.log("+++ connectionEstablished with " + EncodedNames.getNameVariant1(this.serverIndex) );
		if (listener != null) {
			listener.startSearch();
		}
		// Purchase Manager functionality.
		PurchaseManager pm = PurchaseManager.getInstance();
		pm.notifyConnected();
	}

	public final void onSearchFinished() {

		DebugLog.log("+++ searchFinished on " + EncodedNames.getNameVariant1(this.serverIndex));
		SearchManager.resetSearchState();
		if (listener != null) {
			listener.onSearchDone();
		}
	}

	public final DonkeyServer getConnection() {
		return connection;
	}

}
