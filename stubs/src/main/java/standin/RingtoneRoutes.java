/*
 * Stand-in for the ringtone service of api.musicservice.example (routes of MusicServiceHost):
 * - /ringtones/GetRoot.ashx: the categories of data/ringtone-categories.txt ("id<TAB>name<TAB>icon file" lines, the
 *   icons in data/ringtone-icons/), each with the query "CategoryID=<id>" that the app appends to Search.ashx (type 49);
 * - /Ringtones/GetHot.ashx (most downloaded first), /Ringtones/GetNew.ashx (latest added first) and
 *   /Ringtones/Search.ashx (CategoryID and/or Term, a part of artist or title) over data/ringtones.txt, one page
 *   from the 1-based Start with Count items, with the total (type 50);
 * - /ringtones/GetItemDetails.ashx: the ringtone ItemID (type 50 with one item), or error 1 (type 7).
 * The files are read on every request.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class RingtoneRoutes {

    private final File data;

    private RingtoneRoutes(File dataDir) {
        data = dataDir;
    }

    public static void register(MusicServiceHost host, File dataDir) {
        RingtoneRoutes r = new RingtoneRoutes(dataDir);
        host.route("/ringtones/GetRoot.ashx", req -> r.root());
        host.route("/Ringtones/GetHot.ashx", req -> r.page(req, r.ringtones().stream()
                .sorted(Comparator.comparingLong((String[] t) -> -Long.parseLong(t[7]))).collect(Collectors.toList())));
        host.route("/Ringtones/GetNew.ashx", req -> r.page(req, r.ringtones().stream()
                .sorted(Comparator.comparing((String[] t) -> t[6]).reversed()).collect(Collectors.toList())));
        host.route("/Ringtones/Search.ashx", req -> r.page(req, r.search(req)));
        host.route("/ringtones/GetItemDetails.ashx", r::details);
    }

    /** The non-comment lines of a data file, split at tabs. */
    private List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.split("\t").length == fields) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private List<String[]> ringtones() throws IOException {
        return rows("ringtones.txt", 8);
    }

    private Reply root() throws IOException {
        List<String[]> categories = rows("ringtone-categories.txt", 3);
        Packet p = new Packet(49).u32(categories.size());
        for (String[] c : categories) {
            p.u32(Long.parseLong(c[0])).str(c[1]);
        }
        p.u32(categories.size());
        for (String[] c : categories) {
            byte[] icon = Files.readAllBytes(new File(new File(data, "ringtone-icons"), c[2]).toPath());
            p.u32(Long.parseLong(c[0])).str(c[1]).str("CategoryID=" + c[0]).u8(1).u32(icon.length).bytes(icon);
        }
        return new Reply(200, p.toBytes(), false);
    }

    private List<String[]> search(Request req) throws IOException {
        String category = req.param("CategoryID");
        String term = req.param("Term") == null ? "" : req.param("Term").toLowerCase(Locale.ROOT);
        return ringtones().stream()
                .filter(t -> category == null || t[1].equals(category))
                .filter(t -> (t[2] + " " + t[3]).toLowerCase(Locale.ROOT).contains(term))
                .collect(Collectors.toList());
    }

    private Reply page(Request req, List<String[]> all) {
        int start = Math.max(1, number(req.param("Start"), 1));
        int count = number(req.param("Count"), all.size());
        List<String[]> page = all.subList(Math.min(start - 1, all.size()), Math.min(start - 1 + count, all.size()));
        return new Reply(200, list(all.size(), page), false);
    }

    private Reply details(Request req) throws IOException {
        for (String[] t : ringtones()) {
            if (t[0].equals(req.param("ItemID"))) {
                List<String[]> one = new ArrayList<>();
                one.add(t);
                return new Reply(200, list(1, one), false);
            }
        }
        return new Reply(200, new Packet(7).u32(1).str("No such ringtone").toBytes(), false);
    }

    /** Type 50: the total, then each ringtone (id, track, added date, volume, locked, starred, year, duration, size, title, artist). */
    private static byte[] list(int total, List<String[]> ringtones) {
        Packet p = new Packet(50).u32(total).u32(ringtones.size());
        for (String[] t : ringtones) {
            String[] d = t[6].split("[- :]");
            p.u32(Long.parseLong(t[0])).u8(0)
                    .u8(Integer.parseInt(d[0]) - 2000).u8(Integer.parseInt(d[1])).u8(Integer.parseInt(d[2]))
                    .u8(Integer.parseInt(d[3])).u8(Integer.parseInt(d[4])).u8(Integer.parseInt(d[5]))
                    .u8(0).u8(0).u8(0).u8(0)
                    .u32(Long.parseLong(t[4])).u32(Long.parseLong(t[5])).str(t[3]).str(t[2]);
        }
        return p.toBytes();
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
