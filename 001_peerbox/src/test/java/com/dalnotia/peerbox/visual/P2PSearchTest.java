package com.dalnotia.peerbox.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.text;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.net.ServerConnector;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Card;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.SearchManager;

import standin.EdonkeyServer;

/** The eD2k search form against the stand-in's eDonkey server: connecting, searching, downloading, failing. */
public class P2PSearchTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public Card card = new Card();

    private Emulator emulator;
    private EdonkeyServer edonkey;

    @Before
    public void edonkey() {
        edonkey = standIn.server.edonkey;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts the app, goes online and opens the eD2k search form from the main menu. */
    private SearchForm openForm() {
        if (emulator == null) {
            emulator = App.start();
        }
        emulator.press(text("cnct"));
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        emulator.press(text("p2psr"));
        Emulator.await("the search form", () -> emulator.current() instanceof SearchForm);
        return (SearchForm) emulator.current();
    }

    private SearchForm connected() {
        SearchForm form = openForm();
        Emulator.await("connected", () -> connected(form));
        return form;
    }

    /** The form says it is connected and has its commands, which the connection's thread adds just after. */
    private static boolean connected(SearchForm form) {
        return Emulator.text(form).contains("Connected to ed2k") && App.commands(form).contains(text("inf"));
    }

    /** Goes back to the form, as the alert's dismissal does. */
    private void back(SearchForm form) {
        App.show(emulator, form);
    }

    private String alertText() {
        return App.alertText(emulator);
    }

    @Test
    public void theFormConnectsShowsTheServerAndDisconnects() {
        SearchForm form = openForm();
        assertTrue(Emulator.text(form), Emulator.text(form).contains("Connecting to ed2k..."));
        Emulator.await("connected", () -> connected(form));
        assertEquals(Arrays.asList(0x01), edonkey.received);
        String description = ServerConnector.getInstance().getConnection().describe();
        assertTrue(description, description.contains("Users: 1\nFiles: " + new File(standIn.data(), "shared").list().length)
                && description.contains("Welcome to the PeerBox stand-in eDonkey server"));

        emulator.press(text("inf"));
        assertEquals("Name: Stand-in\nAddress: 127.0.0.1:" + edonkey.getPort() + "\n", alertText());

        back(form);
        emulator.press("Disconnect");
        Emulator.await("the disconnect and a new login", () -> edonkey.received.equals(Arrays.asList(0x01, 0x18, 0x01)));
        Emulator.await("connected again", () -> Emulator.text(form).contains("Connected to ed2k"));
    }

    @Test
    public void aSearchListsTheMatchingFilesOrSaysThereAreNone() throws Exception {
        SearchForm form = connected();
        emulator.type(text("rffd"), "sunrise");
        emulator.press(text("rfsch"));
        Emulator.await("the results", () -> emulator.current() instanceof ItemListCanvas);
        Vector<?> results = SearchManager.getDisplayedResults();
        assertEquals(1, results.size());
        assertEquals("Calvora Band - Sunrise.mp3", ((FileRecord) results.get(0)).getDisplayName());
        assertEquals(50040, ((FileRecord) results.get(0)).getSize());
        // an empty offer of files before each search
        assertEquals(Arrays.asList(0x01, 0x15, 0x16), edonkey.received);

        emulator.press(text("back"));
        Emulator.await("the form again", () -> emulator.current() == form);
        emulator.type(text("rffd"), "love"); // two catalog songs and a file
        emulator.press(text("rfsch"));
        Emulator.await("the results", () -> emulator.current() instanceof ItemListCanvas);
        assertEquals(3, SearchManager.getDisplayedResults().size());
        assertEquals("Mira Sol - Love Letters.mp3",
                ((FileRecord) SearchManager.getDisplayedResults().get(2)).getDisplayName());

        emulator.press(text("back"));
        Emulator.await("the form again", () -> emulator.current() == form);
        emulator.type(text("rffd"), "moonlight");
        emulator.press(text("rfsch"));
        assertEquals(text("nres"), alertText());

        back(form);
        emulator.press(text("rfch"));
        Emulator.await("the categories", () -> emulator.current() instanceof OptionListScreen);
        OptionListScreen categories = (OptionListScreen) emulator.current();
        categories.setSelectedIndex(4, true);
        categories.commandAction((Command) field(OptionListScreen.class, "saveCommand").get(categories), categories);
        assertEquals(text("frfw1"), alertText());
    }

    @Test
    public void aResultDownloadsThroughThePeer() throws Exception {
        // two parts of the peer's 153600 bytes
        byte[] song = new byte[200000];
        new Random(9).nextBytes(song);
        Files.write(new File(standIn.data(), "shared/Night Drive.mp3").toPath(), song);

        emulator = App.start("--impl", "org.microemu.cldc.file.CardFileSystem");
        connected();
        emulator.type(text("rffd"), "night drive");
        emulator.press(text("rfsch"));
        Emulator.await("the results", () -> emulator.current() instanceof ItemListCanvas);
        emulator.press(text("fsfdl"));
        assertEquals(text("fsfl1"), alertText());
        File saved = card.file("Night Drive.mp3");
        Emulator.await("the download", () -> saved.length() == song.length);
        assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void withTheServerStoppedTheFormSaysItFailed() throws Exception {
        edonkey.close();
        SearchForm form = openForm();
        Emulator.await("the failure", () -> Emulator.text(form).contains("Failed to connect"));
        Emulator.await("the notice", () -> emulator.current() instanceof ConfirmForm);
    }
}
