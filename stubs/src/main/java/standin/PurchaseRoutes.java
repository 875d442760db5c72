/*
 * Stand-in for the store's part of api.musicservice.example (see MusicServiceHost, which hands these paths here):
 * - /Catalog/DownloadSongURL.ashx (SongId) and /upload|/ringtones/DownloadItem.ashx (ItemID): the download link of a
 *   file, looked up in data/downloads.txt ("kind<TAB>id<TAB>file" lines, kind song, upload or ringtones, id * for
 *   any id, the file's path in data); a song's link carries its size after a backslash. No file: 404.
 * - /Files/Get.ashx (Name): the ranged file server for those links, only the files that downloads.txt names; a
 *   Range "bytes=a-b" (b inclusive, cut at the end of the file) is answered 206 with Content-Length.
 * - /Purchase/RegisterPurchase.ashx: the billing service. It answers "not paid" (an error packet, code 1), unless
 *   a test has called setPaid(true); then code 0.
 * - /Purchase/RegisterBonus.ashx: counts the bonus songs used, by ItemID.
 * - /Messaging/AddToWishList.ashx and the logging paths /Logging/LogP2PDownloadStart.ashx, LogP2PDownloadEnd.ashx,
 *   LogIdentify.ashx, LogIdentifyP2P.ashx and LogSMSAttempt.ashx: kept in memory and printed.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PurchaseRoutes {

    private static final Map<MusicServiceHost, PurchaseRoutes> OF = new IdentityHashMap<>();
    private static final String FILES = "/Files/Get.ashx";

    private final File data;
    private boolean paid;
    public final List<Request> purchases = new ArrayList<>();
    public final Map<String, Integer> bonusUses = new HashMap<>();
    public final List<Request> wishlist = new ArrayList<>();
    public final List<Request> logs = new ArrayList<>();

    private PurchaseRoutes(File dataDir) {
        data = dataDir;
    }

    /** Hands the store's paths of the music service to a new PurchaseRoutes. */
    public static void register(MusicServiceHost host, File dataDir) {
        PurchaseRoutes p = new PurchaseRoutes(dataDir);
        synchronized (OF) {
            OF.put(host, p);
        }
        host.route("/Catalog/DownloadSongURL.ashx", r -> p.link(r, "song", r.param("SongId"), true));
        host.route("/upload/DownloadItem.ashx", r -> p.link(r, "upload", r.param("ItemID"), false));
        host.route("/ringtones/DownloadItem.ashx", r -> p.link(r, "ringtones", r.param("ItemID"), false));
        host.route(FILES, p::file);
        host.route("/Purchase/RegisterPurchase.ashx", p::registerPurchase);
        host.route("/Purchase/RegisterBonus.ashx", p::registerBonus);
        host.route("/Messaging/AddToWishList.ashx", r -> p.keep(p.wishlist, r));
        for (String log : new String[] {"LogP2PDownloadStart", "LogP2PDownloadEnd", "LogIdentify", "LogIdentifyP2P",
            "LogSMSAttempt"}) {
            host.route("/Logging/" + log + ".ashx", r -> p.keep(p.logs, r));
        }
    }

    /** The store's routes of that music service host. */
    public static PurchaseRoutes of(MusicServiceHost host) {
        synchronized (OF) {
            return OF.get(host);
        }
    }

    /** For tests only: the billing service answers "paid" from now on (or "not paid" again). */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    private synchronized Reply keep(List<Request> list, Request r) {
        list.add(r);
        return new Reply(200, new byte[0], false);
    }

    private synchronized Reply registerPurchase(Request r) {
        purchases.add(r);
        Packet answer = paid ? new Packet(7).u32(0).str("") : new Packet(7).u32(1).str("Payment not received.");
        return new Reply(200, answer.toBytes(), false);
    }

    private synchronized Reply registerBonus(Request r) {
        bonusUses.merge(r.param("ItemID"), 1, Integer::sum);
        return new Reply(200, new Packet(7).u32(0).str("").toBytes(), false);
    }

    /** The lines of downloads.txt, split at the tabs. */
    private List<String[]> downloads() throws IOException {
        List<String[]> lines = new ArrayList<>();
        File list = new File(data, "downloads.txt");
        if (list.exists()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                if (line.split("\t").length == 3) {
                    lines.add(line.split("\t"));
                }
            }
        }
        return lines;
    }

    private Reply link(Request r, String kind, String id, boolean withSize) throws IOException {
        for (String[] f : downloads()) {
            File file = new File(data, f[2]);
            if (f[0].equals(kind) && (f[1].equals("*") || f[1].equals(id)) && file.isFile()) {
                String link = "http://" + r.host + FILES + "?Name=" + f[2] + (withSize ? "\\" + file.length() : "");
                return new Reply(200, Packet.buffer(link), false);
            }
        }
        return Reply.status(404);
    }

    private Reply file(Request r) throws IOException {
        String name = r.param("Name");
        if (downloads().stream().noneMatch(f -> f[2].equals(name))) {
            return Reply.status(404);
        }
        File file = new File(data, name);
        byte[] all = Files.readAllBytes(file.toPath());
        String range = r.headers.get("range");
        if (range == null || !range.startsWith("bytes=")) {
            return new Reply(200, all, true);
        }
        String[] ends = range.substring("bytes=".length()).split("-");
        int from = Integer.parseInt(ends[0].trim());
        int to = ends.length > 1 ? Math.min(Integer.parseInt(ends[1].trim()), all.length - 1) : all.length - 1;
        if (from > to) {
            return Reply.status(416);
        }
        return new Reply(206, Arrays.copyOfRange(all, from, to + 1), true);
    }
}
