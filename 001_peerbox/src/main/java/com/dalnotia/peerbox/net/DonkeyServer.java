package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.SearchManager;
import com.dalnotia.peerbox.visual.SearchForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Donkey Server Connection Handler. <br>
 * Description the connections, and process its.<br>
 */
public final class DonkeyServer {
	
	/**
	 * IP address of Server
	 */
	private String address;

	/**
	 * TCP port of Server
	 */
	private String port;

	/**
	 * Name of Server
	 */
	private String name;

	/**
	 * Number of Users on the Server
	 */
	private int users;

	/**
	 * Number of Shared files on the Server
	 */
	private int files;

	/**
	 * Global status of Server.
	 */
	private int status = -1;

	/**
	 * Client Id for current connection 
	 */
	private int clientId;

	/**
	 * Text of last error during connection or read/write packets.
	 */
	private String lastError;

	/**
	 * Accumulated server messages (appended when a new message is received)
	 */
	private String serverMessages;

	private Vector connectedServers;

	/**  Instance of eDonkeySocketConnection for read/write packets. */
	private StreamConnection socket = null;

	/**  Input stream for eDonkeySocketConnection. */
	private InputStream inputStream = null;

	/**  Output stream for eDonkeySocketConnection. */
	private OutputStream outputStream = null;

	/**  Instance of Packet sender for eDonkeySocketConnection. */
	private PacketSender sender = null;

	/**  Instance of Packet receiver for eDonkeySocketConnection. */
	private PacketReceiver receiver = null;

	private ServerTimeout timeout;

	private ServerConnector listener;

	/**
	 * The anonymous connect thread hands this to the packet sender and receiver, because "this"
	 * inside it would be the Runnable.
	 */
	private DonkeyServer owner = null;

	private boolean disconnecting = false;

	private boolean helloRequested;

	private boolean startConnect;

	private boolean abortOnError;

	/**
	 * Public constructor for DonkeyServer.
	 */
	public DonkeyServer(int serverStatus) {
		status = -1;
		helloRequested = false;
		startConnect = false;
		users = -1;
		files = -1;
		serverMessages = "\nServer Messages:\n====================\n";
		clientId = 0;
		connectedServers = new Vector(0, 1);
		abortOnError = false;
		timeout = new ServerTimeout(this);
		//#debug
		DebugLog.log("..............Donkey Server created ..........");
		owner = this;
	}

	public final void setListener(ServerConnector sc) {
		listener = sc;
	}

	public final void abort() {
		abortOnError = true;
	}

	public final void setHelloRequested(boolean requested) {
		helloRequested = requested;
	}

	/**
	 * Set port for server
	 * @param aPort
	 */
	public final void setPort(String aPort) {
		port = aPort;
	}

	public final void setAddress(String aIP) {
		address = aIP;
	}

	/**
	 * Set name for server
	 * @param aName
	 */
	public final void setName(String aName) {
		name = aName;
	}

	public final void onConnectionLost() {
		// ServerTimeout and the connect thread can both report a loss. Once the flag is set, every
		// later call returns at once.
		if (disconnecting) {
			return;
		}

		disconnecting = true;
		status = -2;
		startConnect = false;
		//#debug
		DebugLog.log("!!!! CONNECTION LOST  !!!!");

		SearchForm.getInstance().showConnecting();
		// Cancelled so a pending timeout cannot fire after the teardown below.
		if (timeout != null) {
			timeout.cancel();
		}

		//#debug
		DebugLog.log("Going to reset Search Manager");
		SearchManager.clearSearch();

		//#debug
		DebugLog.log("Deleting receiver and sender ");
		if (sender != null) {
			sender.close();
		}

		sender = null;

		if (receiver != null) {
			receiver.cancelTimeout();
			receiver.closeInput();
		}

		receiver = null;
		String log;

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			//#debug
			log = "Can't close SocketConnection. " + e.toString();
			DebugLog.log(log);
		} catch (Exception e) {
			//#debug
			log = e.toString();
			DebugLog.log(log);
		}

		inputStream = null;
		outputStream = null;
		users = -1;
		files = -1;
		socket = null;

		lastError = "Connection was lost. Please, try again connect to eDonkey Server";
		helloRequested = false;
		status = -1;
		System.gc();

		// Ends by asking the connector to connect again, so each handled loss leads to a retry.
		ServerConnector.getInstance().connect();
	}

	/**
	 *  Close connection to Server and clear some fields for its. 
	 */
	public final void disconnect() {
		SearchManager.clearSearch();
		SearchForm.getInstance().showConnecting();

		if (sender != null) {
			// The keep-alive is queued and the thread sleeps two seconds to give the sender time
			// to write it before it is closed below.
			Packet packet = Packet.createKeepAlivePacket();
			sender.enqueue(packet);

			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				/* ignore, who cares */
			}
		}

		status = -4;
		startConnect = false;
		if (timeout != null) {
			timeout.cancel();
		}

		SearchManager.resetSearchState();
		//#debug
		DebugLog.log("DonkeyServer.disconnect(): " + System.currentTimeMillis()
				+ ": status = " + status);

		// With address and port cleared, connect() throws until they are set again.
		address = null;
		port = null;
		name = null;
		lastError = null;
		if (sender != null) {
			sender.close();
		}
		sender = null;
		if (receiver != null) {
			receiver.cancelTimeout();
			receiver.closeInput();
		}
		receiver = null;
		String log;

		try {
			socket.close();
		} catch (IOException e) {
			//#debug
			log = "Can't close SocketConnection. " + e.toString();
			DebugLog.log(log);
		} catch (Exception e) {

		}

		inputStream = null;
		outputStream = null;
		socket = null;
		status = -1;
		System.gc();
	}

	public final boolean isConnected() {
		//#debug
		DebugLog.log("isConnectedb " + connectedServers);
		// The list is recreated if missing, so the lookup below never meets a null list.
		if (connectedServers == null) {
			connectedServers = new Vector(0, 1);
		}

		if (connectedServers.indexOf(getAddress() + ":" + getPort()) != -1) {
			return true;
		}

		return false;
	}

	public final void addToConnectedServers() {
		try {
			//#debug
			DebugLog.log("1");

			String serverEntry = null;
			//#debug
			DebugLog.log("2");

			//#debug
			DebugLog.log("3");

			// The list holds at most one entry: the current server replaces any earlier one.
			if (!isConnected()) {
				connectedServers.removeAllElements();
				connectedServers.addElement(getAddress() + ":" + getPort());
			}
		} catch (Exception e) {
			//#debug
			DebugLog.log("!!! Warning !!!: can't put server ID to ServerConnectedList. Exception: " + e.toString());
		}
	}

	/**
	 * Create Socket connection to server, builds streams and send client hello packet.
	 * 
	 * @throws ServerConnectException
	 */
	public final void connect() throws ServerConnectException {
		//#debug
		DebugLog.log("Changing status to CONNECTING");
		// A connect already in progress (0 or -3) is left alone, so repeated calls start only one
		// thread.
		if (status == 0 || status == -3) {
			return;
		}//already trying to connect
		status = 0;
		startConnect = true;

		// Status goes back to -1 so a later call can try again once address and port are set.
		if (address == null || port == null) {
			status = -1;
			throw new ServerConnectException("Can't connected to Server. IP or PORT was not defined");
		}
		//#debug
		DebugLog.log("STATUS : " + status);

		new Thread(new Runnable() {
			public void run() {
				try {
					//#debug
					DebugLog.log("before: eDonkeySocket=" + socket);
					//#debug
					DebugLog.log("Opening socket to : " + address + ":" + port);
					//#debug
					DebugLog.log("STATUS 3 : " + status);

					socket = (StreamConnection) Connector.open("socket://"
							+ address + ":" + port);

					//#debug
					DebugLog.log("after: eDonkeySocket=" + socket);
					//#debug
					DebugLog.log("STATUS 4 : " + status);
					addToConnectedServers();
					//#debug
					DebugLog.log("STATUS 5 : " + status);
				} catch (IOException e) {
					DebugLog.log("Error during open socket " + e.toString());
					status = -1;
					socket = null;

					// Without abort(), a failed open is handled as a lost connection, which cleans
					// up and retries. With abort(), the error text is kept and the connector is
					// asked to connect directly.
					if (!abortOnError) {
						onConnectionLost();
						return;
					}

					lastError = "Can't open Socket to " + address + ":" + port
							+ " \nException: " + e.toString();
					//#debug
					DebugLog.log(lastError);

					ServerConnector.getInstance().connect();
					return;
				}

				//#debug
				DebugLog.log("STATUS : " + status);

				try {
					inputStream = socket.openInputStream();
					outputStream = socket.openOutputStream();
				} catch (Exception e) {
					status = -1;
					socket = null;
					lastError = e.toString();
					//#debug
					DebugLog.log("Can't open IN and OUT Streams. " + lastError);
					onConnectionLost();
					return;
				}

				//#debug
				DebugLog.log("STATUS : " + status);

				sender = new PacketSender(outputStream, owner);

				sender.start();
				//#debug
				DebugLog.log("Starting receiver...");
				receiver = new PacketReceiver(inputStream, owner);
				// The loop below waits for the server to answer this login.
				sender.enqueue(Packet.createLoginPacket(true));
				receiver.start();
				//#debug
				DebugLog.log("receiver started\n");

				status = -3;
				int count = 0;
				//#debug
				DebugLog.log("Variables BEFORE : SERVER_STATUS " + status
						+ " helloRequest " + helloRequested + " startConnect "
						+ startConnect);
				// disconnect() or onConnectionLost() may already have cleared startConnect while
				// the socket was being set up.
				if (!startConnect) {
					return;
				}
				// Polls every 3 s until setHelloRequested(true) is called, startConnect is cleared
				// or status changes. The count is checked after each sleep, so it gives up on the
				// 17th pass, after about 51 s.
				while ((status == 0 || status == -3)
						&& !helloRequested && startConnect) {
					status = -3;

					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					//#debug
					DebugLog.log("Waiting for ID");
					if (count++ > 15) {
						//#debug
						DebugLog.log("Can't receive Client ID or MESSAGE from eDonkeyServer. Connection was lost. Please, try again connect to eDonkey Server. ");
						onConnectionLost();
						status = -1;
						return;
					}
				}
				// Leaving the loop without a hello, or after startConnect was cleared, ends the
				// thread without marking the server connected.
				if (!helloRequested || !startConnect) {
					return;
				}
				try {
					//#debug
					DebugLog.log("Variables AFTER : SERVER_STATUS " + status
							+ " helloRequest " + helloRequested + " startConnect "
							+ startConnect);
					// Flags are reset so the next connect() starts from a clean state.
					abortOnError = false;
					setHelloRequested(false);
					startConnect = false;

					SearchManager.clearSearch();

					status = 1;
					//#debug
					DebugLog.log("SERVER_STATUS = CONNECTED");
					DebugLog.log("<552>");
					SearchForm.getInstance().showSearchMode();
					DebugLog.log("<553> " + listener);

					// Exceptions from here on are only logged, and status stays 1.
					listener.onConnected();
				} catch (Exception e) {
					//#debug
					DebugLog.log("Error in post connection actions : " + e.toString());
					return;
				}
			}
		}).start();
	}

	public final String getPort() {
		return port;
	}

	public final String getAddress() {
		return address;
	}

	/**
	 * Set number of online users on server
	 * @param u number of users
	 */
	public final void setUsers(int u) {
		users = u;
	}

	/**
	 * Set number of shared files on server
	 * @param f number of files
	 */
	public final void setFiles(int f) {
		files = f;
	}

	/**
	 * Save Client ID for current session
	 * @param newClientId ID for the current session
	 */
	public final void setClientId(int newClientId) {
		clientId = newClientId;
	}

	public final String describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Name: ").append(getName()).append("\n");
		buffer.append("Address: ").append(address).append(":").append(port).append("\n");
		// Users and files stay -1 until the server reports them, and describe() prints -1 until
		// then.
		buffer.append("Users: ").append(users).append("\n");
		buffer.append("Files: ").append(files).append("\n");
		buffer.append("Client ID: ").append(clientId).append("\n");
		buffer.append(serverMessages);
		return buffer.toString();
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * Send data to Server
	 * @param packet packet object
	 */
	public final void sendMessage(Packet packet) {
		try {
			if (sender != null) {
				// With no sender the packet is dropped without notice.
				sender.enqueue(packet);
			}
		} catch (Exception e) {
			//#debug
			DebugLog.log("Error during send message. Exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Get Server's name.
	 * 
	 * @return Server Name
	 */
	public final String getName() {
		return name;
	}

	public final int getFiles() {
		return files;
	}

	/**
	 * Get number of online users at the server
	 * 
	 * @return quantifier of users
	 */
	public final int getUsers() {
		return users;
	}

	/**
	 * Add new message to server message buffer
	 * 
	 * @param msg	the message to append to current buffer
	 */
	public final void appendServerMessage(String msg) {
		// Each message is followed by a separator line of equals signs.
		serverMessages += msg + "\n" + "====================" + "\n";
	}

	/**
	 * Get client id at the current session
	 * 
	 * @return remote ID
	 */
	public final int getClientId() {
		return clientId;
	}

	/**
	 * Close Socket to server.
	 */
	public final void closeSocket() {
		String log;
		try {
			socket.close();
		} catch (IOException e) {
			log = "Can't close SocketConnection. " + e.toString();
			//#debug
			DebugLog.log(log);
		} catch (Exception e) {
		}

		inputStream = null;
		outputStream = null;
		socket = null;
	}

	public final ServerTimeout getTimeout() {
		return timeout;
	}
}
