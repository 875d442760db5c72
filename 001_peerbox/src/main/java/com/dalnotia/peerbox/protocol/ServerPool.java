package com.dalnotia.peerbox.protocol;

import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.PeerInfo;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Servers pool
 */
public final class ServerPool {
    /**
     * Single instance
     */
    private static ServerPool instance = new ServerPool();

    /**
     * Collection of PeerInfo servers
     */
    private Vector servers;

    /**
     * Index of current OTA server
     */
    private int otaIndex = 0;

    /**
     * Index of current proxy
     */
    private int proxyIndex = 0;

    /**
     * Just instance getter
     * 
     * @return ServerPool instance
     */
    public static ServerPool getInstance() {
        return instance;
    }

    /**
     * Sets servers vector, initializes ota and proxy indexes randomly
     * 
     * @param servers
     *            Vector of PeerInfo objects representing proxies
     */
    public final void setServers(final Vector servers) {
        // Keeps the caller's Vector itself. It must be non-empty, since its size is the modulo
        // divisor below, and every other method fails until this has run.
        this.servers = servers;
        // Setting random servers
        final Random rand = new Random(Calendar.getInstance(TimeZone
                .getDefault()).getTime().getTime());

        // Negative draws are negated before the modulo.
        int ind = rand.nextInt();

        if (ind < 0) {
            ind = ind > 0 ? ind : -ind;
        }

        otaIndex = ind % servers.size();

        ind = rand.nextInt();

        if (ind < 0) {
            ind = ind > 0 ? ind : -ind;
        }

        // Drawn independently, so the OTA server and the proxy may be the same entry.
        proxyIndex = ind % servers.size();

    }

    /**
     * Selects next OTA server
     */
    public final void nextOtaServer() {
        // Wraps around: with 3 servers, index 2 moves to 0.
        otaIndex = ((otaIndex + 1) % servers.size());
        DebugLog.log("Switching to next OTA server : "
                + servers.elementAt(otaIndex).toString());
    }

    /**
     * Selects next proxy
     */
    public final void nextProxy() {
        proxyIndex = (proxyIndex + 1) % servers.size();
        DebugLog.log("Switching to next proxy : "
                + servers.elementAt(proxyIndex).toString());
    }

    /**
     * Getter for OTA server
     * 
     * @return Current OTA server
     */
    public final PeerInfo currentOtaServer() {
        return (PeerInfo) servers.elementAt(otaIndex);
    }

    /**
     * Getter for proxy
     * 
     * @return Current proxy
     */
    public final PeerInfo currentProxy() {
        return (PeerInfo) servers.elementAt(proxyIndex);
    }

    /**
     * Extracts PeerInfo object from ServerPool by ID
     * 
     * @param aProxyID
     *            Proxy ID
     * @return PeerInfo object with given ID, or the current proxy if none matches
     */
    public final PeerInfo findProxyById(final int aProxyID) {
        // The first matching ID wins.
        for (int i = 0; i < servers.size(); i++) {
            if (((PeerInfo) servers.elementAt(i)).getId() == aProxyID) {
                return (PeerInfo) servers.elementAt(i);
            }
        }

        DebugLog.log("Error proxy ID detected! " + "Proxy with ID: "
                + aProxyID + " not found !");
        // An unknown ID falls back to the current proxy, never null.
        return currentProxy();
    }
}
