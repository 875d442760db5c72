package com.dalnotia.peerbox.visual.Channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.get;
import static com.dalnotia.peerbox.testing.App.page;
import static com.dalnotia.peerbox.testing.App.rows;
import static com.dalnotia.peerbox.testing.App.text;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Card;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ImagePreviewCanvas;
import com.dalnotia.peerbox.visual.Details.ContentDetailsScreen;

/**
 * Main-menu items 3 Channels, 4 Just added, 5 Hot Picks and 8 Upload against the channel stand-in
 * (stubs/data/channels): a channel's pages, an item's details, votes, favorites, a picture full screen, the userpic,
 * the video account (register, log in, remind) and an upload from the phone's file system.
 */
public class ChannelsTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder phoneFiles = new TemporaryFolder();
    @Rule
    public Card card = new Card();

    private Emulator emulator;
    private String userHome;

    @After
    public void restoreHome() {
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
    }

    /** Starts the app, goes online and, with a video id, as that account. */
    private void start(String vimei) {
        emulator = App.start("--impl", "org.microemu.cldc.file.CardFileSystem");
        if (vimei != null) {
            App.account("alice", vimei);
        } else {
            SettingsManager.getInstance().setOutputDirectory(null);
        }
        App.answer(emulator, true);
    }

    /** Opens the main-menu item with this number. */
    private void open(int item) {
        App.menu(emulator, item);
    }

    /** Waits for a list with this title and returns it. */
    private BaseForm list(String title) {
        return (BaseForm) App.awaitScreen(emulator, "the list " + title, d -> d instanceof BaseForm
                && title.equals(get(BaseForm.class, "title", d)));
    }

    /** Moves the list's selection to the row with this title and presses the command. */
    private void choose(String row, String command) {
        BaseForm list = (BaseForm) emulator.current();
        int n = rows(list).indexOf(row);
        assertTrue(row + " in " + rows(list), n >= 0);
        while (list.getSelectedIndex() != n) {
            emulator.key(Canvas.DOWN);
        }
        emulator.press(command);
    }

    /** Waits for a message (ConfirmForm) and returns its text. */
    private String message() {
        return page(await(ConfirmForm.class)).trim();
    }

    /** Presses OK on the message and waits for the screen it goes back to. */
    private void dismiss() {
        Displayable message = emulator.current();
        emulator.press(text("concmd"));
        Emulator.await("the screen after the message", () -> emulator.current() != message);
    }

    private String alert() {
        return App.alertText(emulator);
    }

    private <T extends Displayable> T await(Class<T> kind) {
        return App.await(emulator, kind);
    }

    private void back(Displayable d) {
        App.show(emulator, d);
    }

    /** Opens the channel of this name from main-menu item 3. */
    private BaseForm channel(String name) {
        open(3);
        list(text("brws"));
        choose(name, text("mssl"));
        return list(name);
    }

    /** Opens the details of the item of this title in the current list. */
    private String details(String title) {
        choose(title, text("fsfdt"));
        return page(App.awaitScreen(emulator, "the details", d -> d instanceof ContentDetailsScreen
                && page(d).contains(text("date"))));
    }

    @Test
    public void aChannelIsBrowsedPageByPage() {
        start(null);
        BaseForm pictures = channel("Pictures");
        assertEquals(Arrays.asList("Picture 23", "Picture 22"), rows(pictures).subList(0, 2));
        assertEquals(text("nxtpg"), rows(pictures).get(20));
        emulator.press(text("nxtpg"));
        Emulator.await("page 2", () -> rows(pictures).contains("Picture 1"));
        assertEquals(Arrays.asList(text("prvpg"), "Picture 3", "Picture 2", "Picture 1"), rows(pictures));
        emulator.press(text("gtpg"));
        BaseForm pages = list(text("gtpg"));
        assertEquals(Arrays.asList("1", "2"), rows(pages));
        choose("1", text("sbmt"));
        Emulator.await("page 1", () -> emulator.current() == pictures && rows(pictures).contains("Picture 23"));

        String details = details("Picture 22");
        assertTrue(details, details.contains(text("date") + ": 23/8/2026 10:22"));
        assertTrue(details, details.contains(text("uplor") + ": carol"));
        assertTrue(details, details.contains(text("viwd") + ": 66"));
        assertTrue(details, details.contains(text("votes") + "2"));
    }
    @Test
    public void justAddedAndHotPicksListTheNewestAndTheHotItems() {
        start(null);
        open(4);
        assertEquals(Arrays.asList("Concert premiere", "Dancing dog", "Skateboard fail", "Mountain road"),
                rows(list(text("lstup"))).subList(0, 4));
        MobilBoom.getInstance().goBack();
        open(5);
        assertEquals(Arrays.asList("Dancing dog", "Skateboard fail", "Harbour at dusk", "Picture 23"),
                rows(list(text("htpks"))));
    }

    @Test
    public void theAdultChannelAsksOnceForTheDisclaimer() {
        start(null);
        open(3);
        BaseForm browse = list(text("brws"));
        choose("Adults only", text("mssl"));
        assertEquals(text("addisc"), message());
        emulator.press(text("nocmd"));
        Emulator.await("the channels", () -> emulator.current() == browse);
        emulator.press(text("mssl"));
        assertEquals(text("addisc"), message());
        emulator.press(text("yscmd"));
        assertEquals(Arrays.asList("Night club"), rows(list("Adults only")));

        // accepted once, the next visit opens the channel at once
        MobilBoom.getInstance().goBack();
        channel("Adults only");
    }

    @Test
    public void aVoteCountsOnceAndNotForOnesOwnItem() {
        start("V1001");
        channel("Funny videos");
        assertTrue(details("Skateboard fail").contains(text("votes") + "7"));
        emulator.press(text("strt"));
        assertEquals(text("votac"), message());
        dismiss();
        Emulator.await("the new count", () -> page(await(ContentDetailsScreen.class)).contains(text("votes") + "8"));
        emulator.press(text("strt"));
        assertEquals(text("dblvt"), message());
        dismiss();
        emulator.press(text("back"));

        // alice uploaded this one
        list("Funny videos");
        details("Dancing dog");
        emulator.press(text("strt"));
        assertEquals(text("slfvt"), message());
    }

    @Test
    public void votingAndFavoritesNeedTheAccount() {
        start(null);
        channel("Funny videos");
        details("Skateboard fail");
        emulator.press(text("strt"));
        assertEquals(text("hvtlg"), message());
        dismiss();
        emulator.press(text("addfv"));
        assertEquals(text("hvtlg"), message());
    }

    @Test
    public void aPictureIsAddedToFavoritesViewedAndMadeTheUserpic() {
        start("V1001");
        BaseForm travel = channel("Travel");
        choose("Harbour at dusk", text("addfv"));
        assertEquals(text("fvadd"), message());
        dismiss();

        Emulator.await("the list", () -> emulator.current() == travel);
        emulator.press(text("strm"));
        ImagePreviewCanvas preview = await(ImagePreviewCanvas.class);
        Emulator.await("the picture", () -> get(ImagePreviewCanvas.class, "image", preview) != null);
        assertEquals(160, ((Image) get(ImagePreviewCanvas.class, "image", preview)).getWidth());
        emulator.key(Canvas.FIRE);
        Emulator.await("the list", () -> emulator.current() == travel);

        emulator.press(text("stavtr"));
        assertEquals(text("avtch"), message());
    }

    @Test
    public void aFreeItemIsQueuedAndAPaidOneGoesThroughBilling() {
        start(null);
        BaseForm funny = channel("Funny videos");
        choose("Skateboard fail", text("fsfdl"));
        assertEquals(text("cnfpr3") + "\nSkateboard fail", message());
        emulator.press(text("yscmd"));
        assertEquals(text("fsfl1"), alert());

        App.dismiss(emulator, funny);
        choose("Concert premiere", text("bycm"));
        assertTrue(message().startsWith(text("byvid")));
    }

    @Test
    public void aNewAccountIsRegistered() {
        start(null);
        open(8);
        emulator.awaitTitle(text("logtl"));
        emulator.press(text("regis"));
        Displayable form = emulator.awaitTitle(text("regis"));
        emulator.type(text("usern"), "dave");
        emulator.type(text("passw"), "abcd");
        emulator.type(text("pscnf"), "abce");
        emulator.press(text("sbmt"));
        assertEquals(text("pssnm"), alert());

        back(form);
        emulator.type(text("usern"), "alice");
        emulator.type(text("pscnf"), "abcd");
        emulator.press(text("sbmt"));
        assertEquals(text("usrtak"), message());
        dismiss();

        emulator.awaitTitle(text("regis"));
        emulator.type(text("usern"), "dave");
        emulator.press(text("sbmt"));
        await(UploadForm.class);
        assertEquals("dave", FileInfoStore.getInstance().getNick());
        assertEquals("V2003", SettingsManager.getInstance().getOutputDirectory());
        emulator.press(text("back"));
    }

    @Test
    public void theAccountLogsInAndItsPasswordIsReminded() {
        start(null);
        open(8);
        emulator.awaitTitle(text("logtl"));
        emulator.type(text("usern"), "bob");
        emulator.type(text("passw"), "1234");
        emulator.press(text("sbmt"));
        assertEquals(text("passin"), message());
        dismiss();

        emulator.awaitTitle(text("logtl"));
        emulator.press(text("forps"));
        assertEquals(text("smnt"), message());
        dismiss();

        emulator.awaitTitle(text("logtl"));
        emulator.type(text("passw"), "4321");
        emulator.press(text("sbmt"));
        await(UploadForm.class);
        assertEquals("V1002", SettingsManager.getInstance().getOutputDirectory());
        emulator.press(text("back"));
    }

    @Test
    public void aFileIsUploadedWithATitleToAChannel() throws Exception {
        // the phone's file system: root1/ under MicroEmulator's folder in the user's home
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", phoneFiles.getRoot().getPath());
        File root = new File(phoneFiles.getRoot(), ".microemulator/filesystem/root1");
        root.mkdirs();
        Files.copy(new File(standIn.data(), "channels/cat.png").toPath(), new File(root, "kitten.png").toPath());

        start("V1001");
        open(8);
        await(UploadForm.class);
        emulator.press(text("next"));
        assertEquals(text("flltt"), message());
        dismiss();

        await(UploadForm.class);
        emulator.type(text("uptit"), "Kitten");
        emulator.press(text("slctcm"));
        list(text("slctcm"));
        choose("Travel", text("concmd"));
        await(UploadForm.class);
        emulator.press(text("next"));
        emulator.awaitTitle(text("uplst2"));
        emulator.type(text("uplfl"), "root1/cat.png");
        emulator.press(text("next"));
        Emulator.await("the failure", () -> emulator.current() instanceof ConfirmForm && message().equals(text("ioprb")));
        dismiss();

        emulator.awaitTitle(text("uplst2"));
        emulator.type(text("uplfl"), "root1/kitten.png");
        emulator.press(text("next"));
        Emulator.await("the answer", () -> emulator.current() instanceof ConfirmForm && message().equals(text("vups")));
        dismiss();

        assertTrue(rows(channel("Travel")).contains("Kitten"));
        assertEquals("alice", details("Kitten").split(text("uplor") + ": ")[1].split("\n")[0]);
    }
}
