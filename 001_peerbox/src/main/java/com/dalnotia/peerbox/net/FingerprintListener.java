/*
 * Reads framed packets from an input stream on its own thread and hands each complete packet to
 * FingerprintSession.handlePacket. It polls with available(), sleeping 100 ms when nothing is
 * ready, and appends each chunk it reads to one growing packet buffer. Once more than 5 bytes have
 * arrived, the declared length is read from the header; when the buffer reaches exactly that
 * length the packet is dispatched and all parse state is reset. Setting stopRequested from another
 * thread makes the next loop pass close the stream and return, and I/O errors report state 5 to
 * the session's observer.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class FingerprintListener extends Thread {
	InputStream input = null;

	public boolean stopRequested = false;

	private final FingerprintSession owner;

	public FingerprintListener(FingerprintSession connListener, InputStream in) {
		owner=connListener;
		input = in;
	}

	public final void run() {
		int rem = 0;
		// Start with a 256-byte buffer; it grows below when available() reports more, so one read
		// takes everything that is ready.
		byte buffer[] = new byte[256];
		int packetLength = -1;
		ByteArrayOutputStream fullPacket = new ByteArrayOutputStream();
		boolean packetHeaderReady = false;
		boolean packetTypeReady = false;
		boolean packetLengthReady = false;
		try {
			while (true) {
				rem = input.available();
				if(rem < 1)
				{
					try{
						Thread.sleep(100);
					}catch(InterruptedException e)
					{
						// polling continues after an interrupted sleep
					}
					// When no data is waiting, the stop flag is the only way out of the poll;
					// otherwise the loop sleeps and polls again.
					if(!stopRequested)
						continue;
				}
				if(stopRequested)
				{
					if (input != null)
						input.close();
					DebugLog.log("Listener was interrupted and closed");
					return;
				}
				DebugLog.log("Received " + rem + "  bytes");
				if (buffer.length < rem)
					buffer = new byte[rem];
				rem = input.read(buffer, 0, rem);
				String str= new String(buffer,0,rem);
				DebugLog.log("Got string : "+str);
				DebugLog.log("Got bytes : " + ByteUtil.toHexString(str.getBytes()));
				fullPacket.write(buffer, 0,rem);
				// The first byte of every accumulated packet must equal this fixed marker, or the
				// listener aborts through the IOException handler.
				if (fullPacket.toByteArray()[0] != -86) {
					DebugLog.log("Packet not in Peerbox format ! Networking problem.");
					throw new IOException("Unknown format");
				}
				if (fullPacket.toByteArray()[0] == -86 && !packetTypeReady) {
					packetTypeReady = true;
					DebugLog.log("Packet is in PeerBox format");
				}
				// The header counts as complete once more than 5 bytes have arrived. Only then is
				// the little-endian int at byte 2 read as the total packet length, including the header.
				if (fullPacket.size() > 5 && !packetHeaderReady) {
					packetHeaderReady = true;
					DebugLog.log("Header is ready");
				}
				if (packetHeaderReady && !packetLengthReady) {
					packetLength = CryptoUtil.bytesToIntLE(fullPacket.toByteArray(), 2);
					packetLengthReady = true;
					DebugLog.log("Packet length is : " + packetLength);
				}
				DebugLog.log("Total bytes received ( current packet ) : "
						+ fullPacket.size());
				// More bytes than the declared length, including a following packet's bytes read
				// in the same chunk, end the listener with an IOException.
				if (packetLengthReady && fullPacket.size() > packetLength) {
					DebugLog.log("Packet length does not match received data ! Networking problem.");
					throw new IOException("Invalid packet length");
				}
				// For example, a header declaring 300 bytes, followed by reads of 256 and then 44
				// bytes, gives a size of exactly 300, so the packet is dispatched and the flags
				// are cleared for the next one.
				if (fullPacket.size() == packetLength && packetLengthReady) {
					FingerprintSession.handlePacket(owner, fullPacket.toByteArray());
					fullPacket.reset();
					packetHeaderReady = false;
					packetTypeReady = false;
					packetLengthReady = false;
					packetLength = -1;
				}
			}
		} catch (IOException ex) {
			DebugLog
					.log("Fingerprinting listener exception : "+ex.toString());
			if(!FingerprintSession.isClosed(owner))
			{
				// State code 5 is sent only while the session is still open, so an ordinary close
				// produces no report.
				FingerprintSession.getObserver(owner).onStateChanged(5);
			}
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					DebugLog
							.log("Cant close http incoming socket : "+e.toString());
				}
		} catch (Exception e) {
			DebugLog.log("Fingerprinting listener exception :"+e.toString());
		}
	}
}
