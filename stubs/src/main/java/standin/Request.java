/*
 * Part of the stand-in server (see StandInServer): one HTTP request as a proxy receives it.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    public String method;
    public String host;
    public String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    public byte[] body = new byte[0];

    public String param(String name) {
        return params.get(name);
    }

    /** Reads one request; the target may hold unencoded spaces, so the request line is split leniently. */
    static Request read(InputStream in) throws IOException {
        String line = StandInServer.readLine(in);
        if (line == null || line.indexOf(' ') < 0) {
            return null;
        }
        Request r = new Request();
        r.method = line.substring(0, line.indexOf(' '));
        String target = line.substring(line.indexOf(' ') + 1);
        int version = target.lastIndexOf(" HTTP/");
        if (version >= 0) {
            target = target.substring(0, version);
        }
        String header;
        while ((header = StandInServer.readLine(in)) != null && header.length() > 0) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                r.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
        }
        if (target.startsWith("http://")) {
            target = target.substring("http://".length());
            int slash = target.indexOf('/');
            r.host = slash < 0 ? target : target.substring(0, slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else {
            r.host = r.headers.get("host");
        }
        if (r.host != null && r.host.indexOf(':') >= 0) {
            r.host = r.host.substring(0, r.host.indexOf(':'));
        }
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            r.parseQuery(target.substring(q + 1));
        }
        String length = r.headers.get("content-length");
        // a POST without Content-Length has no body (the phone's p2http.pl requests)
        if ("POST".equals(r.method) && length != null) {
            r.body = StandInServer.readBody(in, Integer.parseInt(length));
        }
        return r;
    }

    void parseQuery(String query) {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2b"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }
}
