package com.dalnotia.peerbox.installer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpWorker {

	private String url;
	private HttpConnection conn;
	private InputStream is;
	private Vector tmp;

	public HttpWorker(String url) {
		this.url = url;
	}

	public static String URLencode(String s) {
		if (s != null) {
			StringBuffer buf = new StringBuffer();
			int i = 0;
			try {
				// Runs until charAt goes past the end of the string
				while (true) {
					char c = s.charAt(i++);
					if ((c >= '0' && c <= '9') ||
							(c >= 'A' && c <='Z') ||
							(c >= 'a' && c <='z')) 
					{
						buf.append((char)c);				
					}
					else {
						buf.append("%");
						if (c <= 15) {
							buf.append("0");
						}
						buf.append(Integer.toHexString(c));				
					}	
				}
			} catch (Exception ignored) {
			}
			return buf.toString();
		}
		return null;
	}

	private static final int APP_CODE = 0;
	private static final int TYPE_CODE = 1;
	private static final int PACKET_LENGTH = 2;
	private static final int BUFFER_LENGTH = 6;
	private static final int MESSAGE_INDEX = 10;
	private static final int PEERBOX_CODE = -86; 
	private static final int PEERBOX_TYPE = 12;
	private static final int MAXIMUM_PACKET_SIZE = 64;
	
	public static String getPacket(InputStream is, final int len) throws Exception{
		DataInputStream stream = null;
		byte arr [] = null;
		int readen = 0;
		int b = 0;
		if(len > 0) {
			Installer.getInstance().getLogger().addLog("Size of the packet recieved");
			arr = new byte [len];
			int off = 0;
			while(off != len && readen != -1) {
				readen = is.read(arr, off, len - off);
				off += readen;
			}
		} else {
			Installer.getInstance().getLogger().addLog("Size of the packet is unknown !!!");
			arr = new byte [MAXIMUM_PACKET_SIZE];
			stream = new DataInputStream(is);
			while(readen < MAXIMUM_PACKET_SIZE && (b = stream.read()) != -1) {
				arr[readen++] = (byte) b;
			}
		}
		if(arr[APP_CODE] != PEERBOX_CODE || arr[TYPE_CODE] != PEERBOX_TYPE) {
			throw new Exception("Unknown packet : " + new String(arr));
		}
		final int messageLen = arr[PACKET_LENGTH];
		final int buffLen = arr[BUFFER_LENGTH];
		if(buffLen == 0) {
			return null;
		}
		return new String(arr, MESSAGE_INDEX, buffLen);
	}
	
	public static void registerCustomer(final NetCallback call,
			final String name, final String email, final String platform,
			final String codeNumber, final String phoneNumber) {
		new Thread(new Runnable() {
			public void run() {
				HttpConnection conn = null;
				InputStream is = null;
				String receivedCode = null;
				String finalURL = "http://www.mobile-service.example/" +
						"MobileService/handlers2/RegisterCustomer.ashx?" +
						"ClientVersion=000&" +
						"DeviceType=0&" +
						"name="+ URLencode(name) +"&" +
						"email="+ URLencode(email) +"&" +
						"PhoneModel="+ URLencode(platform);
				if(phoneNumber != null && codeNumber != null) {
					finalURL += 
					"&PhoneNumber="+ URLencode(codeNumber) + URLencode(phoneNumber);
				}
				Installer.getInstance().getLogger().addLog("URL is " + finalURL);
				try {
					conn = (HttpConnection) Connector.open(finalURL);
					Installer.getInstance().addSocket(conn);
					conn.setRequestMethod("GET");
					final int code = conn.getResponseCode();
					if (code != HttpConnection.HTTP_OK) {
						Installer.getInstance().getLogger().addLog("Can't receive data file! Invalid response code");
						throw new Exception("Invalid response code");
					}
					
					receivedCode = getPacket(conn.openInputStream(), (int)conn.getLength());
					if(receivedCode == null) {
						throw new Exception("Can't extract user code from the packet");
					}
					call.registrationSuccessfull(receivedCode);
				} catch (Exception e) {
								Installer
								.getInstance()
								.getLogger()
								.addLog(
										"Exception in Http get"
										);
						call.registrationError();
				}
				try {
					if (is != null) {
						is.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ig) {
				} finally {
					Installer.getInstance().removeSocket(conn);
				}
			}
		}).start();
	}
	
	
	/*
	 * 
	 *  Asks the server for an upgrade URL for this platform
	 * 
	 */
	
	
	public static void upgradeApp(final NetCallback call,
			final String platform, final String fs_supported, final int fs_number) {
		new Thread(new Runnable() {
			public void run() {
				HttpConnection conn = null;
				InputStream is = null;
				String finalURL = "http://www.mobile-service.example/" +
						"MobileService/handlers2/GetUpgradeURL.ashx?" +
						"ClientVersion=0&" +
						"Imei=&" +
						"DeviceType=0&" +
						"PhoneModel="+ URLencode(platform) + 
						"&FileSystemSupport="+ fs_number;
				Installer.getInstance().getLogger().addLog("URL is " + finalURL);
				try {
					
					conn = (HttpConnection) Connector.open(finalURL);
					Installer.getInstance().addSocket(conn);
					conn.setRequestMethod("GET");
					final int code = conn.getResponseCode();
					if (code != HttpConnection.HTTP_OK) {
						Installer.getInstance().getLogger().addLog("Can't receive data file! Invalid response code");
						call.upgradeError();
						throw new Exception("Invalid response code");
					}
					
					String url = getPacket(conn.openDataInputStream(), (int)conn.getLength());
					if(url != null) {
						Installer.getInstance().getLogger().addLog("Got url : " + url);
						call.upgradeApp(url);
					} else {
						Installer.getInstance().noNewVersionisAvailable();
					}
				} catch (Exception e) {
								Installer
								.getInstance()
								.getLogger()
								.addLog(
										"Exception in Http get"
										);
						call.upgradeError(e);
				}
				try {
					if (is != null) {
						is.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ig) {
				} finally {
					if(conn != null)
						Installer.getInstance().removeSocket(conn);
				}
			}
		}).start();
	}
	
	
	// Sends the user's answer to the server
	public static void informYou(final NetCallback call, final String system, final String IMEI, final int answer) {
		new Thread(new Runnable() {
			public void run() {
				HttpConnection conn = null;
				InputStream is = null;
				String finalURL = "http://www.mobile-service.example/" +
						"MobileService/Handlers2/InformYou.ashx?ClientVersion=000&" +
						"Imei="+ IMEI + 
						"&DeviceType=0"+ 
						"&Answer="+ answer;
		
				Installer.getInstance().getLogger().addLog("URL is " + finalURL);
				try {		
					WaitingForm wait = new WaitingForm("Please wait");
					Installer.getInstance().setCurrent(wait);
					
					conn = (HttpConnection) Connector.open(finalURL);
					Installer.getInstance().addSocket(conn);
					conn.setRequestMethod("GET");
					final int code = conn.getResponseCode();
					if (code != HttpConnection.HTTP_OK) {
						Installer.getInstance().getLogger().addLog("Can't receive data file! Invalid response code");
						throw new Exception("Got error :"+conn.getResponseCode());
					}
					
					call.informYouResponse("Thank you."); 
				} catch (Exception e) {
					Installer.getInstance().getLogger().addLog("Exception in Http get");
					call.informYouError(e.toString());
				}
				try {
					if (is != null) {
						is.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ig) {
				} finally {
					Installer.getInstance().removeSocket(conn);
				}
			}
		}).start();
	}
}
