/*
 * Stand-in for the messages of the app's service host api.musicservice.example (see StandInServer): the inbox of
 * each video account of ChannelRoutes (data/channels/users.txt), with the trivia questions. Its data are
 * data/messages/inbox.txt (the messages waiting for the users) and data/messages/trivia.txt (the questions with
 * their right answers), formats in their heads; the messages that users send each other are ProfileRoutes' inboxes.
 * What the phone changes is kept while the stand-in runs.
 * - /Messaging/GetMessages.ashx (vimei: whose inbox, Count: at most that many): the user's messages not handed out
 *   yet, newest first, each handed out once; a user's message is a reply message from its sender. No account: none.
 * - /Messaging/TriviaQuestion.ashx (TriviaID): the question; code 11 once the phone (Imei) has answered it.
 * - /Messaging/TriviaAnswer.ashx (TriviaID, Answer 1-based): recorded in answers, then code 0.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageRoutes {

    /** A message of the data file. */
    static final class Message {
        String to;
        Date date;
        int type, contentType;
        long itemId;
        String from, text;
    }

    static final class Trivia {
        long id;
        int bonus, right;
        String question, rightText, wrongText;
        String[] answers;
    }

    /** A phone's answer to a trivia question. */
    public static final class Answer {
        public final String imei;
        public final long trivia;
        public final int answer;
        public final boolean right;

        Answer(String imei, long trivia, int answer, boolean right) {
            this.imei = imei;
            this.trivia = trivia;
            this.answer = answer;
            this.right = right;
        }
    }

    private final ChannelRoutes channels;
    private final ProfileRoutes profiles;
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, Trivia> trivia = new LinkedHashMap<>();
    /** The messages handed out (those of the data file and those of users), by identity. */
    private final Set<Object> delivered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private long lastId;
    public final List<Answer> answers = new ArrayList<>();

    private static final Map<MusicServiceHost, MessageRoutes> OF = new java.util.IdentityHashMap<>();

    /** The message routes of that music service host. */
    public static MessageRoutes of(MusicServiceHost host) {
        synchronized (OF) {
            return OF.get(host);
        }
    }

    public static void register(MusicServiceHost host, File dataDir, ChannelRoutes channels) {
        MessageRoutes m;
        try {
            m = new MessageRoutes(new File(dataDir, "messages"), channels, ProfileRoutes.of(host));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        synchronized (OF) {
            OF.put(host, m);
        }
        host.route("/Messaging/GetMessages.ashx", r -> reply(m.newMessages(param(r, "vimei"),
                (int) ChannelRoutes.number(r, "Count"))));
        host.route("/Messaging/TriviaQuestion.ashx", r -> reply(m.question(param(r, "Imei"),
                ChannelRoutes.number(r, "TriviaID"))));
        host.route("/Messaging/TriviaAnswer.ashx", r -> reply(m.answer(param(r, "Imei"),
                ChannelRoutes.number(r, "TriviaID"), (int) ChannelRoutes.number(r, "Answer"))));
    }

    MessageRoutes(File dir, ChannelRoutes channels, ProfileRoutes profiles) throws IOException {
        this.channels = channels;
        this.profiles = profiles;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String[] f : ChannelRoutes.rows(new File(dir, "inbox.txt"))) {
            Message m = new Message();
            m.to = f[0];
            try {
                m.date = format.parse(f[1]);
            } catch (ParseException e) {
                throw new IOException("inbox.txt: " + f[1], e);
            }
            m.type = Integer.parseInt(f[2]);
            m.contentType = Integer.parseInt(f[3]);
            m.itemId = Long.parseLong(f[4]);
            m.from = f[5].equals("-") ? "" : f[5];
            m.text = f[6];
            messages.add(m);
        }
        for (String[] f : ChannelRoutes.rows(new File(dir, "trivia.txt"))) {
            Trivia t = new Trivia();
            t.id = Long.parseLong(f[0]);
            t.bonus = Integer.parseInt(f[1]);
            t.right = Integer.parseInt(f[2]);
            t.question = f[3];
            t.rightText = f[4];
            t.wrongText = f[5];
            t.answers = Arrays.copyOfRange(f, 6, f.length);
            trivia.put(t.id, t);
        }
    }


    private static String param(Request r, String name) {
        String value = ChannelRoutes.param(r, name);
        return value == null ? "" : value.trim();
    }

    private static Reply reply(byte[] packet) {
        return new Reply(200, packet, false);
    }

    /** Type 14: the account's messages not handed out yet, newest first, at most count (all if not given). */
    byte[] newMessages(String vimei, int count) {
        synchronized (channels) {
            ChannelRoutes.User u = channels.userByVimei(vimei);
            List<Object[]> fresh = new ArrayList<>();
            if (u != null) {
                for (Message m : messages) {
                    if (m.to.equals(u.nick) && !delivered.contains(m)) {
                        fresh.add(new Object[] {m, m.date});
                    }
                }
                for (ProfileRoutes.Message m : profiles.inboxes.getOrDefault(u.nick, new ArrayList<>())) {
                    if (!delivered.contains(m)) {
                        fresh.add(new Object[] {m, m.date});
                    }
                }
            }
            fresh.sort(Comparator.comparing((Object[] o) -> (Date) o[1]).reversed());
            if (count >= 0 && fresh.size() > count) {
                fresh = fresh.subList(0, count);
            }
            Packet p = new Packet(14).u32(fresh.size());
            for (Object[] o : fresh) {
                delivered.add(o[0]);
                if (o[0] instanceof Message) {
                    Message m = (Message) o[0];
                    p.bytes(record(m.date, m.type, m.contentType, m.itemId, m.from, m.text));
                } else {
                    // a user's message: a reply message (type 3) from its sender
                    ProfileRoutes.Message m = (ProfileRoutes.Message) o[0];
                    p.bytes(record(m.date, 3, 0, 0, m.from, m.text));
                }
            }
            return p.toBytes();
        }
    }

    /**
     * One message: its size (with this field), id, date (year - 2000, month, day, hour, minute, second), type,
     * content type, item id, the texts imei, sender id, sender nick, file name, hash, text, and size, duration,
     * bitrate, availability.
     */
    private byte[] record(Date date, int type, int contentType, long itemId, String from, String text) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        byte[] body = new Packet(-1).u32(++lastId).u8(c.get(Calendar.YEAR) - 2000).u8(c.get(Calendar.MONTH) + 1)
                .u8(c.get(Calendar.DAY_OF_MONTH)).u8(c.get(Calendar.HOUR_OF_DAY)).u8(c.get(Calendar.MINUTE))
                .u8(c.get(Calendar.SECOND)).u8(type).u8(contentType).u32(itemId).str("").str("").str(from).str("")
                .str("").str(text).u32(0).u32(0).u32(0).u32(0).toBytes();
        return withoutHeader(new Packet(-1).u32(body.length - 6 + 4).bytes(withoutHeader(body)).toBytes());
    }

    /** The body of a written packet: a record is part of its packet's body, with no header of its own. */
    private static byte[] withoutHeader(byte[] packet) {
        return Arrays.copyOfRange(packet, 6, packet.length);
    }

    /** Type 66: the question; code 11 (the phone shows "already answered") once this phone has answered it. */
    byte[] question(String imei, long id) {
        synchronized (channels) {
            Trivia t = trivia.get(id);
            if (t == null) {
                return ChannelRoutes.status(1, "No such question");
            }
            for (Answer a : answers) {
                if (a.imei.equals(imei) && a.trivia == id) {
                    return ChannelRoutes.status(11, "Already answered");
                }
            }
            Packet p = new Packet(66).u32(t.id).u32(t.bonus).u8(0).u8(t.right).u32(3 + t.answers.length)
                    .str(t.question).str(t.rightText).str(t.wrongText);
            for (String a : t.answers) {
                p.str(a);
            }
            return p.toBytes();
        }
    }

    byte[] answer(String imei, long id, int answer) {
        synchronized (channels) {
            Trivia t = trivia.get(id);
            if (t == null) {
                return ChannelRoutes.status(1, "No such question");
            }
            answers.add(new Answer(imei, id, answer, answer == t.right));
            System.out.println("stand-in: trivia " + id + " answered " + answer + " by " + imei);
            return ChannelRoutes.status(0, answer == t.right ? "Right answer" : "Wrong answer");
        }
    }
}
