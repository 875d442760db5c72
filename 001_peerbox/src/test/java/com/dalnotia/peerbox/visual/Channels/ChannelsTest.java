package com.dalnotia.peerbox.visual.Channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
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
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ImagePreviewCanvas;
import com.dalnotia.peerbox.visual.MainScreen;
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

    private Emulator emulator;
    private String userHome;

    private static String text(String key) {
        return LocalizedStrings.getString(key);
    }

    @After
    public void restoreHome() {
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
    }

    /** Starts the app, goes online and, with a video id, as that account. */
    private void start(String vimei) {
        emulator = Emulator.start(MobilBoom.class.getName(), "--impl", "org.microemu.cldc.file.FileSystem");
        Emulator.await("the start question", () -> emulator.current() instanceof Alert);
        emulator.press(text("cnct"));
        Emulator.await("the app entry", () -> MobilBoom.getInstance().appVersion == 97);
        // the account is kept in the record store; the settings (a static of this JVM) cache it
        if (vimei != null) {
            FileInfoStore.getInstance().setVideoImei(vimei);
        }
        SettingsManager.getInstance().setOutputDirectory(vimei);
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
    }

    /** Opens the main-menu item with this number. */
    private void open(int item) {
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        int selected;
        while ((selected = (Integer) get(MainScreen.class, "nowSelected", emulator.current())) != item) {
            emulator.key(selected < item ? Canvas.DOWN : Canvas.UP);
        }
        emulator.press(text("mssl"));
    }

    private <T extends Displayable> T await(Class<T> kind) {
        Emulator.await(kind.getSimpleName(), () -> kind.isInstance(emulator.current()));
        return kind.cast(emulator.current());
    }

    /** Waits for a list with this title and returns it. */
    private BaseForm list(String title) {
        Emulator.await("the list " + title, () -> emulator.current() instanceof BaseForm
                && title.equals(get(BaseForm.class, "title", emulator.current())));
        return (BaseForm) emulator.current();
    }

    private static List<String> rows(BaseForm list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            rows.add(list.getMenuItem(i).getTitle());
        }
        return rows;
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

    /** The texts drawn on a canvas screen (details, messages), one a line. */
    private static String page(TitledCanvas screen) {
        StringBuilder s = new StringBuilder();
        for (Object e : (Vector<?>) get(TitledCanvas.class, "elements", screen)) {
            String[] lines = (String[]) get(e.getClass(), "lines", e);
            Object text = lines != null ? String.join(" ", lines) : get(e.getClass(), "text", e);
            if (text != null) {
                s.append(text).append('\n');
            }
        }
        return s.toString();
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

    /** Shows the screen again, as an alert's time-out does. */
    private void back(Displayable d) {
        MobilBoom.getInstance().show(d);
        Emulator.await("the screen again", () -> emulator.current() == d);
    }

    private String alert() {
        return await(Alert.class).getString();
    }

    private static Object get(Class<?> owner, String field, Object target) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
        Emulator.await("the details", () -> emulator.current() instanceof ContentDetailsScreen
                && page((TitledCanvas) emulator.current()).contains(text("date")));
        return page((TitledCanvas) emulator.current());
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

        back(funny);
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
