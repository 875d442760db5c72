/*
 * Builds GET request URLs for a music catalogue and messaging server, sends them over MIDP
 * HttpConnection and hands the response bytes back through ByteCallback. Nearly every public
 * request method starts its own thread and waits in 300 ms steps until SettingsManager has a
 * registration ID. It then appends query values escaped by urlEncode or urlEncodeChars and calls
 * fetchResponse or fetchRaw. Both of those end in the synchronized fetchBytesFromUrl, which shares
 * the static connection and abortRequested fields with the timeout and cancel methods, so only one
 * such fetch runs at a time. readPacket turns the response stream into a byte array, using the
 * length carried in the packet header.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.Task;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.util.InternalContainers.SearchResult;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.visual.Channels.ChannelItem;
import com.dalnotia.peerbox.visual.UserProfile.ProfileEditForm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * All members are static, so the two fields below are shared by every request thread the class
 * starts.
 */
public final class ServerRequests {

	/**
	 * When true, lets the next fetchBytesFromUrl call go out even if SettingsManager reports that
	 * connections are not allowed. fetchBytesFromUrl clears it as soon as a call passes the check,
	 * so one setAbortRequested(true) admits one fetch. Within this class only getAppEntry sets it.
	 */
	private static boolean abortRequested = false;
	/**
	 * Holds the connection of the fetch in progress. It is static so that the timer task can close
	 * it through cancelRequest from another thread while fetchBytesFromUrl is blocked on it.
	 * fetchBytesFromUrl writes it under the class lock; cancelRequest reads and nulls it without
	 * that lock.
	 */
	private static HttpConnection connection;

	/** Sends the request and returns the packet without its header. */
	static byte[] fetchResponse(String url) throws Exception {
		// Goes through fetchPayload to fetchBytesFromUrl with the body read. The result is
		// whatever readPacket returns with doDecrypt false, which is the whole buffer it read. It
		// is null when the connection check in fetchBytesFromUrl refuses the request. A non-200
		// status or an I/O failure arrives as an exception, which every caller turns into a log
		// line, and in most cases into callback.onData(null).
		return fetchPayload(url);
	}

	/**
	 * Sends the request and returns the whole packet, header included.
	 * 
	 * @param url
	 * @param fillResponse
	 *            - false will not read the response
	 */
	static byte[] fetchRaw(String url, boolean fillResponse) throws Exception {
		// With fillResponse false, only the status code is checked and the method returns null
		// without opening a body stream. Every fire-and-forget report method uses this form and
		// ignores the result.
		return fetchBytesFromUrl(url, fillResponse);
	}

	/**
	 * This method converts the given parameter to the normalized form. It
	 * encodes the string in UTF-8 encoding and then encodes every byte that is
	 * not a letter or digit as '%' followed by its hexadecimal value.
	 * 
	 * @param str
	 *            The the string which need to be encoded
	 * @return The encoded string
	 * 
	 */
	public static String urlEncode(String str) {

		// Null in gives null out. A caller that concatenates the result into a URL therefore puts
		// the text "null" into the query, as Java string concatenation does.
		if (str == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		try {
			// If getBytes throws, the catch below logs it and the method returns whatever was
			// appended so far, which at this point is an empty string.
			byte[] bytes = str.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xff turns the signed byte into 0..255, so the bytes of a
				// multi-byte UTF-8 sequence keep their unsigned values. For example é (U+00E9) is
				// the bytes 0xC3 0xA9 and becomes "%c3%a9", because Integer.toHexString gives
				// lower-case digits. Without the mask, the char cast of byte 0xC3 would give
				// 0xFFC3 and print four hex digits.
				char c = (char) (bytes[i] & 0x00ff);
				// Only ASCII letters and digits pass through. Every other byte, including '-',
				// '.', '_', '=' and space, is escaped, so "a b" becomes "a%20b" and "x=y" becomes
				// "x%3dy".
				if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
						|| (c >= 'a' && c <= 'z')) {
					buf.append(c);
				} else {
					// values below 0x0f get a leading zero
					if(c < 0x0f){
						// A newline, 0x0a, takes this branch: "%" and "0" are appended here, then
						// "a" below, giving "%0a".
						buf.append("%"+0);
					}else{
					buf.append("%");
					}
					buf.append(Integer.toHexString(c));
				}
			}
		} catch (Exception e) {
			// The failure is only logged; the caller still gets the partial text rather than an
			// exception.
			DebugLog.log("Convert error : " + e.toString());
		}
		return buf.toString();
	}

	/**
	 * This method converts the given parameter to the normalized form. It
	 * replaces all non letter and digit symbol to their hexa decimal
	 * representation with the % symbol before symbol. For example text "Max&Ja"
	 * will be converted to "Max%26Ja". Characters beyond ASCII become their
	 * UTF-8 bytes, as in urlEncode
	 * 
	 * @param str
	 *            The the string which need to be encoded
	 * @return The encoded string
	 * 
	 */
	public static String urlEncodeChars(String str) {
		if (str == null)
			return null;
		StringBuffer strBuff = new StringBuffer();
		// An empty string makes the very first charAt throw, so the result is "". Any other
		// exception raised inside the loop would also end it silently, keeping the text built so
		// far.
		int i = 0;
		try {
			// runs until charAt() fails past the end of the string
			do {
				char c = str.charAt(i++);
				if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
						|| (c >= 'a' && c <= 'z')) {
					strBuff.append(c);
				} else if (c > 0x7f) {
					// Characters above 0x7f are passed to urlEncode as one-character strings, so
					// each one becomes its UTF-8 bytes as %xx pairs. For example, é becomes
					// "%c3%a9". ASCII punctuation and control characters use the direct branch
					// below instead.
					strBuff.append(urlEncode(String.valueOf(c)));
				} else {
					strBuff.append("%");
					// Here the test is <=, so 0x0f also gets its leading zero. A tab, 0x09,
					// becomes "%09", and 0x0f becomes "%0f". Every ASCII value above 0x0f already
					// has two hex digits.
					if (c <= 0x0f) {
						strBuff.append("0");
					}
					strBuff.append(Integer.toHexString(c));
				}
			} while (true);
		} catch (Exception ex) {
		}

		return strBuff.toString();
	}

	/** Returns the working platform */
	public static String getPlatform() {
		// microedition.platform is the standard MIDP system property that names the device.
		// System.getProperty returns null where the implementation does not define it, and that
		// null is logged and returned as is.
		String plat = System.getProperty("microedition.platform");
		DebugLog.log("Working platform: " + plat);
		return plat;
	}

	/**
	 * Runs the registration task for the given application in a new thread.
	 */
	public static void startBoomTask(MobilBoom boom) {
		// The Registrar runs on its own new thread; this call returns at once without waiting for
		// it.
		Registrar reg = new Registrar(boom);
		new Thread(reg).start();
	}

	/**
	 * Runs the upgrade check task for the given application in a new thread.
	 */
	public static void startBoomTaskAlt(MobilBoom boom) {
		// Same pattern as startBoomTask: the UpgradeChecker runs on a new thread and the caller
		// does not wait.
		UpgradeChecker check = new UpgradeChecker(boom);
		new Thread(check).start();
	}

	/**
	 * Method used to invite friends by the given mobile numbers.
	 * 
	 * @param str
	 */
	public static void inviteFriend(final String str) {

		// Unlike the other senders, this thread opens its own HttpConnection rather than calling
		// fetchBytesFromUrl. It is therefore not gated by isConnectionAllowed, has no 40-second
		// timer and does not take the class lock. It also reads the registration ID once without
		// waiting, so a null ID is sent as "null".
		Thread th = new Thread(new Runnable() {

			public final void run() {
				// The numbers string goes through urlEncode, so any separator between numbers,
				// such as ',' or '+', reaches the server as %2c or %2b.
				String url = "http://api.musicservice.example/Messaging/InviteFriendMultiple.ashx?ClientVersion=97&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&AppID=" + 1 + "&mobilenumbers="
						+ ServerRequests.urlEncode(str) + "&MCC="
						+ SettingsManager.loadCount;
				DebugLog.log("Invite Friend url : " + url);
				HttpConnection con = null;
				try {

					con = (HttpConnection) Connector.open(url);
					con.setRequestMethod(HttpConnection.GET);

					// A non-200 status is turned into an exception only so that the catch below
					// logs it. Nothing is reported back to the caller in either case.
					if (con.getResponseCode() != HttpConnection.HTTP_OK) {
						DebugLog
								.log("Error during calling to InvideFriend handler");
						throw new Exception("Initialization eror");
					}
					DebugLog.log("Invitation by http successeded");
				} catch (Exception ex) {
					DebugLog.log("" + ex.toString());
				}

				// Closing sits in its own try after the catch, so the connection is released both
				// after success and after a logged failure.
				try {
					if (con != null)
						con.close();
					con = null;
				} catch (Exception ex) {
				}

			}
		});
		th.start();
	}

	/**
	 * This method will request the catalog with the given song meta
	 * information (URL encoded). The result will be passed to onData().
	 * 
	 * @param callback
	 *            Callback to return the data
	 * @param song
	 *            Song to match
	 */
	public static void requestSongByMetaInfo(final ByteCallback callback,
			final Song song) {

		// The request and the call to onData both happen on this new worker thread, not on the
		// thread that called requestSongByMetaInfo.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting song from catalog");

				String imei = null;
				// Sleeps in 300 ms steps until SettingsManager has a registration ID. If none ever
				// appears, the thread never ends and no request is made. An interrupted sleep only
				// leads to another check.
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Title and Artist go through urlEncodeChars. Album, Year, Genre and Style are
				// sent empty, and icons are requested at 44 by 44.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/Catalog/GetSongByMetaInfo.ashx?ClientVersion="
						+ 97
						+ "&Imei="
						+ imei
						+ "&DeviceType=1&AppID="
						+ 1
						+ "&Title="
						+ ServerRequests.urlEncodeChars(song.getName())
						+ "&Artist="
						+ ServerRequests.urlEncodeChars(song.getArtistName())
						+ "&Album=&Year=&Genre=&Style=&mcc="
						+ SettingsManager.loadCount + "&iconW=44&iconH=44";

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					// onData receives null either when the fetch throws or when fetchBytesFromUrl
					// skipped a request that connections did not allow. The argument alone does
					// not tell these two cases apart.
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * This method will send a request to server to add given FileItem or
	 * SearchResult to wishlist
	 * 
	 * @param item
	 */

	public static void addItemToWishList(BaseItem item) {
		Song song = new Song();
		// Kind 1 is read as a FileItem and kind 2 as a SearchResult. Any other kind leaves the
		// Song as newly constructed, and it is still sent to the wish list.
		if (item.getKind() == 1) {
			song.setArtistName(((FileItem) item).getArtist());
			song.setName(((FileItem) item).getSong());
		} else if (item.getKind() == 2) {
			song.setArtistName(((SearchResult) item).getArtists());
			song.setName(((SearchResult) item).getSongs());
		}
		addToWishList(song);
	}

	/**
	 * This method will send a request to server to add given song to wish list
	 * 
	 * @param song
	 */

	public static void addToWishList(final Song song) {
		// Fire-and-forget: fetchRaw is called with the body unread, and a failure is only logged.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Adding song to wish list");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Sends the same Title and Artist encoding as requestSongByMetaInfo, but without
				// icon sizes, since no body is read.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/Messaging/AddToWishList.ashx?ClientVersion="
						+ 97
						+ "&Imei="
						+ imei
						+ "&DeviceType=1&AppID="
						+ 1
						+ "&Title="
						+ ServerRequests.urlEncodeChars(song.getName())
						+ "&Artist="
						+ ServerRequests.urlEncodeChars(song.getArtistName())
						+ "&Album=&Year=&Genre=&Style=&mcc="
						+ SettingsManager.loadCount;

				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
				}
			}

		});

		reqThread.start();
	}
	
	
	/**
	 * Given the title and artist name, this method will request the server for
	 * the similar songs
	 * 
	 * @param callback
	 * @param artist
	 * @param title
	 * @param toDisplay
	 */
	public static void requestSimilarSongsByTitle(ByteCallback callback,
			String artist, String title, Displayable toDisplay) {
		// Wraps title and artist in a Song so that requestSimilarSongs can read them back through
		// getName and getArtistName.
		Song song = new Song();
		song.setName(title);
		song.setArtistName(artist);
		requestSimilarSongs(callback, song);
	}

	private static void requestSimilarSongs(final ByteCallback callback,
			final Song meta) {

		// Worker thread. The reply of GetSimilarSongs, or null on failure, goes to
		// callback.onData.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting song from catalog");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Title and Artist are escaped with urlEncodeChars. The icon size here is 30 by
				// 30, not the 44 used by the song lookups.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/Catalog/GetSimilarSongs.ashx?ClientVersion="
						+ 97
						+ "&Imei="
						+ imei
						+ "&DeviceType=1&"
						+ "Title="
						+ ServerRequests.urlEncodeChars(meta.getName())
						+ "&AppID="
						+ 1
						+ "&Artist="
						+ ServerRequests.urlEncodeChars(meta.getArtistName())
						+ "&Album=&Year=&Genre=&Style=&mcc="
						+ SettingsManager.loadCount + "&iconw=30&iconh=30";

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in get similar songs "
							+ e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * This method will request the server for song details for the given
	 * INeosID. On error the given displayable is shown as unavailable.
	 * 
	 * @param callback
	 * @param iNeosID
	 * @param toDisplay
	 */
	public static void requestSongDetails(final ByteCallback callback,
			final long iNeosID, final Displayable toDisplay) {

		// Worker thread. Its failure path differs from the other callback methods (see the catch
		// below).
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting song from catalog");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// The query reads the registration ID through a second getRegistrationId call.
				// SongID is the long id as decimal text, and RootVer is fixed at 2.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/Catalog/GetSongDetails.ashx?ClientVersion="
						+ 97
						+ "&AppID="
						+ 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&SongID=" + iNeosID
						+ "&MCC=" + SettingsManager.loadCount
						+ "&RootVer=2" + "&iconw=44&iconh=44";

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					// When an exception occurs, the callback is not called at all; the given
					// Displayable is passed to EntryListForm.showUnavailable instead. A null from
					// a skipped request still reaches onData above.
					EntryListForm.showUnavailable(toDisplay);
				}
			}

		});

		reqThread.start();
	}

	
	
	/**
	 * This method will request download link from the server
	 * @param callback
	 * @param iNeosID
	 */
	public static void requestDownloadLink(final ByteCallback callback,
			final long iNeosID) {

		// Worker thread that asks DownloadSongURL for a link and passes the reply, or null, to
		// callback.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Request for download link");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// SongId carries the long id and SizeRequest is always 1.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/Catalog/DownloadSongURL.ashx?"
						+ "ClientVersion="
						+ 97
						+ "&AppID="
						+ 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&SongId=" + iNeosID
						+ "&SizeRequest=1&MCC="
						+ SettingsManager.loadCount;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	
	/**
	 * This method will start the search of given text in the catalog
	 * @param callback
	 * @param text
	 * @param contentType
	 * @param prefix
	 */
	public static void searchCatalog(final ByteCallback callback,
			final String text, final int contentType, final String prefix) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				// The search text is escaped once, before the wait for the registration ID begins.
				String enc = ServerRequests.urlEncodeChars(text);
				DebugLog.log("Request for download link");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				int count;

				// Content type 5 asks for 10 results and every other type asks for 5. The query
				// always starts at offset 0.
				if (contentType == 5) {
					count = 10;
				} else {
					count = 5;
				}

				// SearchType 2 is chosen only for content type 10; every other content type gets
				// 1.
				int searchType = 1;
				if (contentType == 10) {
					searchType = 2;
				}

				// prefix is inserted between the host and "/Search.ashx", so "/Catalog" gives the
				// path /Catalog/Search.ashx. The icon size is the main screen's item height minus
				// 3, so a 40-pixel row asks for 37 by 37 icons. That height is read when the URL
				// is built.
				String url = "http://"
						+ "api.musicservice.example"
						+ prefix
						+ "/Search.ashx?ClientVersion="
						+ 97
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&AppID="
						+ 1
						+ "&MCC="
						+ SettingsManager.loadCount
						+ "&Term="
						+ enc
						+ "&Start=0&Count=" + count
						+ "&ContentType=" + contentType + "&iconW="
						+ (MobilBoom.getInstance().getMainScreen().computeItemHeight() - 3)
						+ "&iconH="
						+ (MobilBoom.getInstance().getMainScreen().computeItemHeight() - 3);
				// the search type is sent for every content type but 6
				if (contentType != 6)
					url += "&SearchType=" + searchType;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}
	
	
	/**
	 * This method will send identification result information to server
	 */
	public static void reportLogIdentify(final int status , final String mobileNo,final String proxyName, final String artist
			,final String songName,final String confidence, final String responseTime){

		// Fire-and-forget report of one identification attempt, sent through fetchRaw without
		// reading a body.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Reporting to log handler ");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// status is sent as Success and mobileNo as the ProxyIp value. The five text
				// values go through urlEncodeChars, while responseTime is appended unescaped. No
				// MCC parameter is sent.
				String url = "http://api.musicservice.example/Logging/LogIdentify.ashx?ClientVersion=97&DeviceType=1&AppID=1&Imei="
						+ imei
						+ "&Success="
						+ status
						+ "&ProxyIp="
						+ ServerRequests.urlEncodeChars(mobileNo)
						+ "&ProxyName="
						+ ServerRequests.urlEncodeChars(proxyName)
						+ "&ArtistName="
						+ ServerRequests.urlEncodeChars(artist)
						+ "&SongName="
						+ ServerRequests.urlEncodeChars(songName)
						+ "&Confidence="
						+ ServerRequests.urlEncodeChars(confidence)
						+ "&ResponceTime=" + responseTime;
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	//==================== ed2k ==================================
	/**
	 * Send request to the server to report if downloading of ed2k file link was started.
	 * @param fileName
	 * @param hash
	 * @param type
	 * @param proxyName
	 * @param ip 
	 */
	public static void reportEd2kDownloadStart(final String fileName , final String hash,
			final int type,final String proxyName, final String ip){

		// Worker thread. The type code is translated before the registration ID wait starts.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				int cntType;
				
				// Maps the caller's type codes to ContentType: 100 gives 1, 102 gives 2, 101 gives
				// 3, 103 gives 4, and any other value gives 0.
				if(type==100){
					cntType=1;
				}else if(type==102){
					cntType=2;
				}else if(type==101){
					cntType=3;
				}else if(type==103){
					cntType=4;
				}else{
					cntType=0;
				}
				
				DebugLog.log("Reporting adding of ed2k file ");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// hash is trimmed and then escaped. A null hash would throw while this expression
				// is evaluated, outside the try, and would end the thread without sending a
				// request.
				String url = "http://api.musicservice.example/Logging/LogP2PDownloadStart.ashx?ClientVersion=97&DeviceType=1&AppID=1&Imei="
						+ imei
						+ "&Filename="
						+ ServerRequests.urlEncodeChars(fileName)
						+ "&Hash="
						+ ServerRequests.urlEncodeChars(hash.trim())
						+ "&ContentType="
						+ cntType
						+ "&ProxyName="
						+ ServerRequests.urlEncodeChars(proxyName)
						+ "&ProxyIP="
						+ ServerRequests.urlEncodeChars(ip)
						+ "&MCC="
						+ SettingsManager.loadCount;
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in reporting ed2k download " + e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	/**
	 * Send request to the server to report if downloading of ed2k file link was completed successfully.
	 * @param fileName
	 * @param hash
	 * @param ip 
	 * @param proxyName
	 * @param type
	 */
	public static void reportEd2kDownloadEnd(final String fileName , final String hash,
			final String ip, final String proxyName, final int type){

		// Fire-and-forget report for a completed download, sent through fetchRaw.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Reporting completing of ed2k file ");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Unlike reportEd2kDownloadStart, type is sent as received, not through the
				// 100-to-103 mapping. The hash gets the same trim and escape.
				String url = "http://api.musicservice.example/Logging/LogP2PDownloadEnd.ashx?ClientVersion=97&DeviceType=1&AppID=1&Imei="
						+ imei
						+ "&Filename="
						+ ServerRequests.urlEncodeChars(fileName)
						+ "&Hash="
						+ ServerRequests.urlEncodeChars(hash.trim())
						+ "&ProxyIP="
						+ ServerRequests.urlEncodeChars(ip)
						+ "&ProxyName="
						+ ServerRequests.urlEncodeChars(proxyName)
						+ "&ContentType="
						+ type
						+ "&MCC="
						+ SettingsManager.loadCount;
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in reporting ed2k download " + e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	
	/**
	 * This method will send information to the server about recognised song
	 */
	public static void reportP2pIdentify(final String fileName , final String hash,
			final Song song,final String ip, final String proxyName){

		// Worker thread. The request URL takes one of two forms, depending on whether a song was
		// recognised.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Reporting identified p2p song ");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				
				
				StringBuffer urlBuff;
				// A null song still reports Success=1, but with Confidence=0 and empty song
				// fields, and no artistName parameter.
				if(song==null){
					
					urlBuff = new StringBuffer();                         
					urlBuff.append("http://api.musicservice.example/Logging/LogIdentifyP2P.ashx?ClientVersion=97&AppID=1&DeviceType=1&Imei=")
					.append(imei)                                         
					.append("&Confidence=0")
					.append("&Filename=")                            
					.append(ServerRequests.urlEncodeChars(fileName))      
					.append("&Hash=")                                 
					.append(ServerRequests.urlEncodeChars(hash))          
					.append("&ResponseTime=0")                        
					.append("&Success=1")                              
					.append("&songName=&genre=&Album=&TrackNo=&Year=");
					
				}else{
					
					urlBuff = new StringBuffer();                                          
					// Confidence takes song.getIndex(), genre takes song.getPriceStr(), and Year
					// is the getYear() value appended right after the empty TrackNo. The text
					// fields go through urlEncodeChars.
					urlBuff.append("http://api.musicservice.example/Logging/LogIdentifyP2P.ashx?ClientVersion=97&AppID=1&DeviceType=1&Imei=")
					.append(imei)                                                         
					.append("&Confidence=")                                           
					.append(song.getIndex())                                              
					.append("&Filename=")                                            
					.append(ServerRequests.urlEncodeChars(fileName))                      
					.append("&Hash=")                                                 
					.append(ServerRequests.urlEncodeChars(hash))                          
					.append("&ResponseTime=0")                                        
					.append("&Success=1")                                              
					.append("&songName=")  
					.append(ServerRequests.urlEncodeChars(song.getName()))                                      
					.append("&artistName=") 
					.append(ServerRequests.urlEncodeChars(song.getArtistName()))                                      
					.append("&genre=") 
					.append(ServerRequests.urlEncodeChars(song.getPriceStr()))                                      
					.append("&Album=") 
					.append(ServerRequests.urlEncodeChars(song.getAlbumName()))                                      
					.append("&TrackNo=&Year=") 
					.append(song.getYear());
				}                                                                 
				// The proxy and MCC parameters are appended after either branch, so both forms end
				// the same way.
				urlBuff.append("&ProxyIP=") 
				.append(ServerRequests.urlEncodeChars(ip))
				.append("&ProxyName=") 
				.append(ServerRequests.urlEncodeChars(proxyName))
				.append("&MCC=") 
				.append(SettingsManager.loadCount);                               

				String url = urlBuff.toString();
				
				
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in reporting ed2k download " + e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	
	//============================Feedback========================================
	/**
	 * This method will send the user's feedback text to server
	 * @param text
	 */
	public static void sendFeedback(final String text){

		// Fire-and-forget: the feedback is sent through fetchRaw and any failure is only logged.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Sending Feedback ");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// The text goes through urlEncode, so every byte of its UTF-8 form that is not an
				// ASCII letter or digit is escaped.
				String url = "http://api.musicservice.example/Logging/LogFeedback.ashx?ClientVersion=97&AppID=1&DeviceType=1&Imei="
						+ imei
						+ "&Text="
						+ ServerRequests.urlEncode(text)
						+ "&MCC="
						+ SettingsManager.loadCount;
						
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in sending feedback " + e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	//============================SMS Response========================================
	/**
	 * This method will report an SMS sending attempt to server
	 * @param success
	 * @param phoneNumber
	 */
	public static void reportSmsSent(final String success, final String phoneNumber){

		// Fire-and-forget report of one SMS attempt.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Reporting sending SMS ");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// success is appended as given, without escaping; only the phone number goes
				// through urlEncodeChars.
				String url = "http://api.musicservice.example/Logging/LogSMSAttempt.ashx?ClientVersion=97&AppID=1&DeviceType=1&Imei="
						+ imei
						+ "&Success="
						+ success
						+ "&PhoneNumber="
						+ ServerRequests.urlEncodeChars(phoneNumber)
						+ "&MCC="
						+ SettingsManager.loadCount;
						
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in reporting SMS sending "
							+ e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	//=================================Recommend==========================================
	/**
	 * This method will recommend the given item to the given phone numbers
	 * @param item
	 * @param contentType
	 * @param recepientPhones
	 */
	public static void recommendFileToFriend(final BaseItem item, final int contentType, final String recepientPhones){

		// Worker thread. The query ends with either an item id or a file description, chosen by
		// item.getKind().
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Recommending a file to friend");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// The recipient phone list goes through urlEncodeChars, and contentType is sent as
				// given.
				String url = "http://api.musicservice.example/Messaging/RecommendFileMultiple.ashx?ClientVersion=97&DeviceType=1&AppID=1&Imei="
						+ imei
						+ "&RecepientPhones="
						+ ServerRequests.urlEncodeChars(recepientPhones)
						+ "&ContentType="
						+ contentType
						+ "&MCC="
						+ SettingsManager.loadCount;	
								 
								// Kinds 1, 5 and 6 send only an ItemID, read from FileItem,
								// MediaItem or TrackRecord respectively. Every other kind is cast
								// to FileRecord; a kind that is not a FileRecord would throw
								// ClassCastException here, outside the try, and end the thread.
								if(item.getKind()==1 || item.getKind()==5 || item.getKind()==6){
					
							    	if(item.getKind()==1){
							    		url+= "&ItemID="
										+ ((FileItem) item).getId();
							    	}else if(item.getKind()==5){
							    		url+= "&ItemID="
										+ ((MediaItem) item).getId();
							    	}else if(item.getKind()==6){
							    		url+= "&ItemID="
										+ ((TrackRecord) item).getId();
							    	}
								} else {
									
									// The file is described by its display name, hash, length as
									// Duration, size, getPreferredSize() as bitrate and
									// item.getMaxSize() as Availability. ItemID is fixed at 0.
									// Only the name is escaped.
									FileRecord fileRecord = (FileRecord) item;
									url+= "&Filename="
									+ ServerRequests.urlEncodeChars(	item.getDisplayName())
									+ "&Hash="
									+ fileRecord.getHash()
									+ "&Duration="
									+ fileRecord.getLength()
									+ "&Size="
									+ fileRecord.getSize()
									+ "&bitrate="
									+ fileRecord.getPreferredSize()
									+ "&Availability="
									+ item.getMaxSize()
									+ "&ItemID=" 
									+"0";
								}
														
						
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in reporting SMS sending "
							+ e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	
	/**
	 * This method will recommend the given channel to the given phone numbers
	 * @param item
	 * @param recepientPhones
	 */
	public static void recommendChannelToFriend(final ChannelItem item, final String recepientPhones){

		// Worker thread that recommends a channel through the same handler as
		// recommendFileToFriend.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Recommending a channel to friend");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// ContentType is fixed at 7 and ItemID is the channel's getPosition(). The phones
				// are escaped with urlEncode, and no MCC parameter is sent.
				String url = "http://api.musicservice.example/Messaging/RecommendFileMultiple.ashx?ClientVersion=97&AppID=1&DeviceType=1&Imei="
						+ imei
						+ "&RecepientPhones="
						+ ServerRequests.urlEncode(recepientPhones)
						+ "&ContentType=7&ItemID="
						+ item.getPosition();
									
						
				DebugLog.log("url: " + url);

				try {
					fetchRaw(url, false);
				} catch (Exception e) {
					DebugLog.log("Exception in reporting SMS sending "
							+ e.toString());
				}
			}

		});

		reqThread.start();

	}
	
	
	//=======================Check offensive=========================================
	
	/**
	 * This method will perform the check of offensive content
	 * @param callback
	 * @param fileName
	 * @param action
	 */
	
	public static void checkContentOffensive(final ByteCallback callback,final String fileName,final int action){

		// Worker thread. The server's reply, or null on failure, goes to callback.onData.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Checking for offensive and copyright");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// action is sent as a number and fileName is escaped with urlEncodeChars.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/Utils/CheckContent.ashx?ClientVersion="
						+ 97
						+ "&DeviceType=1&AppID="
						+ 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&Action="
						+ action
						+ "&Filename="
						+ ServerRequests.urlEncodeChars(fileName)
						+ "&MCC="
						+ SettingsManager.loadCount;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception checking for offensive "
							+ e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}
	
	//============================Download preview=======================================
	
	/**
	 * 	This method will download the preview of given song
	 * @param callback
	 * @param iNeosID
	 */
public static void requestDownloadPreview(final ByteCallback callback,
		final long iNeosID) {

	// Worker thread that fetches a song preview. The received bytes, or null, go to
	// callback.onData.
	Thread reqThread = new Thread(new Runnable() {
		public void run() {

			DebugLog.log("Checking for offensive and copyright");

			String imei = null;
			while (true) {
				imei = SettingsManager.getInstance().getRegistrationId();
				if (imei != null) {
					break;
				}
				DebugLog.log("Waiting for imei " + imei);
				try {
					Thread.sleep(300);
				} catch (Exception ex) {

				}
			}
			// SongID is the long id and Size is always 50.
			String url = "http://"
					+ "api.musicservice.example"
					+ "/Catalog/DownloadPreview.ashx?ClientVersion="
					+ 97
					+ "&DeviceType=1&AppID="
					+ 1
					+ "&Imei="
					+ SettingsManager.getInstance().getRegistrationId()
					+ "&mcc="
					+ SettingsManager.loadCount
					+ "&SongID="
					+ iNeosID
					+ "&Size=50";

			DebugLog.log("url: " + url);

			try {
				byte[] response = fetchResponse(url);
				callback.onData(response);
			} catch (Exception e) {
				DebugLog.log("Exception in preview download "
						+ e.toString());
				callback.onData(null);
			}
		}

	});

	reqThread.start();

}	
	
	/**
	 * Retrives messages and sends to view
	 * 
	 * @param callback
	 * 
	 */
	public static void getMessages(final ByteCallback callback) {

		// Worker thread that fetches up to five messages in the chosen language.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Retriving messages from the server");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// The language code is EN unless the language setting equals the escaped string
				// constant exactly, in which case it is RU. The comparison is case-sensitive. A
				// null language would throw outside the try.
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				String url = "http://"
						+ "api.musicservice.example"
						+ "/Messaging/GetMessages.ashx?ClientVersion="
						+ 97
						+ "&DeviceType=1&AppID="
						+ 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&mcc="
						+ SettingsManager.loadCount
						+ "&Lang=" + lang + "&Count=5";

				// vimei is added only when getOutputDirectory returns a non-null value.
				if (SettingsManager.getInstance().getOutputDirectory() != null) {
					url += "&vimei="
							+ SettingsManager.getInstance()
									.getOutputDirectory();
				}

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in getMessages download "
							+ e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}

	/**
	 * Retrives ringtones and send to view via callback
	 * 
	 * @param callback
	 * @param iconSize
	 * 
	 */
	public static void getRingtones(final ByteCallback callback,
			final int iconSize) {

		// Worker thread that fetches the ringtone root list, with square icons of the given size.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Retriving ringtones from the server");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				// iconSize is used for both icon width and height. AppID is the last parameter in
				// this query.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/ringtones/GetRoot.ashx?ClientVersion="
						+ 97
						+ "&DeviceType=1&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&Lang=" + lang
						+ "&MCC="
						+ SettingsManager.loadCount + "&iconw=" + iconSize
						+ "&iconh=" + iconSize + "&AppID="
						+ 1;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in retriving ringtones function "
							+ e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}

	/**
	 * Retrives list of channels and send to view via callback
	 * 
	 * @param callback
	 * 
	 */
	public static void getChannels(final ByteCallback callback) {

		// Worker thread that fetches the channel root list.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Retriving channels from the server");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei for channels list");
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				// Same language rule as getMessages, against the /upload root, with 30 by 30 icons
				// and Count=0.
				String url = "http://"
						+ "api.musicservice.example"
						+ "/upload/GetRoot.ashx?ClientVersion="
						+ 97
						+ "&DeviceType=1&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&Lang=" + lang
						+ "&MCC="
						+ SettingsManager.loadCount
						+ "&iconw=30&iconh=30&Count=0&AppID=" + 1;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in retriving ringtones function "
							+ e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}

	/**
	 * This method will request server for the download link for given item id
	 * 
	 * @param callback
	 * @param originId
	 * @param serviceCut
	 * @param priceTag
	 */
	public static void requestItemDownloadLink(final ByteCallback callback,
			final long originId, final String serviceCut,
			final String priceTag) {

		// Worker thread that asks for a download link of one item. The reply, or null, goes to
		// callback.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Request for download link");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// serviceCut is inserted between the host and "/DownloadItem.ashx", like the
				// prefix in searchCatalog. priceTag is escaped with urlEncode.
				String url = "http://" + "api.musicservice.example" + serviceCut
						+ "/DownloadItem.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&ItemID=" + originId
						+ "&Price=" + ServerRequests.urlEncode(priceTag)
						+ "&MCC=" + SettingsManager.loadCount;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Logging in server
	 * 
	 * @param callback
	 * @param user
	 * @param pass
	 */
	public static void loginUser(final ByteCallback callback, final String user,
			final String pass) {

		// Worker thread that logs the user in. The server's reply, or null, goes to callback.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("login user to channels");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Because urlEncode escapes '=' as %3d, the pass value cannot contain '=', so the
				// last '=' in this URL is the one after pass. For example, pass "a=b" is sent as
				// "a%3db", and the log line ends at "&pass=".
				String url = "http://" + "api.musicservice.example"
						+ "/profiles/UserLogin.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&Nick="
						+ ServerRequests.urlEncode(user) + "&pass="
						+ ServerRequests.urlEncode(pass);

				// the password value is left out of the log
				DebugLog.log("url: " + url.substring(0, url.lastIndexOf('=') + 1));

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Creates user account
	 * 
	 * @param callback
	 * @param user
	 * @param pass
	 */
	public static void createUserAccount(final ByteCallback callback,
			final String user, final String pass) {

		// Worker thread that creates an account, built the same way as loginUser.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Create user account");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Nick and pass are escaped with urlEncode, so the same last-'=' cut keeps the
				// password out of the log.
				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/UserCreate.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&Nick="
						+ ServerRequests.urlEncode(user) + "&pass="
						+ ServerRequests.urlEncode(pass);

				// the password value is left out of the log
				DebugLog.log("url: " + url.substring(0, url.lastIndexOf('=') + 1));

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Registers a purchase of itemID on a worker thread and passes the reply, or null on failure,
	 * to callback. MNC comes from SettingsManager.pendingCount, ContentType and MapId are sent as
	 * numbers, and line is sent as Price after urlEncode.
	 */
	public static void registerPurchase(final ByteCallback callback,
			final long itemID, final int contType, final int mapId,
			final String line) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Registering purchase");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String url = "http://" + "api.musicservice.example"
						+ "/Purchase/RegisterPurchase.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&MNC="
						+ SettingsManager.pendingCount + "&ItemId="
						+ itemID + "&ContentType=" + contType
						+ "&MapId=" + mapId + "&Price="
						+ ServerRequests.urlEncode(line);

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}

	/**
	 * Requests the channel browse list on a worker thread, with square icons of iconSize, and
	 * passes the reply or null to callback.
	 */
	public static void getChannelsBrowse(final ByteCallback callback,
			final int iconSize) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting list of channels in browse");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// This method uses a different language test: lower-case codes, and a
				// case-insensitive comparison with "english". Any other language setting therefore
				// gives "ru".
				String lang = "en";

				if (!SettingsManager.getInstance().getLanguage()
						.equalsIgnoreCase("english")) {
					lang = "ru";
				}

				String url = "http://" + "api.musicservice.example"
						+ "/upload/ChannelsBrowse.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&iconW="
						+ iconSize + "&iconH=" + iconSize + "&Lang="
						+ lang;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Fetches the details of one item on a worker thread. prefix is placed between the host and
	 * "/GetItemDetails.ashx", and icons are 44 by 44.
	 */
	public static void getVideoDetails(final ByteCallback callback,
			final long iNeosID, final String prefix) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting video details");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String url = "http://" + "api.musicservice.example" + prefix
						+ "/GetItemDetails.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="

						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount
						+ "&iconW=44&iconH=44&ItemID=" + iNeosID;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Add video to favorites
	 * 
	 * @param callback
	 * @param iNeosID
	 */
	public static void addVideoToFavorites(final ByteCallback callback,
			final long iNeosID) {

		// Worker thread that adds one item to the favourites of the profile named by the output
		// directory setting.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("adding video to favorites");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				// vimei is appended without a null check, so a null getOutputDirectory would be
				// sent as the text "null".
				String url = "http://" + "api.musicservice.example"
						+ "/upload/FavoritesAdd.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="

						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&ItemID=" + iNeosID
						+ "&vimei="
						+ SettingsManager.getInstance().getOutputDirectory();

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Removes item
	 * 
	 * @param callback
	 * @param iNeosID
	 */
	public static void retireItem(final ByteCallback callback,
			final long iNeosID) {

		// Worker thread that sends RetireItem for the given id and passes the reply, or null, to
		// callback.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Retire item");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				// Only the item id is sent; there is no vimei parameter here.
				String url = "http://" + "api.musicservice.example"
						+ "/upload/RetireItem.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&ItemID=" + iNeosID;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Mirrors addVideoToFavorites against FavoritesRemove, including the unchecked vimei from
	 * getOutputDirectory. The reply, or null, goes to callback.
	 */
	public static void removeFavorite(final ByteCallback callback,
			final long iNeosID) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Retire item");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String url = "http://" + "api.musicservice.example"
						+ "/upload/FavoritesRemove.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&ItemID=" + iNeosID
						+ "&vimei="
						+ SettingsManager.getInstance().getOutputDirectory();

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Registers a bonus for an item on a worker thread. The item id, pendingCount as MNC and
	 * contType are sent, and the reply or null goes to callback.
	 */
	public static void registerBonus(final ByteCallback callback,
			final long iNeosID, final int contType) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Registering bonus");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String url = "http://" + "api.musicservice.example"
						+ "/Purchase/RegisterBonus.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&ItemID=" + iNeosID
						+ "&MNC=" + SettingsManager.pendingCount
						+ "&ContentType=" + contType;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Asks StreamItem for a streaming URL for the item, with the given icon width and height. The
	 * reply or null goes to callback on a worker thread.
	 */
	public static void requestStreamUrl(final ByteCallback callback,
			final long iNeosID, final int iconW, final int iconH) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("requesting url for streaming");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String url = "http://" + "api.musicservice.example"
						+ "/Upload/StreamItem.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&ItemID=" + iNeosID
						+ "&IconW=" + iconW + "&IconH=" + iconH;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Get statistics data about user
	 * 
	 * @param callback
	 * @param user
	 */
	public static void getUserStats(final ByteCallback callback,
			final String user) {

		// Worker thread that fetches statistics for the profile named by user.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting stats for profile");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				// user is appended unescaped as vimei, and lang follows the same EN/RU rule as
				// getMessages.
				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/UserStats.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei=" + user
						+ "&lang=" + lang;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Method to send request to server to update user profile information
	 * 
	 * @param callback
	 * @param profile
	 * @param country
	 */
	public static void updateUserProfile(final ByteCallback callback,
			final ProfileInfo profile, final String country) {

		// Worker thread that sends the edited profile fields to UserUpdate.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting stats for profile");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				// The status is sent as is, except for the last index of
				// ProfileEditForm.genderNames. For example, with three names, status 2 is sent as
				// 255, while 0 and 1 are sent unchanged.
				int status = profile.getStatus();
				// the last gender choice is sent as 255
				if (profile.getStatus() == ProfileEditForm.genderNames.length - 1) {
					status = 255;
				}
				// The parameters come from ProfileInfo getters under other names: vimei from
				// getUserStatusText, Age from getLevel, MaritalStatus from getAge, and About from
				// getCountry. The country argument, city, About and the interest codes are escaped
				// with urlEncode.
				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/UserUpdate.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei="
						+ profile.getUserStatusText() + "&Gender=" + status

						+ "&Age=" + profile.getLevel() + "&Country="
						+ ServerRequests.urlEncode(country) + "&City="
						+ ServerRequests.urlEncode(profile.getCity())

						+ "&MaritalStatus=" + profile.getAge()
						+ "&About="
						+ ServerRequests.urlEncode(profile.getCountry())

						+ "&Interests="
						+ ServerRequests.urlEncode(profile.getInterestCodes());

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}

	/**
	 * Fetches a user profile on a worker thread and passes the reply, or null, to callback. The
	 * icon size follows the main screen's item height.
	 */
	public static void getUserProfile(final ByteCallback callback,
			final String user, final String name) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting  profile");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				// A null user is sent as an empty vimei rather than as the text "null".
				String param = user;
				if (param == null)
					param = "";

				// The icon size is the full item height, without the minus 3 used by
				// searchCatalog. name is appended unescaped as User.
				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/UserProfile.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei=" + param
						+ "&iconW="
						+ MobilBoom.getInstance().getMainScreen().computeItemHeight()
						+ "&iconH="
						+ MobilBoom.getInstance().getMainScreen().computeItemHeight()
						+ "&User=" + name + "&lang=" + lang;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Fetches the list of interests in the EN or RU language on a worker thread and passes the
	 * reply or null to callback.
	 */
	public static void getInterests(final ByteCallback callback) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting  list of interests");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/GetInterests.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&Lang=" + lang;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Removes a friend on a worker thread. The imei parameter is the other profile's vimei; the
	 * local id is used only for the registration wait.
	 */
	public static void removeFriend(final ByteCallback callback,
			final String imei, final String user) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Removing friend");

				String id = null;
				while (true) {
					id = SettingsManager.getInstance().getRegistrationId();
					if (id != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + id);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				// Both imei and user are appended unescaped.
				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/RemoveFriend.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei=" + imei
						+ "&User=" + user;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Adds a friend. It is built exactly like removeFriend, against the AddFriend handler.
	 */
	public static void addFriend(final ByteCallback callback,
			final String imei, final String user) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("adding new friend");

				String id = null;
				while (true) {
					id = SettingsManager.getInstance().getRegistrationId();
					if (id != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + id);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String url = "http://" + "api.musicservice.example"
						+ "/Profiles/AddFriend.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei=" + imei
						+ "&User=" + user;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Sets a profile's avatar to an item. Here the id is an int, sent as ItemID, and imei is sent
	 * as vimei.
	 */
	public static void setAvatar(final ByteCallback callback,
			final String imei, final int iNeosID) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Setting new avatar");

				String id = null;
				while (true) {
					id = SettingsManager.getInstance().getRegistrationId();
					if (id != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + id);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String url = "http://" + "api.musicservice.example" + "/Profiles/SetAvatar.ashx?"
						+ "ClientVersion=" + 97
						+ "&AppID=" + 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei=" + imei
						+ "&ItemID=" + iNeosID;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Sends a message to a user on a worker thread and passes the reply, or null, to callback.
	 */
	public static void sendMessageToUser(final ByteCallback callback,
			final String imei, final String user, final String msg) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Send message to user");

				String id = null;
				while (true) {
					id = SettingsManager.getInstance().getRegistrationId();
					if (id != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + id);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				// user and msg are escaped with urlEncode, so every non-alphanumeric byte of their
				// UTF-8 form becomes %xx.
				String url = "http://" + "api.musicservice.example"
						+ "/Messaging/SendMessage.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&User="
						+ ServerRequests.urlEncode(user) + "&Message="
						+ ServerRequests.urlEncode(msg);

				// vimei is added only when imei is non-null.
				if (imei != null) {
					url += "&vimei=" + imei;
				}

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Adds a vote for a user. imei and user are sent unescaped as vimei and User.
	 */
	public static void voteForUser(final ByteCallback callback,
			final String imei, final String user) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Voting for user");

				String id = null;
				while (true) {
					id = SettingsManager.getInstance().getRegistrationId();
					if (id != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + id);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String url = "http://" + "api.musicservice.example" + "/Profiles/AddVote.ashx?"
						+ "ClientVersion=" + 97
						+ "&AppID=" + 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&vimei=" + imei
						+ "&User=" + user;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Votes for an item. The user parameter is sent as ItemID, and vimei is added only when imei
	 * is non-null.
	 */
	public static void voteForItem(final ByteCallback callback,
			final String imei, final String user) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Voting for item");

				String id = null;
				while (true) {
					id = SettingsManager.getInstance().getRegistrationId();
					if (id != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + id);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String url = "http://" + "api.musicservice.example" + "/upload/ItemVote.ashx?"
						+ "ClientVersion=" + 97
						+ "&AppID=" + 1
						+ "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&ItemID=" + user;

				if (imei != null) {
					url += "&vimei=" + imei;
				}

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Fetches the app entry data on a worker thread. It is the one request here that is let
	 * through even when connections are not allowed.
	 */
	public static void getAppEntry(final ByteCallback callback) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting app entry information");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				// Lang is always EN and Count is always 0; this query has no MCC parameter.
				String url = "http://" + "api.musicservice.example"
						+ "/Main/AppEntry.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&Lang=EN&Count=0";

				DebugLog.log("url: " + url);

				try {
					// lets this request through even when connections are not allowed
					setAbortRequested(true);
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Fetches the country list in the EN or RU language on a worker thread and passes the reply or
	 * null to callback.
	 */
	public static void getCountries(final ByteCallback callback) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Requesting list of countries");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei for retriving coutntries list");
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}
				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				// AppID comes first in this query; the parameter order is different but the values
				// match the other calls.
				String url = "http://" + "api.musicservice.example"
						+ "/Main/getCountries.ashx?" + "AppID="
						+ 1 + "&ClientVersion="
						+ 97 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&Lang=" + lang;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Submits a support request on a worker thread and passes the reply, or null, to callback.
	 */
	public static void submitSupportRequest(final ByteCallback callback,
			final String phone, final String email, final String comment) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Submitting the support request");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				// phone, email and comment are escaped with urlEncode.
				String url = "http://" + "api.musicservice.example"
						+ "/Messaging/RequestSupport.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&phone="
						+ ServerRequests.urlEncode(phone) + "&email="
						+ ServerRequests.urlEncode(email) + "&comment="
						+ ServerRequests.urlEncode(comment);

				// vimei is added only when getOutputDirectory returns a non-null value.
				if (SettingsManager.getInstance().getOutputDirectory() != null) {
					url += "&vimei="
							+ SettingsManager.getInstance()
									.getOutputDirectory();
				}

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();

	}

	/**
	 * Fetches one trivia question, identified by offerId, on a worker thread.
	 */
	public static void getTriviaQuestion(final ByteCallback callback,
			final int offerId) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Downloading trivia question");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String host = "api.musicservice.example";

				String lang = "EN";
				if (SettingsManager.getInstance().getLanguage()
						.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
					lang = "RU";
				}

				// offerId is sent as TriviaID, and Lang follows the EN/RU rule of getMessages.
				String url = "http://" + host + "/Messaging/TriviaQuestion.ashx?"
						+ "ClientVersion=" + 97
						+ "&AppID=" + 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&Lang=" + lang
						+ "&TriviaID=" + offerId;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * Sends the chosen answer number for the trivia question offerId, and passes the reply or null
	 * to callback.
	 */
	public static void sendTriviaAnswer(final ByteCallback callback,
			final int offerId, final int answer) {

		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Sending answer for trivia question");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String url = "http://" + "api.musicservice.example"
						+ "/Messaging/TriviaAnswer.ashx?" + "ClientVersion="
						+ 97 + "&AppID="
						+ 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&TriviaID="
						+ offerId + "&Answer=" + answer;

				DebugLog.log("url: " + url);

				try {
					byte[] response = fetchResponse(url);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	/**
	 * This method will run handlers with necessary parameters added based on
	 * the given URL (with some parameter added)
	 * 
	 * @param callback
	 * @param url
	 */
	public static void runHandlerByUrl(final ByteCallback callback,
			final String url) {
		// Worker thread that calls a server handler given as a relative path with its own query
		// string.
		Thread reqThread = new Thread(new Runnable() {
			public void run() {

				DebugLog.log("Running handler by URL");

				String imei = null;
				while (true) {
					imei = SettingsManager.getInstance().getRegistrationId();
					if (imei != null) {
						break;
					}
					DebugLog.log("Waiting for imei " + imei);
					try {
						Thread.sleep(300);
					} catch (Exception ex) {

					}
				}

				String host = "api.musicservice.example";
				url.endsWith("?");

				String urlNew = "http://" + host + "/" + url
						+ "&ClientVersion=" + 97
						+ "&AppID=" + 1 + "&Imei="
						+ SettingsManager.getInstance().getRegistrationId()
						+ "&DeviceType=1&MCC="
						+ SettingsManager.loadCount + "&MNC="
						+ SettingsManager.pendingCount;

				DebugLog.log("url: " + urlNew);

				try {
					byte[] response = fetchResponse(urlNew);
					callback.onData(response);
				} catch (Exception e) {
					DebugLog.log("Exception in Http get " + e.toString());
					callback.onData(null);
				}
			}

		});

		reqThread.start();
	}

	private static byte[] fetchPayload(String url) throws Exception {
		// Always reads the body; this is the path used by fetchResponse.
		return fetchBytesFromUrl(url, true);
	}

	/**
	 * This method will send the request to the server and, if fillData is
	 * set, read the whole response packet
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private static synchronized byte[] fetchBytesFromUrl(String url,
			boolean fillData) throws Exception {
		// Skip the request unless connections are allowed or a forced request is pending
		if (!SettingsManager.getInstance().isConnectionAllowed()
				&& !abortRequested) {
			// Returns null without opening anything. Callers pass this null to onData, just as
			// they do for a failure.
			return null;
		}

		// Clearing the flag before the request makes the override one-shot, whether or not this
		// request succeeds.
		abortRequested = false;
		// The timer is started once with 40000 ms. Its task logs the timeout and calls
		// abortCurrentRequest, which closes the shared connection.
		CustomTimer timer = new CustomTimer();
		timer.setListener(new Task() {

			public final void run() {
				DebugLog.log("Timeout detected !");
				abortCurrentRequest();
			}
		});
		timer.startOnce(40000L);

		DataInputStream dis = null;
		try {
			// The connection is stored in the static field before any blocking call, so the timer
			// task can reach it.
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);

			// Any status other than 200 becomes an IOException. The finally block still stops the
			// timer and closes the connection.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				DebugLog.log("Invalid responce code : "
						+ connection.getResponseCode());
				throw new IOException();
			}
			// The timer stops as soon as the status is in, so reading the body below has no time
			// limit.
			timer.stopTimer();
			byte[] buf = null;

			if (fillData) {
				dis = connection.openDataInputStream();
				// getLength returns -1 when no Content-Length is sent, and readPacket then takes
				// its growing-buffer path.
				buf = readPacket(dis, (int) connection.getLength(), false);
			}
			return buf;
		} finally {
			// the timer must not close a later request's connection, and this one is done with
			timer.stopTimer();
			// Close errors are swallowed so that they cannot replace the returned result or the
			// exception already thrown.
			try {
				if (dis != null)
					dis.close();
				if (connection != null)
					connection.close();
			} catch (IOException e) {
			}
		}

	}

	static boolean setAbortRequested(boolean abortRequested) {
		// Returns the value it was given, not the previous state of the flag.
		ServerRequests.abortRequested = abortRequested;
		return abortRequested;
	}

	static void abortCurrentRequest() {
		// Called by the timer task on its own thread. It does not take the class lock, so it can
		// close the connection while fetchBytesFromUrl still holds that lock.
		cancelRequest();
	}

	private static void cancelRequest() {
		// Closes the connection and then nulls the shared field. Only an IOException from close is
		// caught and logged.
		DebugLog.log("Cancelling request");
		try {
			connection.close();
			connection = null;
		} catch (IOException e) {
			DebugLog.log("Error cancelling request " + e.toString());
		}
	}

	public static byte[] readPacket(InputStream in, int contentLength,
			boolean doDecrypt) throws Exception {
		// Reads one response packet into a byte array and stops once it has at least the length
		// given by the int at offset 2, or at end of stream. With doDecrypt, it returns only the
		// body that follows the 10-byte header, sized by the int at offset 6. Without it, the
		// whole buffer is returned.
		ByteArrayOutputStream bos = null;
		byte[] buf = null;

		// size starts at 6, just enough to hold the length field read at offset 2. It is raised to
		// that value once six bytes are in.
		int readNow = 0;
		int size = 6; // Header size; the packet size is read from the header
		int localNow = 0;

		if (contentLength > 0) {
			// With a known length, the buffer is exactly contentLength bytes, and each read asks
			// for the rest of it.
			buf = new byte[contentLength];
			while (readNow < size && localNow != -1) {
				// A read may return fewer bytes than asked for. For example, with contentLength
				// 120, a first read of 4 bytes leaves size at 6 and loops. A second read of 116
				// makes readNow 120, decodes size 120 and ends the loop.
				localNow = in.read(buf, readNow, contentLength - readNow);
				readNow += localNow;
				// Once six bytes are present, the size is decoded again on every pass. It does not
				// change, since those bytes stay in place.
				if (readNow >= 6) {
					size = CryptoUtil.bytesToIntLE(buf, 2);
					DebugLog.log("Size of packet we going to read is : " + size);
				}
			}
		} else {
			// With an unknown length, chunks of at most 256 bytes are appended to bos. For a
			// header size of 600, reads of 256, 256 and up to 256 bytes run until readNow is at
			// least 600, so the result can hold more bytes than that size.
			buf = new byte[256];
			bos = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(in);

			while (readNow < size
					&& (localNow = dis.read(buf, 0, 256)) != -1) {
				bos.write(buf, 0, localNow);
				readNow += localNow;
				// The size == 6 guard decodes the header only once, converting the collected bytes
				// to an array just for that pass.
				if (readNow >= 6 && size == 6) {
					size = CryptoUtil.bytesToIntLE(bos.toByteArray(), 2);
				}
			}
			buf = bos.toByteArray();
		}

		// A first byte other than 0xAA is only logged; the packet is still processed and returned.
		// An empty stream yields a zero-length array, and indexing it here throws.
		if (buf[0] != (byte) 0xAA) {
			DebugLog.log("Unknown packet !!!!");
			// At most 100 bytes are shown, so a 40-byte reply is logged whole and a 500-byte one
			// is cut to 100.
			int scnt = buf.length > 100 ? 100 : buf.length;
			try {
				DebugLog.log("Got packet : " + new String(buf, 0, scnt));
			} catch (Exception exx) {

			}
		} else {
			DebugLog.log("Packet is in mobile boom format");
		}

		// size is reused for the int at offset 6, the body length that follows the header.
		size = CryptoUtil.bytesToIntLE(buf, 6);

		// In decrypt mode, a zero body length returns null rather than an empty array.
		if (size == 0 && doDecrypt) {
			return null;
		}

		if (doDecrypt) {
			// Cut off the 10 byte packet header
			byte[] packtJson = new byte[size];
			// Copies size bytes starting after the header; a buffer shorter than 10 plus size
			// throws here.
			System.arraycopy(buf, 10, packtJson, 0, size);
			return packtJson;
		}

		// Without doDecrypt, which is the mode fetchBytesFromUrl uses, the whole buffer is
		// returned with its header bytes.
		return buf;
	}
}
