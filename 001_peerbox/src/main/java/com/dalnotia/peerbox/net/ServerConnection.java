/*
 * Keeps one shared instance that holds a socket, its input and output streams and a timeout task,
 * exposed through package-level static accessors that TimeoutTask uses to close them. A separate
 * static method POSTs a download packet for a hash and size to the current OTA server over HTTP
 * and logs the outcome instead of returning it.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.protocol.PacketBuilder;
import com.dalnotia.peerbox.util.DebugLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class ServerConnection {
    
	private static ServerConnection instance; 
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    private TimeoutTask timeoutTask;

    private ServerConnection() {
        this.socket = null;
        this.input = null;
        this.output = null;
        
        final Vector v = new Vector();
        timeoutTask = null;
        instance = this;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static ServerConnection getInstance() {
        if (instance == null) {
            instance = new ServerConnection();
        }
        return instance;
    }

	

	/**
	 * Failures are caught and logged, so callers get no sign of success or failure. A non-200
	 * response is turned into an IOException so that it is logged the same way.
	 */
	public static void sendInitialRequest(final String hash, final long size){
        HttpConnection http = null;
        DataOutputStream out = null;
        final String requestStr, connStr;
        try {
            requestStr = PacketBuilder.buildDownloadPacket(hash, size);
            
            connStr = "http://" + SettingsManager.getInstance().getProtocolClient().currentOtaServer().getHost() + ":" + SettingsManager.getInstance().getProtocolClient().currentOtaServer().getPort();
            DebugLog.log("Going to perform initial request for hash: " + hash + " ip:port - " + connStr);            
            http = (HttpConnection) Connector.open(connStr);
            http.setRequestMethod("POST");
            // The length counts UTF-8 bytes, not characters, matching what is written next; the
            // two differ once the packet holds multi-byte characters.
            http.setRequestProperty("Content-Length", "" + requestStr.getBytes("UTF-8").length);
            out = http.openDataOutputStream();
            out.write(requestStr.getBytes("UTF-8"));
            int code = http.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("Wrong responce code: " + code);
            }
            DebugLog.log("Server responce code in init request: " + code);
        } catch (final IOException e) {
            DebugLog.log("Error in initial file request: " + e.toString());
        } finally {
            // The stream and the connection close in separate try blocks, so a failure closing one
            // still lets the other close.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
                DebugLog.log("Can't close stream: " + e.toString());
            }
            try {
                if (http != null) {
                    http.close();
                }	
            } catch (final IOException e) {
                DebugLog.log("Can't close connection: " + e.toString());
            }
        }
    }

    /**
     * Static accessors taking an instance let other classes in the package reach these private
     * fields.
     */
    static SocketConnection socketOf(final ServerConnection connection) {
        return connection.socket;
    }

    static OutputStream outputOf(final ServerConnection connection) {
        return connection.output;
    }

    static TimeoutTask timeoutTaskOf(final ServerConnection connection) {
        return connection.timeoutTask;
    }

    static InputStream inputOf(final ServerConnection connection) {
        return connection.input;
    }
}
