package com.dalnotia.peerbox.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.AlbumDetails;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.domain.StringPair;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MessageRecord;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;

import standin.Packet;

/** PacketParser.decode on the server replies, built by the wire layout; each test checks what the screens read back. */
public class PacketParserTest {

    /** The app, once per run, for the parsers that reach SettingsManager (RMS) or the MIDlet. */
    static MobilBoom app() {
        if (MobilBoom.getInstance() == null) {
            Emulator.start(MobilBoom.class.getName());
            Emulator.await("the main screen", () -> MobilBoom.getInstance() != null
                    && MobilBoom.getInstance().getMainScreen() != null);
        }
        return MobilBoom.getInstance();
    }

    /** Songs (type 2): the song screens show "title - artist", the album, "Price: " + the price label, size and year. */
    @Test
    public void songs() {
        Song[] songs = (Song[]) PacketParser.decode(new Packet(2).u32(2)
                .u32(501).str("Белый снег").str("Artist A").str("Album A").u32(185).str8("15 RUB")
                .u32(3145728).u32(2007).u32(128).u8(0).str("snow.mp3").u8(0)
                .u32(502).str("Two").str("Artist B").str("Album B").u32(60).str8("")
                .u32(1000).u32(2008).u32(192).u8(1).str("two.mp3").u8(0).toBytes());

        assertEquals(2, songs.length);
        Song s = songs[0];
        assertEquals(501, s.getIndex());
        assertEquals("Белый снег - Artist A", s.getName() + " - " + s.getArtistName());
        assertEquals("Album A", s.getAlbumName());
        assertEquals(185, s.getDuration());
        assertEquals("15 RUB", s.getPriceStr());
        assertEquals(3145728, s.getFileSize());
        assertEquals(2007, s.getYear());
        assertEquals(128, s.getBitrate());
        assertEquals("snow.mp3", s.getUrl());
        assertNull(s.getImageData());
        assertEquals("Two - Artist B", songs[1].getName() + " - " + songs[1].getArtistName());
        assertEquals("", songs[1].getPriceStr());
    }

    /** Album (type 6): the track list is titled with the album, and its songs carry the album's title. */
    @Test
    public void album() {
        AlbumDetails album = (AlbumDetails) PacketParser.decode(new Packet(6).str("Best Of").u32(77).u32(2).u8(0)
                .u32(1).str("One").str("Band").u32(200).str8("10 RUB").u32(4000000).u32(1999).u32(128).u8(0).str("one.mp3")
                .u32(2).str("Two").str("Band").u32(100).str8("").u32(2000000).u32(2001).u32(160).u8(0).str("two.mp3")
                .toBytes());

        assertEquals("Best Of", album.getName());
        assertEquals(0, album.getIsIcon());
        Song[] songs = album.getSongs();
        assertEquals(2, songs.length);
        assertEquals("Two", songs[1].getName());
        assertEquals("Band", songs[1].getArtistName());
        assertEquals("Best Of", songs[1].getAlbumName());
        assertEquals(2, songs[1].getIndex());
        assertEquals("10 RUB", songs[0].getPriceStr());
        assertEquals(2001, songs[1].getYear());
        assertEquals("two.mp3", songs[1].getUrl());
    }

    /** Promo list (type 10): rows of name and second name, promo 1 marks a free song, type 1 opens the album by id. */
    @Test
    public void promoList() {
        PromoItem[] items = (PromoItem[]) PacketParser.decode(new Packet(10).u32(2)
                .u8(1).u32(10).str("Album X").u8(2).u32(20).str("Artist X").u8(0).u8(0)
                .u8(2).u32(11).str("Song Y").u8(1).u32(21).str("Album Y").u8(1).u8(0).toBytes());

        assertEquals(2, items.length);
        assertEquals("Album X", items[0].getName());
        assertEquals("Artist X", items[0].getName2());
        assertEquals(1, items[0].getType());
        assertEquals(10, items[0].getId());
        assertEquals(0, items[0].getPromo());
        assertEquals("Song Y", items[1].getName());
        assertEquals(1, items[1].getType2());
        assertEquals(21, items[1].getId2());
        assertEquals(1, items[1].getPromo());
        assertNull(items[1].getImageData());
    }

    /** Error (type 7) gives its code and text, a buffer (type 12) its text; a foreign header gives null. */
    @Test
    public void errorAndBuffer() {
        ErrorResponse error = (ErrorResponse) PacketParser.decode(new Packet(7).u32(4).str("Name is taken").toBytes());
        assertEquals(4, error.getCode());
        assertEquals("Name is taken", error.getMessage());

        assertEquals("http://dl.example/a.mp3\\3145728", PacketParser.decode(Packet.buffer("http://dl.example/a.mp3\\3145728")));
        assertNull(PacketParser.decode(new byte[] {0x00, 12, 10, 0, 0, 0, 0, 0, 0, 0}));
    }

    /** App entry (type 16): config files and billing list in either order, then MCC, MNC and the app version. */
    @Test
    public void appEntry() {
        MobilBoom app = app();
        byte[] billing = new Packet(65).u32(1)
                .u32(6).u32(0).u8(0).u8(0).str("").str("30 RUB").str("Ringtone").u32(1).u8(3).str("No money").toBytes();
        byte[] files = new Packet(8).u8(2)
                .str8("peers").str("127.0.0.1 8080 a b proxy1 1\r\n").str8("notes").str("hello").toBytes();

        assertNotNull(PacketParser.decode(new Packet(16).u32(0).bytes(billing).bytes(files)
                .bytes(Packet.buffer("250")).bytes(Packet.buffer(" 99 ")).bytes(Packet.buffer("98")).toBytes()));

        StringPair[] peers = SettingsManager.getInstance().getPeers();
        assertEquals(2, peers.length);
        assertEquals("peers", peers[0].getFirst());
        assertEquals("127.0.0.1 8080 a b proxy1 1\r\n", peers[0].getSecond());
        assertEquals("hello", peers[1].getSecond());
        assertEquals("30 RUB", BillingManager.getPurchaseParam(6));
        assertEquals(250, SettingsManager.loadCount);
        assertEquals(99, SettingsManager.pendingCount);
        assertEquals(98, app.appVersion);
    }

    /** Video list (type 34): the details screen shows the title, date, uploader, views, votes, size, type and tags. */
    @Test
    public void videoList() {
        ItemBatch batch = (ItemBatch) PacketParser.decode(new Packet(34).u32(40).u32(1)
                .u32(9001).u8(24).u8(5).u8(6).u8(15).u8(30).u8(0)
                .u32(42).u32(2048000).u32(5).u32(17).u8(1).u8(3).u8(4)
                .str("My clip").str("ann").str("fun,cats").u8(0).toBytes());

        assertEquals(40, batch.count);
        assertEquals(1, batch.entries.length);
        MediaItem video = (MediaItem) batch.entries[0];
        assertEquals(9001, video.getId());
        assertEquals("My clip", video.getDisplayName());
        assertEquals("6/5/2024 15:30", video.getNote());
        assertEquals("ann", video.getHint());
        assertEquals(17, video.getCount());
        assertEquals(3, video.getIndex());
        assertEquals(2048000, video.getSize());
        assertEquals(5, video.getTypeCode());
        assertEquals("fun,cats", video.getGenre());
        assertNull(video.getThumbnail());
    }

    /** User profiles (type 37), by what the profile screen shows for each wire field. */
    @Test
    public void userProfiles() {
        ItemBatch batch = (ItemBatch) PacketParser.decode(new Packet(37).u32(12).u32(1)
                .str("ann").str("vimei-1").str("Russia").str("Moscow").str("Likes music").str("Center").str("about me")
                .u32(1).u32(250).u8(0).u8(25).u8(1).u8(7).u8(1).u8(0).u8(0).toBytes());

        assertEquals(12, batch.count);
        ProfileInfo p = (ProfileInfo) batch.entries[0];
        assertEquals("ann", p.getUserKey());
        assertEquals("vimei-1", p.getUserStatusText());
        assertEquals("Moscow,Center", p.getCity() + "," + p.getInterests());
        assertEquals("Likes music", p.getCountry());
        assertEquals(1, p.getAge());
        assertEquals(250, p.getPostCount());
        assertEquals(25, p.getLevel());
        assertEquals(1, p.getStatus());
        assertEquals(7, p.getFriendCount());
        assertTrue(p.isOnline());
        assertFalse(p.isVerified());
        assertTrue(p.isLoaded());
        assertNull(p.getAvatar());
    }

    private static Packet message(Packet p, int id, int type, int contentType, int itemId, String nick, String text) {
        return p.u32(0).u32(id).u8(24).u8(5).u8(6).u8(15).u8(30).u8(20).u8(type).u8(contentType)
                .u32(itemId).str("imei").str("uid").str(nick).str("").str("").str(text).u32(0).u32(0).u32(0).u32(0);
    }

    /** Messages (type 14): inbox rows of sender and text, the date as the details screen shows it; unknown content is skipped. */
    @Test
    public void messages() {
        Packet p = message(new Packet(14).u32(3), 1, 0, 0, 0, "ann", "Hello");
        p.u32(20).u32(2).u8(24).u8(5).u8(6).u8(15).u8(30).u8(20).u8(1).u8(12).u32(0);
        Vector<?> messages = (Vector<?>) PacketParser.decode(message(p, 3, 1, 5, 9001, "", ">My clip").toBytes());

        assertEquals(2, messages.size());
        MessageRecord text = (MessageRecord) messages.elementAt(0);
        assertEquals("ann", text.getSenderName());
        assertEquals("Hello", text.getText());
        assertNull(text.getContent());
        Calendar date = Calendar.getInstance();
        date.setTime(text.getDate());
        assertEquals("6/5/2024 15:30:20", date.get(Calendar.DAY_OF_MONTH) + "/" + (date.get(Calendar.MONTH) + 1) + "/"
                + date.get(Calendar.YEAR) + " " + date.get(Calendar.HOUR_OF_DAY) + ":" + date.get(Calendar.MINUTE)
                + ":" + date.get(Calendar.SECOND));

        MessageRecord clip = (MessageRecord) messages.elementAt(1);
        assertEquals(LocalizedStrings.getInstance().getString("anoni"), clip.getSenderName());
        assertEquals(">My clip", clip.getText());
        MediaItem content = (MediaItem) clip.getContent();
        assertEquals(9001, content.getId());
        assertEquals(5, content.getContentType());
        assertEquals("My clip", content.getLabel());
    }
}
