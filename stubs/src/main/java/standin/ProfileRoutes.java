/*
 * Stand-in for the user profiles, friends, messages between users, invitations and recommendations of the app's
 * service host api.musicservice.example (see StandInServer), on the accounts and items of ChannelRoutes: the
 * profiles are columns of data/channels/users.txt (its head names them), the country and interest lists are
 * data/profiles/countries.txt and interests.txt. What the phone changes is kept while the stand-in runs.
 * - /Profiles/UserStats.ashx (vimei): the counts of My Stuff: own items, the friends' items, friends, those who have
 *   the user as a friend, favorites;
 * - /Profiles/UserProfile.ashx (User: a nick, vimei: who asks), /Profiles/UserUpdate.ashx, /Profiles/GetInterests.ashx,
 *   /Main/getCountries.ashx;
 * - /Profiles/AddFriend.ashx (code 1: oneself, 10: already a friend), /Profiles/RemoveFriend.ashx, /Profiles/AddVote.ashx
 *   (once per user: code 8 for a second vote, 9 for a vote for oneself);
 * - the lists, a page (Start, 1-based, and Count) each: profiles/GetFriends.ashx, GetFriendOf.ashx, UsersSearch.ashx
 *   (Name, Country, City, AgeFrom, AgeTo, Gender; empty for any) of profiles, profiles/GetOwnerItems.ashx and
 *   GetFriendsItems.ashx of items;
 * - /upload/RetireItem.ashx, /upload/FavoritesRemove.ashx;
 * - /Messaging/SendMessage.ashx: the message lands in the recipient's inbox (inboxes, by nick);
 * - /Messaging/InviteFriendMultiple.ashx, /Messaging/RecommendFileMultiple.ashx: kept in invitations and
 *   recommendations, and printed (the SMS attempts go to PurchaseRoutes' logs).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ProfileRoutes {

    /** A message from one user to another, as the recipient's inbox keeps it. */
    public static final class Message {
        public final long id;
        public final String from, to, text;
        public final Date date = new Date();

        Message(long id, String from, String to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private final ChannelRoutes channels;
    private final Map<String, String> countries = new LinkedHashMap<>();
    private final Map<String, String> interests = new LinkedHashMap<>();
    private final Set<String> votes = new HashSet<>();
    /** The messages to each user (by nick), oldest first. */
    public final Map<String, List<Message>> inboxes = new LinkedHashMap<>();
    public final List<Request> invitations = new ArrayList<>();
    public final List<Request> recommendations = new ArrayList<>();

    private static final Map<MusicServiceHost, ProfileRoutes> OF = new java.util.IdentityHashMap<>();

    /** The profile routes of that music service host. */
    public static ProfileRoutes of(MusicServiceHost host) {
        synchronized (OF) {
            return OF.get(host);
        }
    }

    public static ProfileRoutes register(MusicServiceHost host, File dataDir, ChannelRoutes channels) {
        ProfileRoutes p;
        try {
            p = new ProfileRoutes(new File(dataDir, "profiles"), channels);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        synchronized (OF) {
            OF.put(host, p);
        }
        host.route("/Profiles/UserStats.ashx", r -> p.reply(p.stats(param(r, "vimei"))));
        host.route("/Profiles/UserProfile.ashx", r -> p.reply(p.profile(param(r, "vimei"), param(r, "User"))));
        host.route("/Profiles/UserUpdate.ashx", r -> p.reply(p.update(r)));
        host.route("/Profiles/GetInterests.ashx", r -> p.reply(p.pairs(17, p.interests)));
        host.route("/Main/getCountries.ashx", r -> p.reply(p.pairs(18, p.countries)));
        host.route("/Profiles/AddFriend.ashx", r -> p.reply(p.addFriend(param(r, "vimei"), param(r, "User"))));
        host.route("/Profiles/RemoveFriend.ashx", r -> p.reply(p.removeFriend(param(r, "vimei"), param(r, "User"))));
        host.route("/Profiles/AddVote.ashx", r -> p.reply(p.vote(param(r, "vimei"), param(r, "User"))));
        host.route("/profiles/GetFriends.ashx", r -> p.reply(p.users(r, u -> p.me(r).friends.contains(u.nick))));
        host.route("/profiles/GetFriendOf.ashx", r -> p.reply(p.users(r, u -> u.friends.contains(p.me(r).nick))));
        host.route("/profiles/UsersSearch.ashx", r -> p.reply(p.users(r, p.search(r))));
        host.route("/profiles/GetOwnerItems.ashx", r -> {
            String nick = p.me(r).nick;
            return p.reply(channels.page(r, i -> i.uploader.equals(nick)));
        });
        host.route("/profiles/GetFriendsItems.ashx", r -> {
            Set<String> friends = new HashSet<>(p.me(r).friends);
            return p.reply(channels.page(r, i -> friends.contains(i.uploader)));
        });
        host.route("/upload/RetireItem.ashx", r -> p.reply(p.retire(ChannelRoutes.number(r, "ItemID"))));
        host.route("/upload/FavoritesRemove.ashx",
                r -> p.reply(p.removeFavorite(param(r, "vimei"), ChannelRoutes.number(r, "ItemID"))));
        host.route("/Messaging/SendMessage.ashx",
                r -> p.reply(p.send(param(r, "vimei"), param(r, "User"), param(r, "Message"))));
        host.route("/Messaging/InviteFriendMultiple.ashx", r -> p.keep(p.invitations, r, "mobilenumbers"));
        host.route("/Messaging/RecommendFileMultiple.ashx", r -> p.keep(p.recommendations, r, "RecepientPhones"));
        return p;
    }

    ProfileRoutes(File dir, ChannelRoutes channels) throws IOException {
        this.channels = channels;
        read(new File(dir, "countries.txt"), countries);
        read(new File(dir, "interests.txt"), interests);
    }

    private static void read(File file, Map<String, String> into) throws IOException {
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length == 2) {
                    into.put(f[0], f[1]);
                }
            }
        }
    }

    /** The profile columns of a users.txt line, after nick, password and vimei. */
    static void readProfile(ChannelRoutes.User u, String[] f) {
        if (f.length < 12) {
            return;
        }
        u.gender = number(f[3]);
        u.age = number(f[4]);
        u.marital = number(f[5]);
        u.country = f[6];
        u.city = text(f[7]);
        u.about = text(f[8]);
        u.interests = text(f[9]);
        if (!f[10].equals("-")) {
            u.friends.addAll(Arrays.asList(f[10].split(",")));
        }
        u.votes = number(f[11]);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String text(String value) {
        return value == null || value.equals("-") ? "" : value;
    }

    private static String param(Request r, String name) {
        String value = ChannelRoutes.param(r, name);
        return value == null ? "" : value.trim();
    }

    private Reply reply(byte[] packet) {
        return new Reply(200, packet, false);
    }

    private Reply keep(List<Request> list, Request r, String what) {
        synchronized (channels) {
            list.add(r);
        }
        System.out.println("stand-in: " + r.path + " " + param(r, what));
        return new Reply(200, new byte[0], false);
    }

    private ChannelRoutes.User user(String nick) {
        return channels.users.get(nick);
    }

    /** The account of the request's vimei, or an empty one. */
    private ChannelRoutes.User me(Request r) {
        ChannelRoutes.User u = channels.userByVimei(param(r, "vimei"));
        return u != null ? u : new ChannelRoutes.User();
    }

    byte[] stats(String vimei) {
        synchronized (channels) {
            ChannelRoutes.User u = channels.userByVimei(vimei);
            if (u == null) {
                return ChannelRoutes.status(1, "Unknown account");
            }
            long own = channels.items.stream().filter(i -> i.uploader.equals(u.nick)).count();
            long friends = channels.items.stream().filter(i -> u.friends.contains(i.uploader)).count();
            long friendOf = channels.users.values().stream().filter(o -> o.friends.contains(u.nick)).count();
            return new Packet(38).u32(own).u32(friends).u32(u.friends.size()).u32(friendOf)
                    .u32(channels.favoritesOf(vimei).size()).toBytes();
        }
    }

    byte[] profile(String vimei, String nick) {
        synchronized (channels) {
            ChannelRoutes.User u = user(nick);
            if (u == null) {
                return ChannelRoutes.status(1, "No such user");
            }
            return profiles(1, java.util.Collections.singletonList(u), channels.userByVimei(vimei));
        }
    }

    /**
     * Type 37: the total, then per user nick, vimei, country code, city, about, country name, about, marital status,
     * views (of the user's items), userpic, age, gender, votes, "my friend" and "has me as a friend" for the one who
     * asks, and a pad byte.
     */
    private byte[] profiles(int total, List<ChannelRoutes.User> list, ChannelRoutes.User asking) {
        Packet p = new Packet(37).u32(total).u32(list.size());
        for (ChannelRoutes.User u : list) {
            long views = channels.items.stream().filter(i -> i.uploader.equals(u.nick)).mapToLong(i -> i.views).sum();
            p.str(u.nick).str(u.vimei).str(u.country).str(u.city).str(u.about)
                    .str(countries.containsKey(u.country) && !u.country.equals("-") ? countries.get(u.country) : "")
                    .str(u.about).u32(u.marital).u32(views);
            Long avatar = channels.avatars.get(u.vimei);
            ChannelRoutes.Item picture = avatar == null ? null : channels.item(avatar);
            byte[] image = picture == null ? null : picture.thumbnail != null ? picture.thumbnail : picture.content;
            if (image == null) {
                p.u8(0);
            } else {
                p.u8(1).u32(image.length).bytes(image);
            }
            p.u8(u.age).u8(u.gender).u8(u.votes);
            p.u8(asking != null && asking.friends.contains(u.nick) ? 1 : 0);
            p.u8(asking != null && u.friends.contains(asking.nick) ? 1 : 0).u8(0);
        }
        return p.toBytes();
    }

    /** A page (Start, 1-based, and Count) of the users that match, as type 37. */
    byte[] users(Request r, Predicate<ChannelRoutes.User> which) {
        synchronized (channels) {
            List<ChannelRoutes.User> all = channels.users.values().stream().filter(u -> u.vimei != null)
                    .filter(which).collect(Collectors.toList());
            int start = (int) Math.max(1, ChannelRoutes.number(r, "Start"));
            int count = (int) ChannelRoutes.number(r, "Count");
            count = count < 0 ? all.size() : count;
            List<ChannelRoutes.User> page = all.subList(Math.min(start - 1, all.size()),
                    Math.min(start - 1 + count, all.size()));
            return profiles(all.size(), page, channels.userByVimei(param(r, "vimei")));
        }
    }

    /** The search's filters; an empty one matches everybody. */
    Predicate<ChannelRoutes.User> search(Request r) {
        String name = param(r, "Name").toLowerCase();
        String country = param(r, "Country");
        String city = param(r, "City");
        int from = param(r, "AgeFrom").isEmpty() ? 0 : number(param(r, "AgeFrom"));
        int to = param(r, "AgeTo").isEmpty() ? Integer.MAX_VALUE : number(param(r, "AgeTo"));
        boolean ages = !param(r, "AgeFrom").isEmpty() || !param(r, "AgeTo").isEmpty();
        String gender = param(r, "Gender");
        return u -> u.nick.toLowerCase().contains(name)
                && (country.isEmpty() || country.equals(u.country))
                && (city.isEmpty() || city.equalsIgnoreCase(u.city))
                && (!ages || u.age >= 0 && u.age >= from && u.age <= to)
                && (gender.isEmpty() || gender.equals(String.valueOf(u.gender)));
    }

    byte[] update(Request r) {
        synchronized (channels) {
            ChannelRoutes.User u = channels.userByVimei(param(r, "vimei"));
            if (u == null) {
                return ChannelRoutes.status(1, "Unknown account");
            }
            int gender = number(param(r, "Gender"));
            u.gender = gender == 0 || gender == 1 ? gender : -1;
            u.age = number(param(r, "Age"));
            u.country = countries.containsKey(param(r, "Country")) ? param(r, "Country") : "-";
            u.city = param(r, "City");
            u.marital = number(param(r, "MaritalStatus"));
            u.about = param(r, "About");
            u.interests = param(r, "Interests");
            return ChannelRoutes.status(0, "Profile updated");
        }
    }

    /** Type 17 (interests) or 18 (countries): the code and name pairs. */
    byte[] pairs(int type, Map<String, String> list) {
        Packet p = new Packet(type).u32(list.size());
        for (Map.Entry<String, String> e : list.entrySet()) {
            p.str(e.getKey()).str(e.getValue());
        }
        return p.toBytes();
    }

    byte[] addFriend(String vimei, String nick) {
        synchronized (channels) {
            ChannelRoutes.User me = channels.userByVimei(vimei);
            if (me == null || user(nick) == null) {
                return ChannelRoutes.status(2, "Unknown account or user");
            }
            if (me.nick.equals(nick)) {
                return ChannelRoutes.status(1, "You can't add yourself");
            }
            if (!me.friends.add(nick)) {
                return ChannelRoutes.status(10, "User already in friends list");
            }
            return ChannelRoutes.status(0, "");
        }
    }

    byte[] removeFriend(String vimei, String nick) {
        synchronized (channels) {
            ChannelRoutes.User me = channels.userByVimei(vimei);
            if (me == null || !me.friends.remove(nick)) {
                return ChannelRoutes.status(1, "Not in your friends list");
            }
            return ChannelRoutes.status(0, "");
        }
    }

    byte[] vote(String vimei, String nick) {
        synchronized (channels) {
            ChannelRoutes.User me = channels.userByVimei(vimei);
            ChannelRoutes.User u = user(nick);
            if (me == null || u == null) {
                return ChannelRoutes.status(1, "Unknown account or user");
            }
            if (me == u) {
                return ChannelRoutes.status(9, "You can't vote for yourself");
            }
            if (!votes.add(me.nick + " " + nick)) {
                return ChannelRoutes.status(8, "You have already voted for this user");
            }
            u.votes++;
            return ChannelRoutes.status(0, "");
        }
    }

    byte[] retire(long id) {
        synchronized (channels) {
            ChannelRoutes.Item i = channels.item(id);
            if (i == null) {
                return ChannelRoutes.status(1, "No such item");
            }
            channels.items.remove(i);
            return ChannelRoutes.status(0, "");
        }
    }

    byte[] removeFavorite(String vimei, long id) {
        synchronized (channels) {
            List<Long> mine = channels.favorites.get(vimei);
            if (mine == null || !mine.remove(id)) {
                return ChannelRoutes.status(1, "Not among your favorites");
            }
            return ChannelRoutes.status(0, "");
        }
    }

    byte[] send(String vimei, String nick, String text) {
        synchronized (channels) {
            ChannelRoutes.User from = channels.userByVimei(vimei);
            if (user(nick) == null) {
                return ChannelRoutes.status(1, "No such user");
            }
            long id = inboxes.values().stream().mapToLong(List::size).sum() + 1;
            inboxes.computeIfAbsent(nick, n -> new ArrayList<>())
                    .add(new Message(id, from == null ? "" : from.nick, nick, text));
            return ChannelRoutes.status(0, "");
        }
    }
}
