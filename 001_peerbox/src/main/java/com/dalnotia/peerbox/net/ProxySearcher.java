/*
 * Sends search queries to the current proxy as a UTF-8 XML POST and passes the parsed results to
 * SearchManager.addEd2kResults, where null signals failure or timeout. search starts a
 * low-priority thread unless one is busy; in that case it keeps only the latest request, which
 * runs from performSearch's finally block once the current search ends. A 60 s timer guards the
 * wait for the response code. The body is then read synchronously by a ProxyResponseReader, which
 * calls back into handleResponse. Any IOException moves the protocol client on to its next proxy.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.protocol.PacketBuilder;
import com.dalnotia.peerbox.protocol.XmlParser;
import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LabeledValue;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.Task;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ProxySearcher {
	private HttpConnection connection;
	private DataOutputStream output;
	private boolean cancelled;
	private SearchManager host;
	private CustomTimer timeout;
	private ProxyResponseReader listener;
	
	private boolean busy;
	private LabeledValue pendingSearch;
	
	public ProxySearcher(SearchManager host) {
		this.host = host;
		busy = false;
	}
	
	public final void search(final String string,final int type)
	{
		if(busy)
		{
			// A newer request made while busy overwrites an older pending one, so only the last
			// request waits.
			pendingSearch = new LabeledValue(string, type);
			return;
		}
		Thread toRun = new Thread(new Runnable() {
			public final void run() 
			{
				DebugLog.log("Trying to send new search to the proxy");
				performSearch(new LabeledValue(string, type));
				// busy is cleared only after performSearch returns, which includes any pending
				// searches chained inside it.
				busy = false;
			}
		});
		toRun.setPriority(Thread.MIN_PRIORITY);
		toRun.start();
	}

	private void performSearch(LabeledValue toSearch)
	{
		try{
			busy = true;
			DebugLog.log("Sending search to proxy: "+toSearch.label + " Search type: "+toSearch.count);
			cancelled = false;
			// Any earlier timer is stopped before it is replaced, so it cannot cancel this new
			// search.
			if(timeout!=null)
				timeout.stopTimer();
			timeout = new CustomTimer();
			timeout.setListener(new Task(){
				public final void run()
				{
					// On timeout the search is cancelled and null results are reported. Because
					// cancelled is then true, the catch block below does not report a second time.
					cancelSearch();
					host.addEd2kResults(null);
				}
			});
			String xml = PacketBuilder.buildSearchPacket(toSearch.label,
					toSearch.count);
			String url = SettingsManager.getInstance().getProtocolClient().currentProxy().getHost()+":"+SettingsManager.getInstance().getProtocolClient().currentProxy().getPort();
			DebugLog.log("URL: http://"+url);
			connection = (HttpConnection) Connector.open("http://"+url);
			connection.setRequestMethod(HttpConnection.POST);
			// The length is the UTF-8 byte count, which matches the bytes written below rather
			// than the string's character count.
			connection.setRequestProperty("Content-Length", ""
					+ xml.getBytes("UTF-8").length);
			DataOutputStream output = connection
					.openDataOutputStream();
			output.write(xml.getBytes("UTF-8"));
			
			int rc;
			// The timer covers only getResponseCode; reading the body afterwards has no time
			// limit.
			timeout.startOnce(60000);
			DebugLog.log("Waiting for responce...");
			rc = connection.getResponseCode();
			timeout.stopTimer();
			timeout = null;
			if (cancelled)
				return;
			// A non-200 code goes through the catch block, so it also reports failure and switches
			// to the next proxy.
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("Wrong responce code: " + rc);
			}
			DebugLog.log("Server responce code: " + rc);
			
			if (listener != null)
				listener.cancel(true);
			listener = new ProxyResponseReader(this, connection);
			// run() is called directly, so performSearch returns only after the response has been
			// read and handled.
			listener.run();
		} catch(IOException ex)
		{			
			DebugLog.log("Error in proxy search: " + ex.toString());
			if(timeout!=null)
				timeout.stopTimer();
			if(!cancelled)
			{
				host.addEd2kResults(null);
			}
			SettingsManager.getInstance().getProtocolClient().nextProxy();
		}
		finally
		{
			// A queued search runs here on the same thread by recursion, with busy still true,
			// even after a failed search.
			if(pendingSearch!=null)
			{
				LabeledValue val = pendingSearch;
				pendingSearch = null;
				performSearch(val);
			}
		}
		DebugLog.log("Proxy search completed for: "+toSearch.label + " type: "+toSearch.count);
		
		
	}

	public final void cancelSearch() {
		DebugLog.log("Cancelling search...");
		try
		{
			cancelled = true;
			if(listener!=null)
				listener.cancel(true);
			if(output!=null)
				output.close();
			if(connection!=null)
				connection.close();
		}catch(IOException ex)
		{
			DebugLog.log("Can't cancel proxy connection: " + connection.toString());
		}
		DebugLog.log("Interrupted in cancel search = " + cancelled);
	}
	private void handleResponse(byte[] bytes)
	{
		// After a cancel, late responses are dropped, including the null that signals a failed
		// read.
		if (cancelled)
			return;
		DebugLog.log("Interrupted in readResponce = " + cancelled);
		if (bytes == null)
		{
			// reading the answer failed
			host.addEd2kResults(null);
			return;
		}
		
		//get zipped answer
		if(bytes[0] == 120 && bytes[1] == -100)
		{
			DebugLog
					.log("Packet is zipped. Starting unzip process.");
			DebugLog.log("Size of packet before unzip: "
					+ bytes.length);
			try
			{
				bytes = ByteUtil.decompress(bytes);
				DebugLog.log("Size of packet after unzipping: "
						+ bytes.length);
			}catch(Exception ex)
			{
				DebugLog.log("Can't decompress the answer: "+ex.toString());
			}
		}
		//placing the results
		DebugLog.log("Got responce("+Thread.currentThread().toString()+"): " + new String(bytes));
		if (host.getResultList()!=null) {
			// While results are parsed, the list's subtitle shows the localized string keyed
			// "prcsg".
			host.getResultList().setSubtitle(LocalizedStrings.getInstance().getString(
					"prcsg"));
		}
		Vector results = XmlParser.parse(bytes);
		host.addEd2kResults(results);
	}

	/**
	 * These package-level accessors let ProxyResponseReader use the searcher's private connection
	 * and response handler.
	 */
	static HttpConnection getConnection(ProxySearcher searcher) {
		return searcher.connection;
	}

	static void handleResponseFrom(ProxySearcher searcher, byte[] bytes) {
		searcher.handleResponse(bytes);
	}

	static HttpConnection setConnection(ProxySearcher searcher, HttpConnection connection) {
		searcher.connection = connection;
		return connection;
	}
}
