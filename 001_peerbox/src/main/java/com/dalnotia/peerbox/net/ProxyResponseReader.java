/*
 * Reads the HTTP response body of its ProxySearcher's current connection and passes the bytes back
 * through ProxySearcher.handleResponseFrom. ProxySearcher calls run() directly rather than
 * starting a thread, so reading happens on the searching thread. cancel(true), called from
 * elsewhere, closes the stream and suppresses the success callback. Whatever happens, the finally
 * block closes the stream and connection and clears the searcher's connection field.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final class ProxyResponseReader extends Thread {
	InputStream input = null;
	private boolean cancelled =false;

	private final ProxySearcher owner;

	public ProxyResponseReader(ProxySearcher proxySearcher, HttpConnection conn) throws IOException {
		owner=proxySearcher;
		input = conn.openInputStream();
	}
	
	public final void cancel(boolean cancel)
	{
		// The flag is set before the stream is closed, so a read that fails because of this close
		// still ends up in the IOException path.
		cancelled = cancel;
		try{
			if(cancel && input!=null)
			{
				input.close();
				DebugLog.log("Input stream in proxy listener has been closed.");
			}
		}catch(IOException ex)
		{
			DebugLog.log("Can't close input stream in listener cancel");
		}
	}
	public final void run() 
	{
		try {
			long size = ProxySearcher.getConnection(owner).getLength();
			// An unknown or zero Content-Length ends the read with no callback at all, but the
			// finally block still closes everything.
			if(size <=0)
			{
				DebugLog.log("Can't get size of the packet ! Aborting !");
				return;
			}
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			long count = 0;
			int rc=0;
			while(count<size)
			{
				// Each read asks for at most the remaining byte count, so nothing past the
				// declared length is consumed. For example, a size of 2500 is read as 1024, 1024
				// and then 452 bytes.
				rc = input.read(chunk,0,(int) Math.min(chunk.length, size - count));
				// An early end of stream stops the loop, and the partial data is still passed on.
				if(rc==-1)
					break;
				received.write(chunk,0,rc);
				count+=rc;
			}
			byte[] toReturn = received.toByteArray();
			if (input != null)
				input.close();
			if(!cancelled)
				ProxySearcher.handleResponseFrom(owner, toReturn);
			DebugLog.log("Listener was interrupted and closed");
		} catch (IOException ex) {
			DebugLog.log("Search listener exception : "+ex.toString());
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					DebugLog.log("Cant close http incoming socket : "+e.toString());
				}
			// Read failures report null, which the searcher forwards to its host as a failed
			// search unless it was cancelled.
			ProxySearcher.handleResponseFrom(owner, null);
		} catch (Exception e) {
			DebugLog.log("Search proxy listener exception :"+e.toString());
		}
		finally
		{
			//close the connection
			
			try {
				if(input!=null)
				{
					input.close();
				}
				if(ProxySearcher.getConnection(owner)!=null)
					ProxySearcher.getConnection(owner).close();
				// Clearing the field stops later cancel calls from touching a closed connection.
				ProxySearcher.setConnection(owner, null);
			}catch (IOException e) {
				DebugLog.log("Can't close connection in finally: "+e.toString());
			}
			
		}
		DebugLog.log("Proxy listener finished its work");
	}
}
