/*
 * Stand-in for the app's service host api.musicservice.example (see StandInServer). Requests go by path to the
 * handler of that path; the handlers for the app's start, feedback and support are here:
 * - /Main/AppEntry.ashx: the config files (each file of data/config, "{port}" replaced by the stand-in's own
 *   port, "{edonkeyPort}" by its eDonkey server's), the billing list (data/billing.txt: "content type<TAB>price<TAB>description" lines) and MCC, MNC and
 *   the app version (data/appentry.txt: "key=value" lines);
 * - /Logging/LogFeedback.ashx and /Messaging/RequestSupport.ashx: kept in memory and printed.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MusicServiceHost implements StandInServer.Host {

    private final StandInServer server;
    private final File data;
    private final Map<String, StandInServer.Host> routes = new HashMap<>();
    public final List<Request> feedback = new ArrayList<>();
    public final List<Request> supportRequests = new ArrayList<>();

    public MusicServiceHost(StandInServer server, File dataDir) {
        this.server = server;
        this.data = dataDir;
        route("/Main/AppEntry.ashx", this::appEntry);
        route("/Logging/LogFeedback.ashx", r -> keep(feedback, r));
        route("/Messaging/RequestSupport.ashx", r -> {
            keep(supportRequests, r);
            return new Reply(200, new Packet(7).u32(0).str("").toBytes(), false);
        });
        PurchaseRoutes.register(this, dataDir);
        ChannelRoutes channels = ChannelRoutes.register(this, dataDir);
        SearchRoutes.register(this, dataDir, channels);
        ProfileRoutes.register(this, dataDir, channels);
        MessageRoutes.register(this, dataDir, channels);
        RingtoneRoutes.register(this, dataDir);
        MediaRoutes.register(this, dataDir);
    }

    /** Hands the requests for this path (compared without case) to the handler. */
    public void route(String path, StandInServer.Host handler) {
        routes.put(path.toLowerCase(), handler);
    }

    public Reply handle(Request r) throws IOException {
        StandInServer.Host handler = routes.get(r.path.toLowerCase());
        return handler == null ? Reply.status(404) : handler.handle(r);
    }

    private synchronized Reply keep(List<Request> list, Request r) {
        list.add(r);
        return new Reply(200, new byte[0], false);
    }

    private Reply appEntry(Request r) throws IOException {
        Packet config = new Packet(8);
        File[] files = new File(data, "config").listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        config.u8(files.length);
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // the phone splits the lines at CRLF
            text = text.replace("\r\n", "\n").replace("\n", "\r\n").replace("{port}", String.valueOf(server.getPort()))
                    .replace("{edonkeyPort}", String.valueOf(server.edonkey.getPort()));
            config.str8(f.getName()).str(text);
        }
        List<String[]> prices = new ArrayList<>();
        File billing = new File(data, "billing.txt");
        if (billing.exists()) {
            for (String line : Files.readAllLines(billing.toPath(), StandardCharsets.UTF_8)) {
                if (line.split("\t").length == 3) {
                    prices.add(line.split("\t"));
                }
            }
        }
        Packet billingList = new Packet(65).u32(prices.size());
        for (String[] p : prices) {
            billingList.u32(Long.parseLong(p[0])).u32(0).u8(0).u8(0).str("").str(p[1]).str(p[2]).u32(0);
        }
        Properties entry = new Properties();
        File values = new File(data, "appentry.txt");
        if (values.exists()) {
            entry.load(Files.newBufferedReader(values.toPath(), StandardCharsets.UTF_8));
        }
        byte[] body = new Packet(16).u32(0).bytes(config.toBytes()).bytes(billingList.toBytes())
                .bytes(Packet.buffer(entry.getProperty("mcc", "0")))
                .bytes(Packet.buffer(entry.getProperty("mnc", "0")))
                .bytes(Packet.buffer(entry.getProperty("appVersion", "0"))).toBytes();
        return new Reply(200, body, false);
    }
}
