/*
 * Stand-in for the search of main-menu item Search (routes of MusicServiceHost, and of PeerHost for the proxy):
 * - /Catalog/Search.ashx: the songs of data/catalog.txt whose title, artist or album holds the Term (type 2);
 * - /Upload/Search.ashx: the items of the video channels (data/channels, see ChannelRoutes) of the ContentType
 *   (5 videos, with the paid ones, or 10 pictures) whose title or tags hold the Term (type 34);
 *   /Ringtones/Search.ashx is RingtoneRoutes'. All three answer the page from the 1-based Start (the phone sends 0)
 *   with Count items;
 * - /Utils/CheckContent.ashx: the flag of the Filename in data/content-checks.txt ("file name<TAB>flag" lines: OK,
 *   PA offensive, CP copyrighted; a file not listed is OK), as type 12;
 * - the proxy's XML search (a POST to the peer, path /): the files of data/shared (the P2P files, which PeerHost
 *   serves by hash through p2http.pl) whose names hold all the KeyWords, of a Format extension and at most Size
 *   bytes, as <Packet><Reply>...</Reply></Packet> with a Content-Length;
 * - for PeerHost's p2http.pl: the first request of a phone (X-USERID) for a file listed in data/p2p-queue.txt
 *   ("file name<TAB>progress" lines) gets the status "queued" with that progress (0-100) instead of data, as a proxy
 *   answers while it still fetches the file; the phone asks again when it next connects to its eDonkey server.
 * The files are read on every request.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SearchRoutes {

    public static void register(MusicServiceHost host, File dataDir, ChannelRoutes channels) {
        host.route("/Catalog/Search.ashx", r -> new Reply(200, songs(r, new File(dataDir, "catalog.txt")), false));
        host.route("/Upload/Search.ashx", r -> {
            long type = ChannelRoutes.number(r, "ContentType");
            String term = term(r);
            return new Reply(200, channels.page(page(r), i -> (i.type == type || type == ChannelRoutes.VIDEO
                    && i.type == 11) && (i.title + " " + i.tags).toLowerCase(Locale.ROOT).contains(term)), false);
        });
        host.route("/Utils/CheckContent.ashx", r -> new Reply(200, Packet.buffer(check(dataDir,
                ChannelRoutes.param(r, "Filename"))), false));
    }

    private static String term(Request r) {
        String term = ChannelRoutes.param(r, "Term");
        return term == null ? "" : term.toLowerCase(Locale.ROOT).trim();
    }

    /** The request with Start 0 read as the first item. */
    private static Request page(Request r) {
        Request copy = new Request();
        copy.params.putAll(r.params);
        copy.params.put("Start", String.valueOf(Math.max(1, ChannelRoutes.number(r, "Start"))));
        return copy;
    }

    /** Type 2: the matching songs of the catalog, without covers. */
    private static byte[] songs(Request r, File file) throws IOException {
        String term = term(r);
        List<CatalogHost.Song> all = new CatalogHost.Catalog(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                .songs.values().stream().filter(s -> (s.title + " " + s.album.artist.name + " " + s.album.title)
                        .toLowerCase(Locale.ROOT).contains(term)).collect(Collectors.toList());
        int start = (int) Math.max(1, ChannelRoutes.number(r, "Start"));
        long count = ChannelRoutes.number(r, "Count");
        List<CatalogHost.Song> page = all.subList(Math.min(start - 1, all.size()),
                (int) Math.min(all.size(), count < 0 ? all.size() : start - 1 + count));
        Packet p = new Packet(2).u32(page.size());
        for (CatalogHost.Song s : page) {
            p.u32(s.id).str(s.title).str(s.album.artist.name).str(s.album.title).u32(s.duration).str8(s.price)
                    .u32(s.size).u32(s.album.year).u32(s.bitrate).u8(0).str(CatalogHost.Catalog.fileName(s)).u8(0);
        }
        return p.toBytes();
    }

    private static String check(File dataDir, String fileName) throws IOException {
        File file = new File(dataDir, "content-checks.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length == 2 && f[0].equals(fileName)) {
                    return f[1].trim();
                }
            }
        }
        return "OK";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** The proxy's answer to the XML search the phone posts. */
    static Reply proxySearch(Request r, EdonkeyServer edonkey) throws IOException {
        String xml = new String(r.body, StandardCharsets.UTF_8);
        String[] words = tag(xml, "KeyWords").toLowerCase(Locale.ROOT).split("\\s+");
        List<String> formats = Arrays.asList(tag(xml, "Format").toLowerCase(Locale.ROOT).split(","));
        long max = Long.parseLong(tag(xml, "Size"));
        StringBuilder out = new StringBuilder("<Packet>");
        for (File f : edonkey.sharedFiles()) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (Arrays.stream(words).allMatch(name::contains) && f.length() <= max
                    && formats.contains(name.substring(name.lastIndexOf('.') + 1))) {
                int bitrate = EdonkeyServer.bitrate(f);
                out.append("<Reply><Title>").append(f.getName()).append("</Title><Hash>")
                        .append(EdonkeyServer.hex(EdonkeyServer.hash(f))).append("</Hash><Sources>1</Sources><Bitrate>")
                        .append(bitrate).append("</Bitrate><Duration>")
                        .append(bitrate > 0 ? f.length() * 8 / 1000 / bitrate : 0).append("</Duration><Size>")
                        .append(f.length()).append("</Size></Reply>");
            }
        }
        return new Reply(200, out.append("</Packet>").toString().getBytes(StandardCharsets.UTF_8), true);
    }

    /** The files (path and phone) that have had their "queued" answer. */
    private static final Set<String> queuedOnce = ConcurrentHashMap.newKeySet();

    /** The status packet "queued" (10 bytes: '*', progress, no redirect, server 0), or null for data. */
    static Reply queued(Request r, File file, File dataDir) throws IOException {
        File list = new File(dataDir, "p2p-queue.txt");
        if (list.exists()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length == 2 && f[0].equals(file.getName())
                        && queuedOnce.add(file.getAbsolutePath() + " " + r.headers.get("x-userid"))) {
                    return new Reply(200, new Packet(7).u8('*').u8(Integer.parseInt(f[1].trim())).u8(0).u8(0).toBytes(),
                            true);
                }
            }
        }
        return null;
    }

    private SearchRoutes() {
    }
}
