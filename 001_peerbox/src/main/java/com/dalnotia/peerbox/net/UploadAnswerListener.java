/*
 * A background thread that reads the server's reply to an upload from the HTTP input stream and
 * hands one packet to its VideoUploader through deliverFrom. It polls available() every 100 ms
 * until bytes arrive or stopped is set. It collects the chunks and checks the first byte. Once
 * more than 5 bytes are in, it reads a little-endian length at offset 2. It delivers when the
 * buffered size equals that length, then closes the stream. On an exception it closes the stream
 * and reports null unless a packet was already delivered.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class UploadAnswerListener extends Thread {

	

		 private final VideoUploader owner;

		InputStream input = null;
		/**
		 * Checked only while waiting for data. Setting it ends the thread without any delivery.
		 */
		public boolean stopped = false;

		public UploadAnswerListener(VideoUploader owner, InputStream input) {
			this.owner = owner;

			this.input = input;
		}

		public final void run() {

			int parsedBytes=0;
			int bytesInPacket = -1;
			
			
			byte[] dataBuffer = new byte[256];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isFormatParsed = false;
			boolean isHeaderReady = false;
			boolean isLengthParsed = false;


			try {

				while (true) {
					DebugLog.log("Starting answer listener...");
					int availableBytes = 0;



					while ((availableBytes = input.available()) < 1) {

						DebugLog.log("Waiting for upload answer");

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}

						if (stopped) {
							break;
						}
					}

					if (stopped) {

						break;
					}

					DebugLog.log("Received " +availableBytes + "  bytes");

					if (dataBuffer.length < availableBytes) {
						dataBuffer = new byte[availableBytes];
					}

					parsedBytes = input.read(dataBuffer, 0, availableBytes);

					String str = new String(dataBuffer, 0, parsedBytes);
					DebugLog.log("Got string : "+str);

					DebugLog.log("Got bytes : "+ByteUtil.toHexString(str.getBytes()));

					baos.write(dataBuffer, 0, parsedBytes);


					// Every chunk re-checks the first buffered byte against -86. A mismatch throws
					// and leads to a null delivery.
					if (baos.toByteArray()[0]!=-86) {
						DebugLog.log("Packet not in Peerbox format ! Networking problem.");
						throw new IOException("Unknown format");
					}

					if (baos.toByteArray()[0]==-86 && !isFormatParsed) {
						isFormatParsed = true;
						DebugLog.log("Packet is in PeerBox format");
					}

					if (baos.size() > 5 && !isHeaderReady) {
						isHeaderReady = true;
						DebugLog.log("Header is ready");
					}


					if (isHeaderReady && !isLengthParsed)   {

						byte[] bbo = baos.toByteArray();

						// The length is compared with the whole buffer, header included. For
						// example, a length of 40 delivers once 40 bytes are buffered.
						bytesInPacket = CryptoUtil.bytesToIntLE(bbo, 2);
						isLengthParsed = true;
						DebugLog.log("Packet length is : "+bytesInPacket);

					}                         

					DebugLog.log("Total bytes received ( current packet ) : "+baos.size());

					if (baos.size() == bytesInPacket && isLengthParsed) {

						byte[] packet = baos.toByteArray();

						VideoUploader.deliverFrom(owner,packet);


						// Emptying the buffer after delivery makes the exception handlers skip a
						// second, null delivery.
						baos.reset();
						packet = null;
						break;
					}

				}

				if (input!=null) {

					input.close();
					input = null;
				}


				DebugLog.log("Listener was interrupted and closed");


			} catch (IOException e) {

				DebugLog
						.log("Upload listener exception : "
								+ e.toString());

				try {
					if (input!=null) {
						input.close();
						input = null;
					}

				} catch (IOException e2) {
					DebugLog
							.log("Cant close http incoming socket : "
									+ e2.toString());
				}
				// a reply that was not delivered yet is reported as failed
				if (!isLengthParsed || baos.size() > 0) {
					VideoUploader.deliverFrom(owner, null);
				}

			} catch (Exception e) {
				DebugLog
						.log("Upload listener exception :"
								+ e.toString());
				if (!isLengthParsed || baos.size() > 0) {
					VideoUploader.deliverFrom(owner, null);
				}
			}
		}
	}
