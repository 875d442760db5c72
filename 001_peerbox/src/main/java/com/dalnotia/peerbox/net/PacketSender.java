/*
 * Runs as a thread that writes queued packets to the server output stream one at a time, oldest
 * first, and polls every 300 ms while the queue is empty. Other code adds packets through enqueue.
 * A write failure reports the lost connection to DonkeyServer and ends the thread.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.DebugLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class PacketSender extends Thread {
	private DonkeyServer connection;

	/**
	 * Set after the first successful send; the connection's timeout is scheduled only that one
	 * time.
	 */
	private ServerTimeout idleTimer;

	private Vector queue = null;

	private OutputStream output = null;

	public PacketSender(OutputStream output, DonkeyServer connection) {
		DebugLog.log("New sender was created");
		queue = new Vector(0, 1);
		this.connection = connection;
		this.output = output;
	}

	final synchronized void enqueue(Packet packet) {
		byte[] byteString = packet.finish();
		DebugLog.log("Put packet to try send. Packet: "
				+ ByteUtil.toHexString(byteString));
		queue.addElement(packet);

	}

	public final void run() {

		DebugLog.log("in Sender.run() Server_Status=" + connection.getStatus());
		// / this is worker thread.
		while (connection.getStatus() == 1
				|| connection.getStatus() == -3
				|| (connection.getStatus() == 0)) {

			// wait for the queue to get elements inside
			Enumeration queueElements = queue.elements();

			if (queueElements.hasMoreElements()) {
				Packet currentPacket = (Packet) queue.firstElement();
				byte[] outPacket = currentPacket.finish();
				try {
					output.write(outPacket);
					output.flush();
				} catch (IOException e) {
					DebugLog.log("Error during packet send : " + e.toString());
					connection.onConnectionLost();
					return;
				}
				try {
					if (idleTimer == null) {
						idleTimer = connection.getTimeout();
						idleTimer.schedule();
					}
					DebugLog.log("Packet Sended to Server: "
							+ ByteUtil.toHexString(outPacket));
					// A packet leaves the queue only after it has been written and flushed.
					queue.removeElement(queue.firstElement());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// while there is no packet to send, wait
					Thread.sleep(300);
				} catch (InterruptedException e) {
					DebugLog.log("Sender was interrupted. ");
					e.printStackTrace();
				}
			}
		}
		DebugLog.log("Sender finished its work");
	}

	public final void close() {
		synchronized (this) {
			// Takes the same lock as enqueue, so no packet is added while the queue is being
			// cleared.
			queue.removeAllElements();
		}
		try {
			output.close();
		} catch (Exception e2) {
		}
		output = null;
		System.gc();

	}
}
