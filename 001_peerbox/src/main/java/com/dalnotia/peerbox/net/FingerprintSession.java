package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.visual.SongIdentifyScreen;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts the recorded audio to the current proxy and passes the first reply packet to the screen.
 * The session is its own observer: the reader thread FingerprintListener reports its failure as state 5.
 */
public final class FingerprintSession {
	private final byte[] audio;
	private final SongIdentifyScreen observer;
	private HttpConnection connection;
	private FingerprintListener listener;
	private boolean closed = false;
	private final Vector found = new Vector();

	public FingerprintSession(byte[] audio, SongIdentifyScreen observer) {
		this.audio = audio;
		this.observer = observer;
	}

	public final void start() {
		new Thread(new Runnable() {
			public final void run() {
				send();
			}
		}).start();
	}

	private void send() {
		try {
			String url = SettingsManager.getInstance().getProtocolClient().currentProxy().getHost() + ":" + SettingsManager.getInstance().getProtocolClient().currentProxy().getPort();
			DebugLog.log("Sending fingerprint to http://" + url);
			connection = (HttpConnection) Connector.open("http://" + url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Length", "" + audio.length);
			connection.setRequestProperty("Content-Type", "audio/amr");
			OutputStream os = connection.openOutputStream();
			os.write(audio);
			os.close();
			int rc = connection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("Wrong responce code: " + rc);
			}
			listener = new FingerprintListener(this, connection.openInputStream());
			listener.start();
		} catch (Exception ex) {
			DebugLog.log("Fingerprinting request exception : " + ex.toString());
			if (!closed) {
				onStateChanged(5);
			}
		}
	}

	public final void cancel() {
		closed = true;
		if (listener != null) {
			listener.stopRequested = true;
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ex) {
			DebugLog.log("Can't close fingerprint connection: " + ex.toString());
		}
	}

	/**
	 * The first packet ends the session: songs, an error code, or no match.
	 */
	private void handle(byte[] packet) {
		Object result = PacketParser.decode(packet);
		if (result instanceof Song[]) {
			Song[] songs = (Song[]) result;
			for (int i = 0; i < songs.length; i++) {
				found.addElement(songs[i]);
			}
			onStateChanged(found.size() > 0 ? 1 : 2);
		} else {
			onStateChanged(result instanceof ErrorResponse ? ((ErrorResponse) result).getCode() : 5);
		}
	}

	/**
	 * Ends the session: 1 songs found, 2 no match, any other code a failure (5: the network or the framing).
	 */
	final void onStateChanged(int state) {
		cancel();
		if (state == 1) {
			observer.onSongsFound(found);
		} else if (state == 2) {
			observer.onDone();
		} else {
			observer.onRequestResult(state);
		}
	}

	static void handlePacket(FingerprintSession session, byte[] packet) {
		session.handle(packet);
	}

	static boolean isClosed(FingerprintSession session) {
		return session.closed;
	}

	static FingerprintSession getObserver(FingerprintSession session) {
		return session;
	}
}
