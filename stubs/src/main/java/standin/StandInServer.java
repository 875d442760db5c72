/*
 * Stand-in for the servers that the phone code calls by fixed host name (www.mobile-service.example, ...).
 * The emulator's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): every request
 * arrives with an absolute URI and is handed to the host it names. Its data lives in files of one folder.
 *
 * Usage: java -cp stubs/target/classes standin.StandInServer [port] [dataDir]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInServer implements Runnable {

    /** One stand-in host: answers the requests sent to its name. */
    public interface Host {
        Reply handle(Request request) throws IOException;
    }

    private final ServerSocket socket;
    private final Map<String, Host> hosts = new HashMap<>();
    /** The eDonkey server of the app's server list, on the next port (a free one when port is 0). */
    public final EdonkeyServer edonkey;

    public StandInServer(int port, File dataDir) throws IOException {
        socket = new ServerSocket(port);
        edonkey = new EdonkeyServer(port == 0 ? 0 : port + 1, dataDir);
        hosts.put("127.0.0.1", new PeerHost(edonkey, dataDir));
        hosts.put("www.mobile-service.example", new InstallerHost(dataDir));
        hosts.put("api.service.example", new ServiceHost(dataDir));
        hosts.put("api.musicservice.example", new MusicServiceHost(this, dataDir));
        hosts.put("catalog.example", new CatalogHost(dataDir));
        hosts.put("uploads.example", ChannelRoutes.uploads(this));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public Host getHost(String name) {
        return hosts.get(name);
    }

    /** Starts serving on a daemon thread. */
    public StandInServer start() {
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
        edonkey.close();
    }

    public void run() {
        edonkey.start();
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request request = Request.read(in);
            if (request == null) {
                return;
            }
            Host host = hosts.get(request.host);
            Reply reply = host == null ? Reply.status(404) : host.handle(request);
            System.out.println("stand-in: " + request.host + request.path + " " + request.params + " -> "
                    + reply.status);
            reply.write(s.getOutputStream());
        } catch (IOException e) {
            System.out.println("stand-in: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StandInServer server = new StandInServer(port, data);
        System.out.println("stand-in listening on 127.0.0.1:" + server.getPort() + ", eDonkey on "
                + server.edonkey.getPort() + ", data " + data);
        server.run();
    }

    /** Reads a request body of the given length, or until the client closes when it is unknown. */
    static byte[] readBody(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((length < 0 || out.size() < length)
                && (n = in.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
