/*
 * Part of the stand-in server (see StandInServer): one HTTP reply. The phone code's readers differ: the installer
 * wants a Content-Length, the app's packet readers want the body delimited by the closed connection.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;

public class Reply {

    public final int status;
    public final byte[] body;
    public final boolean contentLength;

    public Reply(int status, byte[] body, boolean contentLength) {
        this.status = status;
        this.body = body;
        this.contentLength = contentLength;
    }

    public static Reply status(int status) {
        return new Reply(status, new byte[0], true);
    }

    void write(OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        head.append("Content-Type: application/octet-stream\r\nConnection: close\r\n");
        if (contentLength) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        StandInServer.write(out, head.append("\r\n").toString());
        out.write(body);
        out.flush();
    }
}
