/*
 * On firing, logs a timeout, cancels the connection's timeout task and closes its output, input
 * and socket through ServerConnection's package accessors.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.DebugLog;

import java.io.IOException;
import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
    private ServerConnection connection;

    public final void run() {
        ServerConnection.timeoutTaskOf(connection).cancel();
        DebugLog.log("Timeout while waiting to answer from the server");
        try {
        	ServerConnection.outputOf(connection).close();
        	ServerConnection.inputOf(connection).close();
            ServerConnection.socketOf(connection).close();
        } catch (final IOException ie) {
        }
    }
}
