/*
 * Uploads a local file to the server as one multipart/form-data POST and reports the server's
 * reply to the callback given at construction. upload opens the file, picks a content type and
 * streams the file in 4096-byte chunks while updating the progress form. It then closes the
 * multipart body and checks for HTTP 200. On success it starts an UploadAnswerListener, which
 * later calls deliverFrom with the reply packet or null. In every other outcome, the finally block
 * passes null to the callback itself.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.PeerboxException;
import com.dalnotia.peerbox.visual.Channels.VideoUploader.UploadProgressForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * 
 * This class is used to handle uploading of the videos to the server
 * 
 */

public final class VideoUploader {

	/**
	 * Reset at the start of each upload. The copy loop checks it after every chunk.
	 */
	private boolean cancelled = false;
	private int bytesSent;
	private ByteCallback responseListener;
	private long fileSize;

	/**
	 * Closes the request stream, then sets the flag that stops the copy loop and skips the closing
	 * boundary and the listener.
	 */
	public final void cancel() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			DebugLog.log("Exception in cancelling uplload: " + e.toString());
		}
		cancelled = true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public VideoUploader(ByteCallback pListener) {
		this.responseListener = pListener;
	}

	private OutputStream outputStream;

	public final void upload(String fullPath, String fileName, String title,
			String imei, String tags, int catId,
			UploadProgressForm progressForm, boolean startReceiver)
			throws PeerboxException {

		OutputStream os = null;
		FileConnection fileConnection = null;
		HttpConnection httpConnection = null;
		// set once the listener is started: it reports the reply
		boolean listening = false;

		// A null title becomes "avatar", which is used in the URL and in the part's filename.
		if (title == null) {
			title = "avatar";
		}

		String sourceFileName = fullPath.substring(fullPath.lastIndexOf('/') + 1,
				fullPath.length());

		if (!fullPath.toLowerCase().startsWith("file://localhost/")) {
			fullPath = "file://localhost/" + fullPath;
		}

		String inputFileLocation = fullPath;

		cancelled = false;

		try {
			int contentType = 0;
			
			InputStream inputStream;
			try {

				DebugLog.log("Going to open file : " + inputFileLocation);
				fileConnection = (FileConnection) Connector
						.open(inputFileLocation, Connector.READ);
				fileSize = fileConnection.fileSize();
				
				
				// On platform type 1, files over 500*1024 = 512000 bytes are refused. The
				// PeerboxException passes through the outer catches, but the finally block still
				// closes the file and calls the callback with null.
				if (SettingsManager.getInstance().getPlatformType() == 1 && fileSize > 500* 1024) {
						
					throw new PeerboxException("File size exceeds the limitation", 0);
				}

				inputStream = fileConnection.openInputStream();
			} catch (PeerboxException e) {
				throw e;
			} catch (Exception e) {
				DebugLog.log("Can't open file for reading: "
						+ inputFileLocation);
				throw new PeerboxException("Can't open file", 2);
			}
			
		
			
			bytesSent = 0;
			
			// The content type is 250 when startReceiver is set. Otherwise it is 5 for names
			// ending in "3gp" or "mp4", and 10 for anything else.
			if (startReceiver) {
				
				contentType = 250;
				
			} else {
				contentType = 10;
				if (fileName.toLowerCase().endsWith("3gp") || fileName.toLowerCase().endsWith("mp4")) {
					contentType = 5;
				}
			}


			// The gauge maximum is the file size cast to int, matching bytesSent in setProgress.
			progressForm.showGauge((int) fileSize);

			String boundary = createBoundary();

			String resUrl = "http://uploads.example/upload/UploadFile.ashx?vimei=" + imei + "&Title="
					+ ServerRequests.urlEncode(title) + "&Tags=" + ServerRequests.urlEncode(tags) + "&CategoryID=" + catId + "&ClientVersion="
					+ 97+"&Imei="+SettingsManager.getInstance().getRegistrationId()+"&DeviceType=1&AppID="+1+"&MCC="+SettingsManager.loadCount+"&MNC="+SettingsManager.pendingCount+ "&ContentType=" + contentType;
			DebugLog.log("Upload url: "+resUrl);
			
			httpConnection = (HttpConnection) Connector
					.open(resUrl);
			httpConnection.setRequestMethod(HttpConnection.POST);
			
			httpConnection.setRequestProperty("Content-Type", contentType(boundary));
			
			outputStream = httpConnection.openDataOutputStream();
			
			
			os = outputStream;

			// The body is "--", the boundary, then a CRLF and a Content-Disposition header whose
			// filename is the encoded title followed by fileName. After that come a fixed
			// video/3gpp Content-Type for every type, a blank line and the file bytes.
			os.write(boundaryMarker);
			os.write(boundary.getBytes());
			os.write(lineBreak);
			String tmo = "Content-Disposition: form-data; name=\"file\"; filename=\"" + ServerRequests.urlEncode(title) + fileName + "\"";
			
			os.write(tmo.getBytes());
			os.write(lineBreak);
			
			
			os.write("Content-Type: video/3gpp".getBytes());
			os.write(lineBreak);
			os.write(lineBreak);


			// now copy data from the file into the request body
			byte[] buffer = new byte[4096];
			int c = 0;
			while ((c = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, c);
				bytesSent += c;
				progressForm.setProgress(bytesSent);
				if (cancelled) {
					break;
				}
			}

			// finished sending data
			inputStream.close();
			inputStream = null;

			fileConnection.close();

			// The closing delimiter "--boundary--" is written only for a finished copy.
			if (!cancelled) {
				os.write(lineBreak);
				os.write(boundaryMarker);
				os.write(boundary.getBytes());
				os.write(boundaryMarker);
				os.write(lineBreak);
			}
			

			DebugLog.log("File was upload ended!");
			

			// check for OK response
			int responseCode = httpConnection.getResponseCode();
			String responseMessage = httpConnection.getResponseMessage();
			
			

			DebugLog.log("Message : " + responseMessage);

			// A non-200 answer throws unless the upload was cancelled. The catch below logs it,
			// and the finally block reports null.
			if ((responseCode != HttpConnection.HTTP_OK) && !cancelled) {
				DebugLog.log("Error in file sending Code :" + responseCode);
				throw new IOException();
			}

			if (!cancelled) {
				// wait for server response
				answerListener = new UploadAnswerListener(this, httpConnection.openInputStream());
			
				answerListener.start();
				// From here the listener owns the open connection and the callback, so finally
				// neither closes the connection nor reports null.
				listening = true;
			}

		} catch (IOException e) {

			
			DebugLog.log("IOException in upload video " + e.toString());
		
		} catch (IllegalStateException e) {
			DebugLog.log("IllegalStateException in upload video "
					+ e.toString());

		} finally {
			
			try {
				// the listener still reads the reply from this connection
				if (httpConnection!=null && !listening) {
					httpConnection.close();
					httpConnection=null;
				}
				
				if (fileConnection!=null) {
					fileConnection.close();
					fileConnection = null;
				}
				
			} catch (IOException e) {
				
				DebugLog.log("Uploader panic ! Can't close connecitons");
			
			}

			if (!listening) {
				responseListener.onData(null);
			}
			System.gc();
		}

	}
	
	private UploadAnswerListener answerListener; 

	private void deliver(byte[] resp) {
		responseListener.onData(resp);
	}

	private static final byte[] lineBreak = "\r\n".getBytes();
	private static final byte[] boundaryMarker = "--".getBytes();

	/**
	 * The boundary is twenty dashes plus the current millisecond time in hexadecimal. For example,
	 * a time of 255 would add "ff".
	 */
	private static String createBoundary() {
		return "--------------------"
				+ Long.toString(System.currentTimeMillis(), 16);
	}

	private static String contentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * A static entry point that lets UploadAnswerListener reach the private deliver method.
	 */
	static void deliverFrom(VideoUploader uploader, byte[] resp) {
		uploader.deliver(resp);
	}
}
