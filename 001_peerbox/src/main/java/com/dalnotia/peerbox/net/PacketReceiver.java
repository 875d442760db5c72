/*
 * Runs as a thread that polls the server input stream, reads each length-prefixed frame, splits it
 * into packets on 0xe3 (plain) and 0xd4 (zlib-compressed) markers, inflates compressed ones into
 * plain form and queues them in a static Vector. parsePackets then drains that queue in order,
 * dispatching on opcode to update the DonkeyServer (client id, messages, user and file counts) or
 * to fill SearchManager's result list. Each complete frame cancels the connection's own timeout
 * and restarts a six-minute IdleTimeoutTask, which reads the timeoutTask field back. Read failures
 * end the thread through connection.onConnectionLost().
 */
package com.dalnotia.peerbox.net;

import com.jcraft.jzlib.ZInputStream;
import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.protocol.Tag;
import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.SearchManager;
import com.dalnotia.peerbox.visual.ProgressForm2;
import com.dalnotia.peerbox.visual.SearchForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.Vector;

/*
 * Receives packets from the server...
 * observe and distribute Packet received
 */
public final class PacketReceiver extends Thread {

	/**
	 * Static, so every receiver shares one stream; each constructor overwrites it and closeInput
	 * closes whichever stream was set last.
	 */
	private static InputStream input = null;

	/**
	 * Static queue of decoded packets, filled by run while a frame is split and drained from the
	 * head by parsePackets.
	 */
	private static Vector packetQueue = new Vector(0, 1);

	DonkeyServer connection;

	/**
	 * Task currently scheduled on timeoutTimer; IdleTimeoutTask reads this field and cancels it
	 * when it fires, and run replaces both fields together.
	 */
	IdleTimeoutTask timeoutTask = null;

	/**
	 * A cancelled java.util.Timer cannot schedule again, so run builds a new Timer each time it
	 * restarts the idle timeout.
	 */
	private Timer timeoutTimer = null;

	public PacketReceiver(InputStream input, DonkeyServer connection) {
		DebugLog.log("New receiver was created");
		this.input = input;
		this.connection = connection;
	}

	public final void closeInput() {
		try {
			input.close();
		} catch (Exception e) {
		}
	}

	public final void run() {

		// Holds the five-byte frame header: a marker byte, then a four-byte length read from
		// offset 1.
		byte[] current_packet_length = new byte[5];
		int readBytesTotal;
		int lenPacket;
		byte[] current_packet;
		DebugLog.log(" #202");

		try {
			DebugLog.log("DonkeyServer.getServerStatus()="
					+ connection.getStatus());

			// Keeps reading only while the connection status is 1, -3 or 0; any other status ends
			// the loop and the timer cleanup below runs.
			while (connection.getStatus() == 1
					|| connection.getStatus() == -3
					|| (connection.getStatus() == 0)) {
				try {
					long lenR = 0;
					lenPacket = 0;
					int pending;
					try {
						// available() is polled so the thread never blocks in read; an exception
						// here means the socket is gone and the thread ends.
						pending = input.available();
					} catch (Exception ex) {
						ex.printStackTrace();
						DebugLog.log("Can't receive packet from Server. Socket was lost connection. Try connect to eDonkey Server again");
						connection.onConnectionLost();
						return;
					}
					if (pending > 0) {
						// header: protocol marker and 4 bytes of packet length
						if (pending > current_packet_length.length) {
							try {
								input.read(current_packet_length);
							} catch (Exception ex) {
								ex.printStackTrace();
								DebugLog.log("Can't receive packet from Server. Socket was lost connection. Try connect to eDonkey Server again");
								connection.onConnectionLost();
								return;
							}

							lenR = CryptoUtil.readLongAt(
									current_packet_length, 1);

							// Rejects a negative length, or one so large that adding the five
							// header bytes to size the buffer would overflow an int.
							if (lenR < 0
									|| lenR > Integer.MAX_VALUE - current_packet_length.length) {
								DebugLog.log("Received packet has invalid length: " + lenR);
								connection.onConnectionLost();
								return;
							}

							lenPacket = new Long(lenR).intValue();
							DebugLog.log("Received packet has lenPacket= "
									+ lenPacket);
						}

						// The buffer holds header plus payload, with the header copied in first so
						// the marker scan below starts at offset 0. Example: a length of 100 gives
						// a 105-byte buffer, and reading starts at index 5.
						current_packet = new byte[lenPacket
								+ current_packet_length.length];

						System.arraycopy(current_packet_length, 0,
								current_packet, 0,
								current_packet_length.length);

						try {
							try {
								readBytesTotal = current_packet_length.length;
								while (readBytesTotal < current_packet.length) {

									// Reads only what is already available, sleeping 300 ms
									// whenever nothing is, until the buffer is full.
									int available = input.available();
									if (available == 0) {
										Thread.sleep(300);
										continue;
									} else {
										DebugLog.log("Readed: " + available + "bytes");
										// Clamps the read so bytes of the next frame stay in the
										// stream; e.g. with 5 bytes still needed and 40 available,
										// only 5 are read.
										if (readBytesTotal + available > current_packet.length) {
											available = current_packet.length - readBytesTotal;
										}
										input.read(current_packet,
												readBytesTotal, available);
										readBytesTotal += available;
									}
								}
								// If we here - packet is readed. And we will
								// parse and dispatch it.

							} catch (IOException e) {
								DebugLog.log("Error in DonkeyListener :"
										+ e.toString());

								DebugLog.log("Can't receive packet from Server. Socket was closed. Try connect to eDonkey Server again");
								// Stops the idle timer so it cannot send on the lost connection.
								if (timeoutTimer != null) {
									timeoutTimer.cancel();
									timeoutTimer = null;
									timeoutTask = null;
								}
								connection.onConnectionLost();
								return;

							}

							// A complete frame has arrived, so the connection's own timeout is
							// cancelled if it has a timer.
							if (connection.getTimeout().getTimer() != null) {
							connection.getTimeout().cancel();
							}

							// cancel older and create new timer
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer = null;
								timeoutTask = null;
								timeoutTask = new IdleTimeoutTask(this);
								timeoutTimer = new Timer();
							} else {
								timeoutTimer = new Timer();
								timeoutTask = new IdleTimeoutTask(this);
							}
							// set 6 min timeout for this run.
							timeoutTimer.schedule(timeoutTask, 360000);
							DebugLog.log("receivedPacket.length="
									+ current_packet.length);
							int myposition = 0;
							// Each packet is a marker, four length bytes and len bytes beginning
							// with the opcode, so the cursor moves by len + 5. Example: len 10 at
							// offset 0 copies 15 bytes and continues at offset 15.
							while (myposition < current_packet.length) {
								if ((current_packet[myposition] == (byte) 0xe3)
										|| (current_packet[myposition] == (byte) 0xd4)) {

									byte[] packetLen = new byte[4];
									System.arraycopy(current_packet, myposition + 1,
											packetLen, 0, packetLen.length);
									lenR = CryptoUtil.bytesToLong(packetLen);
									DebugLog.log("lenR=" + lenR);
									int len = (int) lenR;
									if (current_packet[myposition] == (byte) 0xd4) {
										DebugLog.log("--------PACKET ZIPPED---------");
										// Compressed data begins after the opcode at offset +6 and
										// is len - 1 bytes long, because len counts the opcode
										// byte.
										ByteArrayInputStream bais = new ByteArrayInputStream(
												current_packet, myposition + 6,
												len - 1);
										int buffsize = 512;
										byte[] buffer = new byte[buffsize];

										try {
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											// jzlib's ZInputStream inflates the data, collected
											// 512 bytes at a time until read returns no more.
											ZInputStream gzip = new ZInputStream(bais);

											int readCount;
											while ((readCount = gzip.read(buffer, 0, buffsize)) > 0) {
												baos.write(buffer, 0, readCount);
											}

											byte[] gunzipped = baos.toByteArray();
											DebugLog.log("gunzipped.length = "
													+ gunzipped.length);

											// Rebuilds the packet in plain 0xe3 form: inflated
											// length in bytes 1 to 4, the original opcode at byte
											// 5 and the data from byte 6, so parsePackets never
											// handles compression.
											packetLen = new byte[6 + gunzipped.length];
											packetLen[0] = (byte) 0xe3;
											System.arraycopy(ByteUtil
													.intToBytes(gunzipped.length), 0,
													packetLen, 1, 4);
											packetLen[5] = current_packet[myposition + 5];

											System.arraycopy(gunzipped, 0, packetLen,
													6, gunzipped.length);
										} catch (Exception e) {
											DebugLog.log(e.toString());
											// A compressed packet that fails to inflate is skipped
											// whole, and scanning resumes right after it.
											myposition += len + 1 + 4;
											continue;
										}
									} else {
										// plain packet: copy header and payload
										packetLen = new byte[len + 1 + 4];
										System.arraycopy(current_packet, myposition,
												packetLen, 0, packetLen.length);
									}
									DebugLog.log("packetLen.length="
											+ packetLen.length);
									packetQueue.addElement(new Packet(packetLen));
									myposition += len + 1 + 4;
								} else {
									// else we skipping symbol.
									myposition++;
								}
							}

							// One frame may hold several packets; all of them are queued before
							// any is parsed.
							parsePackets();

						} catch (Exception e) {
							// Split or parse errors are only logged; the loop goes on to the next
							// frame.
							DebugLog.log("Can't read Packet from Stream: " + e);
							e.printStackTrace();

						}
					}

					try {
						// wait before checking for the next packet
						Thread.sleep(600);
					} catch (InterruptedException e) {
						DebugLog.log("Receiver was interrupted...");
						e.printStackTrace();
					}
				} catch (OutOfMemoryError e3) {
					e3.printStackTrace();
					DebugLog.log("OutOfMemoryError when try receive packets from server: " + e3.toString());

					// On OutOfMemoryError the search state is reset and a collection is requested,
					// then polling continues.
					SearchManager.resetSearchState();

					DebugLog.log("before System.gc()");
					DebugLog.dumpMemoryState();
					System.gc();
					DebugLog.log("\nafter System.gc()");
					DebugLog.dumpMemoryState();
				}
			}

			// Status has left 1, -3 and 0, so the idle timer is stopped and cannot fire
			// afterwards.
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
				timeoutTask = null;
			}
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}


		} catch (Exception e2) {
			DebugLog.log("ERROR: DonkeyReceiver.run(): " + e2);
			e2.printStackTrace();
		}
		DebugLog.log("Server receiver closed");
	}

	/**
	 * Stops and drops the idle timer; the next complete frame in run creates a new one.
	 */
	public final void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
			timeoutTask = null;

		}
	}

	/**
	 * Parse packets from packet queue in case of different packets
	 */
	private synchronized void parsePackets() {
		try {

			Tag tag;
			DebugLog.log(" #356");
			// With status -3 or 0 the queue is not checked: Vector.firstElement throws
			// NoSuchElementException once it is empty, and the catch below ends parsing quietly.
			// With status 1 the loop stops when the queue is empty.
			while ((connection.getStatus() == -3)
					|| (connection.getStatus() == 0)
					|| (connection.getStatus() == 1 && packetQueue
							.elements().hasMoreElements())) {
				Packet packet = (Packet) packetQueue.firstElement();
				DebugLog.log("Try parse received Packet.....");

				// After any case, including an early break, the head packet is removed below the
				// switch.
				switch (packet.getOpcode()) {

				// id change
				case 64: {
					DebugLog.log("ID Chande Message, CommandID="
							+ CryptoUtil.toHex((byte) 64));
					// The first four payload bytes are the new client id; a hello is then flagged
					// as requested.
					this.connection.setClientId((int) packet
							.readUnsignedInt());
					DebugLog.log("new ClientID= " + this.connection.getClientId());
					DebugLog.log("Set helloRequest to true from OP_IDCHANGE");
					this.connection.setHelloRequested(true);
					break;
				}

				// server message
				case 56: {

					// Processing:
					// 2 bytes length of message, then the message text itself

					DebugLog.log("Server Message, CommandID="
							+ CryptoUtil.toHex((byte) 56));

					DebugLog.log("<295>");

					long lenMsg = packet.readUnsignedShort();

					DebugLog.log("Length of message is : " + lenMsg
							+ " and current pos is " + packet.position);
					String message = packet
							.readString((int) lenMsg);
					DebugLog.log("<297>");

					this.connection.appendServerMessage(message);
					DebugLog.log("<300>");

					// check for blacklisted message
					if (message.indexOf("blacklisted") != -1) {
						this.connection.disconnect();
					} else {

						DebugLog.log("Message:" + message);
						if (this.connection.isConnected()) {
						}
					}
					break;
				}
				// server status
				case 52: {

					DebugLog.log("Server Status, CommandID="
							+ CryptoUtil.toHex((byte) 52));
					// Two unsigned ints follow: the user count first, then the file count.
					this.connection.setUsers((int) packet.readUnsignedInt());
					DebugLog.log("Users in server = " + this.connection.getUsers());
					this.connection.setFiles((int) packet.readUnsignedInt());
					DebugLog.log("Shared Files in server = "
							+ this.connection.getFiles());

					break;
				}

				// search results
				case 51: {
					// A cancelled search discards this result packet and only resets the search
					// state.
					if (SearchForm.getInstance().isCancelled()) {
						DebugLog
								.log("Parsing of search result cancelled due to RequestForm cancel");
						SearchManager.resetSearchState();
						// stop results processing.
						break;
					}

					ProgressForm2 prForm = MobilBoom.getInstance()
							.getProgressForm();
					prForm.resetProgress();
					MobilBoom.getInstance().setProgressForm(prForm);

					DebugLog.log("Results of Search, CommandID="
							+ CryptoUtil.toHex((byte) 51));

					// The result count sets the progress maximum, and the shared results Vector is
					// emptied, so each result packet replaces the previous list.
					long files = packet.readUnsignedInt();
					ProgressForm2.setMaxValue((int) files);

					Vector v = SearchManager.getSearchResults();
					v.removeAllElements();

					if (files == 0) {
						DebugLog.log("No files were found");
					} else {
						DebugLog.log("------ " + files
								+ " files were found --------\n");
						for (int j = 0; j < files; j++) {
							prForm.setProgress(j);

							FileRecord em = new FileRecord();

							// Each entry holds a hash, four client-id bytes and a two-byte port
							// (read and discarded), then a tag count.
							em.setHash(ByteUtil.bytesToString(packet
									.readHash()));

							// clientID
							packet.readBytes(4);

							// clientPort
							packet.readUnsignedShort();
							// No Definable Tags
							long tags = packet.readUnsignedInt();
							// A count above 9 is treated as misaligned: the buffer is searched
							// from the current position for three zero bytes, and the count is
							// reread starting one byte before them. Only the first match is used;
							// if there is none, the count stays as read.
							if (tags > 9) {
								DebugLog.log("Number of tags is illegal ! ("
										+ tags + "), Position "
										+ packet.position);
								byte[] position = packet.getBuffer();
								for (int i = packet.position; i < position.length - 3; i++) {
									if (position[i] == 0
											&& position[i + 1] == 0
											&& position[i + 2] == 0) {
										packet.position = i - 1;
										DebugLog
												.log("Number of tags is found ! Position "
														+ packet.position);
										tags = packet.readUnsignedInt();
										DebugLog.log("New tags number is "
												+ tags);
										break;
									}
								}

							}
							if (tags > 6) {
								DebugLog.log("Number of meta tags : " + tags);
							}
							// String tags with id 0x01 give the file name. Integer tags give the
							// length (0xD3), the bitrate (0xD4, stored negated), availability
							// (0x15) and size (0x02); the other listed ids are only logged.
							for (int i = 0; i < tags; i++) {
								tag = Tag.readTag(packet);

								switch (tag.type) {
								case (byte) 0xA0:// string
								case (byte) 0x94:// string
								case (byte) 0x82:// string
								case (byte) 0x02:// string

									if (tag.specialTag == 0x01) {
										em.setFileName(tag.stringValue);
									}
									break;
								case (byte) 0x83:// int
								case (byte) 0x89:// int
								case 0x03:// int
								case 0x08:// int
								case 0x09:// int

									switch (tag.specialTag) {

									case (byte) 0xD3: {// length

										em.setLength((int) tag.intValue);
									}
										break;
									case (byte) 0xD4: {// bitrate

										em.setBitrate(-1
												* (int) tag.intValue);
									}
										break;

									case 0x15: {// availability
										em.setAvailability((int) tag.intValue);
									}
										break;
									// Used by KAD, but not by this client
									case 0x13:
									case 0x14:
									case 0x16:
									case 0x05:
									case 0x0a:
									case 0x08:
									case 0x09: {

										DebugLog.log("here int is: "
												+ tag.intValue);
									}
										break;

									case 0x02: {

										em.setSize(tag.intValue);
									}
										break;
									}

									// Tags are matched by name as well, so a bitrate or length tag
									// sent with a name instead of an id is still applied.
									if (tag.name.equals("bitrate")) {
										em.setBitrate(-1 * (int) tag.intValue);
									} else

									if (tag.name.equals("length")) {
										em.setLength((int) tag.intValue);
									}

									break;
								}
							}

							// At most 500 records are kept; later entries are still read, which
							// keeps the packet position aligned with the following entries.
							if (v.size() < 500) {
							insertSorted(v, em);
							}
						}
						System.gc();
					}
					// Reads one byte that follows the result entries.
					packet.readByte();
					int searchSourceID = 0;
					DebugLog.log("<6>");

					// Add results

					SearchManager.setResultCount((int) files
							+ SearchManager.getResultCount());

					// After this packet's count is added to the running total, the search state is
					// reset and ServerConnector is told the search has finished.
					SearchManager.resetSearchState();
					DebugLog.log("<7>");


						ServerConnector.getInstance()
								.onSearchFinished();

					break;
				}

				case 66: { // found sources

					DebugLog
							.log("Sources Founded Message, CommandID="
									+ CryptoUtil.toHex((byte) 66));
					// Reads the searched hash and a source-count byte, then clears the search
					// history and sets search type 2; no source entries are read.
					byte searchedHash[] = packet.readHash();
					DebugLog.log("Hash: "
							+ ByteUtil.toHexString(searchedHash));
					/* int sourcesCount = */packet.readByte();
					SearchManager.getHistory().removeAllElements();
					SearchManager.setSearchType(2);
					break;
				}
				default: {
					// Unknown opcodes are logged as hex and then removed like any other packet.
					DebugLog.log("Undefined Packet received: "
							+ ByteUtil.toHexString(packet.finish()));
				}
				}

				// remove packet from queue after it is parsed.
				packetQueue.removeElement(packetQueue.firstElement());
			}

		} catch (NoSuchElementException ex) {
			// end of packet que is normal situation

		} catch (Exception e) {
			DebugLog
					.log("ERROR: private synchronized void DonkeyReceiver.receiveDonkeyPackets(): "
							+ e);
			e.printStackTrace();
			// Drops the packet that threw, so the next call does not hit it again at the head of
			// the queue.
			if (!packetQueue.isEmpty()) {
				packetQueue.removeElementAt(0);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			DebugLog.log("OutOfMemoryError in DonkeyReceiver.receiveDonkeyPackets(): "
					+ e.toString());
			DebugLog.dumpMemoryState();
			SearchManager.resetSearchState();
		}

	}

	/**
	 * Keeps v ordered by getMaxSize, largest first. The scan stops at the first record smaller
	 * than the new one and inserts there, so equal values keep arrival order. Example: sizes
	 * 9,5,5,2 and a new 5 give x = 3 and 9,5,5,5,2.
	 */
	private static void insertSorted(Vector v, FileRecord modify) {
		int value = modify.getMaxSize();
		int x = 0;
		for (x = 0; x < v.size()
				&& ((FileRecord) v.elementAt(x)).getMaxSize() >= value; x++) {
		}

		if (x == v.size()) {
			v.addElement(modify);
		} else {
			v.insertElementAt(modify, x);
		}
	}

}
