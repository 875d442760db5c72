package com.dalnotia.peerbox.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.view.TrackDetailScreen;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;

import standin.MusicServiceHost;
import standin.PurchaseRoutes;

/** Listen, play a download and view a channel video, with the stand-in's players and servers. */
public class MediaTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    Emulator emulator;
    PurchaseRoutes store;
    private final String userHome = System.getProperty("user.home");

    static String text(String key) {
        return LocalizedStrings.getString(key);
    }

    /** A new phone: its memory card under user.home (MicroEmulator's file system: e:/ is the folder e:), the
     * settings and the downloads read anew. */
    @Before
    public void phone() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        assertTrue(new File(home.getRoot(), ".microemulator/filesystem/e:/other").mkdirs());
        set(SettingsManager.class, "instance", null);
        set(PurchaseManager.class, "instance", null);
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    void start(String... options) throws Exception {
        emulator = Emulator.start(MobilBoom.class.getName(), options);
        Emulator.await("the start question", () -> emulator.current() instanceof Alert);
        press(emulator, text("cnct"));
        Emulator.await("the app entry", () -> MobilBoom.getInstance().appVersion == 97);
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        store = PurchaseRoutes.of(standIn.<MusicServiceHost>host("api.musicservice.example"));
    }

    /**
     * Presses the command on the event thread, as a phone does: the app changes a shown screen's commands from there,
     * and MicroEmulator's list of them takes changes from no other thread.
     */
    static void press(Emulator emulator, String label) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Display.getDisplay(emulator.midlet()).callSerially(() -> {
            try {
                emulator.press(label);
                done.complete(label);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }

    <T extends Displayable> T await(Class<T> kind) {
        Emulator.await(kind.getSimpleName(), () -> kind.isInstance(emulator.current()));
        return kind.cast(emulator.current());
    }

    /** The player of the canvas once it is made. */
    private static Player player(MediaPlayerCanvas canvas) {
        Emulator.await("the player", () -> get(canvas, "player") != null);
        return (Player) get(canvas, "player");
    }

    /** The texts drawn on a canvas, one a line. */
    static String page(Displayable screen) {
        StringBuilder s = new StringBuilder();
        for (Object e : (Vector<?>) get(TitledCanvas.class, "elements", screen)) {
            String[] lines = (String[]) get(e.getClass(), "lines", e);
            s.append(lines != null ? String.join(" ", lines) : get(e.getClass(), "text", e)).append('\n');
        }
        return s.toString();
    }

    static Object get(Object o, String field) {
        return get(o.getClass(), field, o);
    }

    private static Object get(Class<?> c, String field, Object o) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, String field, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private TrackDetailScreen songPage(long id) {
        Navigator navigator = MobilBoom.getInstance().getTransfer();
        TrackDetailScreen page = new TrackDetailScreen(new CatalogClient(navigator), navigator, id, 5, null, null, null);
        MobilBoom.getInstance().show(page);
        Emulator.await("the song page", () -> emulator.current() == page);
        return page;
    }

    @Test
    public void listenPlaysTheSongsClipAndASongWithoutOneSaysSo() throws Exception {
        start();
        TrackDetailScreen page = songPage(302);
        press(emulator, text("prvw"));
        MediaPlayerCanvas player = await(MediaPlayerCanvas.class);
        Player wav = player(player); // MicroEmulator's own, with the clip of the stand-in speaker
        assertEquals("javax.microedition.media.SampledAudioPlayer", wav.getClass().getName());
        assertTrue(get(wav, "clip") != null);
        assertArrayEquals(Files.readAllBytes(new File(standIn.data(), "clips/Amber Coast - Morse at Midnight.wav")
                .toPath()), (byte[]) get(player, "mediaData"));
        press(emulator, text("back"));
        assertSame(page, await(TrackDetailScreen.class));

        songPage(303);
        press(emulator, text("prvw"));
        Emulator.await("the notice", () -> emulator.current() instanceof TitledCanvas
                && page(emulator.current()).contains(text("clpna")));
    }

    @Test
    public void aFinishedDownloadPlaysFromTheDownloads() throws Exception {
        start("--impl", "org.microemu.cldc.file.FileSystem");
        Song song = new Song();
        song.setIndex(305);
        song.setName("Low Moon Harbour");
        song.setArtistName("Amber Coast");
        song.setUrl("Amber Coast - Low Moon Harbour.mp3");
        DownloadTask done = new DownloadTask(new FileItem(song));
        done.setState(2);
        Files.copy(new File(standIn.data(), "downloads/silence.mp3").toPath(),
                new File(home.getRoot(), ".microemulator/filesystem/e:/other/" + done.getShortName()).toPath());
        FileInfoStore.getInstance().save(done.toString().getBytes()); // the list of an earlier session
        MobilBoom.getInstance().show(PurchaseManager.getInstance());
        Emulator.await("the downloads", () -> emulator.current() == PurchaseManager.getInstance());
        press(emulator, text("plcmd"));
        MediaPlayerCanvas player = await(MediaPlayerCanvas.class);
        player(player);
        assertEquals("file://localhost/e:/other/" + done.getShortName(), get(player, "mediaUrl"));
    }

    @Test
    public void aChannelVideoStreamsAndAFailedStreamGoesBackWithItsMessage() throws Exception {
        start();
        MainScreen menu = (MainScreen) emulator.current();
        MediaItem video = new MediaItem();
        video.setId(101);
        video.setContentType(5);
        ChannelListScreen.getInstance().openItem(menu, video);
        await(BaseForm.class); // this platform plays video full screen or not: the mode first
        emulator.key(Canvas.DOWN);
        press(emulator, text("concmd"));
        Player player = player(await(MediaPlayerCanvas.class));
        Emulator.await("the video", () -> player.getState() == Player.STARTED);
        assertEquals("http://uploads.example/upload/Media.ashx?ItemID=101", get(player, "locator"));

        video.setId(999);
        ChannelListScreen.getInstance().openItem(menu, video);
        await(BaseForm.class);
        press(emulator, text("concmd"));
        Emulator.await("the message", () -> emulator.current() instanceof TitledCanvas
                && page(emulator.current()).contains(text("plprb")));
        press(emulator, text("back"));
        Emulator.await("the menu", () -> emulator.current() == menu);
    }

    static void set(Object o, String field, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }
}
