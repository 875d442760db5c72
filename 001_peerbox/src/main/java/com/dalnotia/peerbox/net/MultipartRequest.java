/*
 * Builds a multipart/form-data body holding one file part and writes it to an HttpConnection. The
 * constructor prepares the closing boundary, and addFile appends the part headers and keeps the
 * file bytes. getLength and flush both read the stored data, so addFile must be called before
 * either of them. The same boundary string has to go into getContentType for the request header,
 * so the server can split the body.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.DebugLog;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class MultipartRequest {
    private HttpConnection connection;
    private String boundary = null;
    private StringBuffer head;
    private StringBuffer footer;
    private byte[] data;


    public MultipartRequest(final HttpConnection connection, final String boundary) {
        if (connection == null) {
            throw new IllegalArgumentException("HttpConnection is required.");
        }

        if (boundary == null || boundary.length() == 0) {
            throw new IllegalArgumentException("Boundary stream is required.");
        }

        this.connection = connection;
        this.boundary = boundary;

        head = new StringBuffer();

        footer = new StringBuffer();
        // The footer starts with CRLF so that the closing boundary begins on its own line after
        // the raw file bytes.
        footer.append("\r\n");
        footer.append("--").append(boundary).append("--").append("\r\n");
    }

    public final void addFile(final String fieldName, final String contentType,
                             final String fileName, final byte[] data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be null.");
        }

        if (fileName == null || fileName.length() == 0) {
            throw new IllegalArgumentException("File name cannot be null or empty.");
        }

        head.append("--").append(this.boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"");
        head.append("\r\n");

        if (contentType != null) {
            head.append("Content-Type: ").append(contentType );
            head.append("\r\n");
        }

        // The blank line ends the part headers, and the file bytes follow it directly.
        head.append("\r\n");
        this.data = data;


    }
    public final long getLength() {
        // Head and footer are counted in characters, while flush writes their getBytes() output.
        // The two totals agree only when the header text is single-byte in the platform encoding.
        return (long) (head.length()+data.length+footer.length());
    }
    public final void flush() throws IOException {
    	DebugLog.log("Flushing the HTTP packet");
    	// Writes head, data and footer in that order. The stream is neither flushed nor closed
    	// here.
    	DataOutputStream dos = connection.openDataOutputStream();
    	dos.write(head.toString().getBytes());
    	dos.write(data);
    	dos.write(footer.toString().getBytes());
    }

    

    /**
     * Create a boundary string.
     *
     * @return value for the boundary
     */
    public static String createBoundary() {
        // The result is 20 dashes followed by the current time in milliseconds written in base 16.
        // For example, 255 ms gives the dashes followed by "ff".
        StringBuffer sb = new StringBuffer();
        sb.append("--------------------");
        sb.append(Long.toString(System.currentTimeMillis(), 0x10));
        return sb.toString();
    }

    /**
     * Constructs and returns the proper content type of the HTTP request.
     *
     * @param boundary a boundary string
     * @return a content-type string based on the given boundary
     */
    public static String getContentType(final String boundary) {
        // Part delimiters written by addFile and the footer put another "--" in front of this same
        // value.
        return "multipart/form-data; boundary=" + boundary;
    }

    
}
