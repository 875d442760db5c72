/*
 * Stand-in for the video channels and video accounts of the app's service host api.musicservice.example, and for
 * the upload host uploads.example (see StandInServer). Its data are the files of data/channels, read once when the
 * stand-in starts: channels.txt (the channels), items.txt (their videos and pictures, with the media files and
 * thumbnails of that folder) and users.txt (the accounts). What the phone changes (new accounts, uploads, votes,
 * views, favorites, userpics) is kept while the stand-in runs.
 * - /upload/GetRoot.ashx: the upload categories (the channels); /upload/ChannelsBrowse.ashx: the channels with icons;
 * - /upload/GetChannelItems.ashx (ChannelId, 0 for all: "Just added"), /upload/GetHotPics.ashx (the hot items),
 *   /upload/FavoritesGet.ashx (vimei): a page (Start, 1-based, and Count) of items, newest first;
 * - /upload/GetItemDetails.ashx, /upload/FavoritesAdd.ashx, /upload/ItemVote.ashx (once per account and item: code 8
 *   for a second vote, 9 for a vote on one's own item), /Profiles/SetAvatar.ashx;
 * - /Upload/StreamItem.ashx: the link to the item's file, /upload/Media.ashx (on uploads.example): the file itself;
 * - /profiles/UserLogin.ashx, /Profiles/UserCreate.ashx (code 4: nick taken), /profiles/UserForgotPassword.ashx;
 * - /upload/UploadFile.ashx (POST on uploads.example, multipart): the file becomes a new item of the category sent.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ChannelRoutes {

    static final int VIDEO = 5, PICTURE = 10, AVATAR = 250;
    static final String MUSIC_HOST = "api.musicservice.example";

    static final class Channel {
        long id;
        String name;
        byte[] icon;
    }

    static final class Item {
        long id;
        long channel;
        int type;
        Date date;
        String uploader;
        String title;
        String tags;
        int views;
        int votes;
        boolean hot;
        byte[] content;
        byte[] thumbnail;
    }

    static final class User {
        String nick;
        String password;
        String vimei;
        /** The profile, see ProfileRoutes: gender 0 male, 1 female; -1 for what is not entered. */
        int gender = -1, age = -1, marital = -1, votes;
        String country = "-", city = "", about = "", interests = "";
        final Set<String> friends = new java.util.LinkedHashSet<>();
    }

    private final List<Channel> channels = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, List<Long>> favorites = new HashMap<>();
    private final Set<String> votes = new HashSet<>();
    /** The userpic item of each account (vimei), and the reminders asked for (nicks). */
    public final Map<String, Long> avatars = new HashMap<>();
    public final List<String> reminders = new ArrayList<>();

    /** Adds the routes to the service host; the upload host's requests go to the same routes. */
    public static ChannelRoutes register(MusicServiceHost host, File dataDir) {
        ChannelRoutes c;
        try {
            c = new ChannelRoutes(new File(dataDir, "channels"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        host.route("/upload/GetRoot.ashx", r -> c.reply(c.root()));
        host.route("/upload/ChannelsBrowse.ashx", r -> c.reply(c.browse()));
        host.route("/upload/GetChannelItems.ashx", r -> {
            long channel = number(r, "ChannelId");
            return c.reply(c.page(r, i -> channel == 0 || i.channel == channel));
        });
        host.route("/upload/GetHotPics.ashx", r -> c.reply(c.page(r, i -> i.hot)));
        host.route("/upload/FavoritesGet.ashx", r -> {
            List<Long> mine = c.favoritesOf(param(r, "vimei"));
            return c.reply(c.page(r, i -> mine.contains(i.id)));
        });
        host.route("/upload/GetItemDetails.ashx", r -> {
            Item i = c.item(number(r, "ItemID"));
            return c.reply(i == null ? status(1, "No such item") : c.items(1, java.util.Collections.singletonList(i)));
        });
        host.route("/upload/FavoritesAdd.ashx", r -> c.reply(c.addFavorite(param(r, "vimei"), number(r, "ItemID"))));
        host.route("/upload/ItemVote.ashx", r -> c.reply(c.vote(param(r, "vimei"), number(r, "ItemID"))));
        host.route("/Profiles/SetAvatar.ashx", r -> c.reply(c.setAvatar(param(r, "vimei"), number(r, "ItemID"))));
        host.route("/Upload/StreamItem.ashx", r -> c.reply(c.stream(number(r, "ItemID"))));
        host.route("/upload/Media.ashx", r -> {
            Item i = c.item(number(r, "ItemID"));
            return i == null ? Reply.status(404) : new Reply(200, i.content, true);
        });
        host.route("/profiles/UserLogin.ashx", r -> c.reply(c.login(param(r, "Nick"), param(r, "pass"))));
        host.route("/Profiles/UserCreate.ashx", r -> c.reply(c.create(param(r, "Nick"), param(r, "pass"))));
        host.route("/profiles/UserForgotPassword.ashx", r -> c.reply(c.remind(param(r, "Nick"))));
        host.route("/upload/UploadFile.ashx", c::upload);
        return c;
    }

    /** The upload host uploads.example: its requests are answered by the routes above. */
    public static StandInServer.Host uploads(StandInServer server) {
        return r -> server.getHost(MUSIC_HOST).handle(r);
    }

    ChannelRoutes(File dir) throws IOException {
        for (String[] f : rows(new File(dir, "channels.txt"))) {
            Channel c = new Channel();
            c.id = Long.parseLong(f[0]);
            c.name = f[1];
            c.icon = file(dir, f[2]);
            channels.add(c);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String[] f : rows(new File(dir, "items.txt"))) {
            Item i = new Item();
            i.id = Long.parseLong(f[0]);
            i.channel = Long.parseLong(f[1]);
            i.type = Integer.parseInt(f[2]);
            try {
                i.date = format.parse(f[3]);
            } catch (java.text.ParseException e) {
                throw new IOException("items.txt: bad date " + f[3]);
            }
            i.uploader = f[4];
            i.title = f[5];
            i.tags = f[6];
            i.views = Integer.parseInt(f[7]);
            i.votes = Integer.parseInt(f[8]);
            i.hot = f[9].equals("yes");
            i.content = file(dir, f[10]);
            i.thumbnail = file(dir, f[11]);
            items.add(i);
        }
        for (String[] f : rows(new File(dir, "users.txt"))) {
            User u = new User();
            u.nick = f[0];
            u.password = f[1];
            u.vimei = f[2];
            ProfileRoutes.readProfile(u, f);
            users.put(u.nick, u);
        }
    }

    static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && line.trim().length() > 0) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    private static byte[] file(File dir, String name) throws IOException {
        return name.equals("-") ? null : Files.readAllBytes(new File(dir, name).toPath());
    }

    /** A query parameter, its name compared without case (the phone writes ChannelId and ChannelID). */
    static String param(Request r, String name) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    static long number(Request r, String name) {
        try {
            return Long.parseLong(param(r, name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The phone's packet readers want the reply delimited by the closed connection. */
    private Reply reply(byte[] packet) {
        return new Reply(200, packet, false);
    }

    static byte[] status(int code, String text) {
        return new Packet(7).u32(code).str(text).toBytes();
    }

    synchronized Item item(long id) {
        for (Item i : items) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    User userByVimei(String vimei) {
        for (User u : users.values()) {
            if (u.vimei.equals(vimei)) {
                return u;
            }
        }
        return null;
    }

    /** Type 32: title, thumbnail, the default category, the categories. */
    synchronized byte[] root() {
        Packet p = new Packet(32).str("Channels").str("").u32(channels.isEmpty() ? 0 : channels.get(0).id)
                .u32(channels.size());
        for (Channel c : channels) {
            p.u32(c.id).str(c.name);
        }
        return p.toBytes();
    }

    /** Type 33: the channels; the phone shows the "author" text as the channel's name. */
    synchronized byte[] browse() {
        Packet p = new Packet(33).u32(channels.size()).u32(channels.size());
        for (Channel c : channels) {
            p.u32(c.id).u8(0);
            date(p, newest(c.id));
            p.str(c.name).str("").str("");
            thumbnail(p, c.icon);
        }
        return p.toBytes();
    }

    private Date newest(long channel) {
        Date newest = new Date(0);
        for (Item i : items) {
            if (i.channel == channel && i.date.after(newest)) {
                newest = i.date;
            }
        }
        return newest;
    }

    /** One page (Start 1-based, Count) of the items that match, newest first, with the total. */
    synchronized byte[] page(Request r, Predicate<Item> which) {
        List<Item> all = items.stream().filter(which).sorted(Comparator.comparing((Item i) -> i.date).reversed())
                .collect(Collectors.toList());
        int start = (int) Math.max(1, number(r, "Start"));
        int count = (int) number(r, "Count");
        count = count < 0 ? all.size() : count;
        List<Item> page = all.subList(Math.min(start - 1, all.size()), Math.min(start - 1 + count, all.size()));
        return items(all.size(), page);
    }

    /** Type 34: the total, then the items. */
    private byte[] items(int total, List<Item> list) {
        Packet p = new Packet(34).u32(total).u32(list.size());
        for (Item i : list) {
            p.u32(i.id);
            date(p, i.date);
            p.u32(0).u32(i.content == null ? 0 : i.content.length).u32(i.type).u32(i.views).u8(1).u8(i.votes).u8(0)
                    .str(i.title).str(i.uploader).str(i.tags);
            thumbnail(p, i.thumbnail);
        }
        return p.toBytes();
    }

    /** Year (two digits), month, day, hour, minute, second, a byte each. */
    @SuppressWarnings("deprecation")
    private static void date(Packet p, Date d) {
        p.u8(d.getYear() % 100).u8(d.getMonth() + 1).u8(d.getDate()).u8(d.getHours()).u8(d.getMinutes())
                .u8(d.getSeconds());
    }

    private static void thumbnail(Packet p, byte[] image) {
        if (image == null) {
            p.u8(0);
        } else {
            p.u8(1).u32(image.length).bytes(image);
        }
    }

    synchronized List<Long> favoritesOf(String vimei) {
        return new ArrayList<>(favorites.getOrDefault(vimei, new ArrayList<>()));
    }

    synchronized byte[] addFavorite(String vimei, long id) {
        if (userByVimei(vimei) == null || item(id) == null) {
            return status(1, "Unknown account or item");
        }
        List<Long> mine = favorites.computeIfAbsent(vimei, v -> new ArrayList<>());
        if (!mine.contains(id)) {
            mine.add(id);
        }
        return status(0, "");
    }

    synchronized byte[] vote(String vimei, long id) {
        User u = userByVimei(vimei);
        Item i = item(id);
        if (u == null || i == null) {
            return status(1, "Unknown account or item");
        }
        if (u.nick.equals(i.uploader)) {
            return status(9, "You can't vote for your own item");
        }
        if (!votes.add(vimei + " " + id)) {
            return status(8, "You have already voted for this item");
        }
        i.votes++;
        return status(0, "");
    }

    synchronized byte[] setAvatar(String vimei, long id) {
        Item i = item(id);
        if (userByVimei(vimei) == null || i == null || i.type != PICTURE) {
            return status(1, "Only a picture can be a userpic");
        }
        avatars.put(vimei, id);
        return status(0, "");
    }

    /** Type 12: the link to the item's file; each request counts as a view. */
    synchronized byte[] stream(long id) {
        Item i = item(id);
        if (i == null) {
            return status(1, "No such item");
        }
        i.views++;
        return Packet.buffer("http://uploads.example/upload/Media.ashx?ItemID=" + id);
    }

    synchronized byte[] login(String nick, String password) {
        User u = users.get(nick);
        if (u == null || !u.password.equals(password)) {
            return status(1, "The nickname/password combination was not found.");
        }
        return Packet.buffer(u.vimei);
    }

    synchronized byte[] create(String nick, String password) {
        if (nick == null || password == null || nick.length() == 0) {
            return status(1, "Nick and password are needed");
        }
        if (users.containsKey(nick)) {
            return status(4, "Nickname already taken");
        }
        User u = new User();
        u.nick = nick;
        u.password = password;
        u.vimei = "V" + (2001 + users.size());
        users.put(nick, u);
        return Packet.buffer(u.vimei);
    }

    synchronized byte[] remind(String nick) {
        if (!users.containsKey(nick)) {
            return status(1, "No such nickname");
        }
        reminders.add(nick);
        System.out.println("stand-in: password of " + nick + " sent by SMS");
        return status(0, "");
    }

    /** The multipart POST: its one part becomes a new item (or the account's userpic, content type 250). */
    synchronized Reply upload(Request r) {
        User u = userByVimei(param(r, "vimei"));
        byte[] content = part(r);
        int type = (int) number(r, "ContentType");
        if (u == null || content == null) {
            return reply(status(1, "Upload refused"));
        }
        Item i = new Item();
        i.id = items.stream().mapToLong(x -> x.id).max().orElse(0) + 1;
        i.channel = number(r, "CategoryID");
        i.type = type == AVATAR ? PICTURE : type;
        i.date = new Date();
        i.uploader = u.nick;
        i.title = param(r, "Title") == null ? "" : param(r, "Title");
        i.tags = param(r, "Tags") == null ? "" : param(r, "Tags");
        i.content = content;
        items.add(i);
        if (type == AVATAR) {
            avatars.put(u.vimei, i.id);
        }
        return reply(status(0, "Uploaded"));
    }

    /** The bytes of the first part of a multipart/form-data body, or null. */
    static byte[] part(Request r) {
        String type = r.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] end = ("\r\n--" + type.substring(b + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) {
            return null;
        }
        start += 4;
        int stop = indexOf(body, end, start);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, start, (stop < 0 ? body.length : stop) - start);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
