package com.dalnotia.peerbox.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.get;
import static com.dalnotia.peerbox.testing.App.page;
import static com.dalnotia.peerbox.testing.App.text;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Card;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.view.TrackDetailScreen;

import standin.MusicServiceHost;
import standin.PurchaseRoutes;

/** A song page's Download (bonus) and Buy, the download queue and the Downloads screen, against the stand-in. */
public class DownloadsTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public Card card = new Card();

    private Emulator emulator;
    private PurchaseRoutes store;

    /** Only these songs have a file at the stand-in; the others' links fail and they go back to the queue. */
    private void filesFor(long... ids) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (long id : ids) {
            lines.append("song\t").append(id).append("\tdownloads/silence.mp3\n");
        }
        Files.write(new File(standIn.data(), "downloads.txt").toPath(), lines.toString().getBytes());
    }

    /** Starts the app and goes online. */
    private void start() {
        emulator = App.start(true, "--impl", "org.microemu.cldc.file.CardFileSystem");
        store = PurchaseRoutes.of(standIn.<MusicServiceHost>host("api.musicservice.example"));
    }

    /** Opens the page of a catalog song, of the bonus catalog (Download) or the paid one (Buy). */
    private TrackDetailScreen songPage(long id, boolean bonus) {
        Navigator navigator = MobilBoom.getInstance().getTransfer();
        navigator.showingAltList = bonus;
        TrackDetailScreen page = new TrackDetailScreen(new CatalogClient(navigator), navigator, id, 5, null, null, null);
        return show(page);
    }

    private <T extends Displayable> T show(T screen) {
        return App.show(emulator, screen);
    }

    /** Presses a command and answers the question that follows with Yes. */
    private void pressAndConfirm(String command) {
        App.pressAndConfirm(emulator, text(command));
    }

    private String alertText() {
        return App.alertText(emulator);
    }

    /** Closes the alert that answered a question; the question then goes back to its screen (ConfirmForm). */
    private void dismiss(Displayable questionsScreen) {
        App.dismiss(emulator, questionsScreen);
    }

    private static DownloadTask row(int i) {
        Vector<?> rows = (Vector<?>) get(PurchaseManager.class, "rows", PurchaseManager.getInstance());
        return ((SongListItem) rows.elementAt(i)).getItem();
    }

    private static DownloadTask task(long id) {
        Song song = new Song();
        song.setIndex(id);
        song.setName("Song " + id);
        song.setArtistName("Artist");
        song.setUrl("Artist - Song " + id + ".mp3");
        song.setBitrate(128);
        return new DownloadTask(new FileItem(song));
    }

    @Test
    public void aBonusDownloadUsesAPointAndTheSongLandsOnTheCard() throws Exception {
        start();
        SettingsManager.getInstance().setBonusSongs("1");
        TrackDetailScreen song = songPage(305, true);
        pressAndConfirm("fsfdl");
        assertEquals(text("fsfl1"), alertText());
        dismiss(song);
        assertEquals("0", SettingsManager.getInstance().getBonusSongs());
        Emulator.await("the bonus at the stand-in", () -> Integer.valueOf(1).equals(store.bonusUses.get("305")));

        DownloadTask task = row(0);
        Emulator.await("the download to finish", () -> task.getState() == 2);
        assertEquals("100%", task.getProgressText());
        assertArrayEquals(Files.readAllBytes(new File(standIn.data(), "downloads/silence.mp3").toPath()),
                Files.readAllBytes(card.file(task.getShortName()).toPath()));

        songPage(306, true); // no points left
        pressAndConfirm("fsfdl");
        Emulator.await("the invitation", () -> emulator.current() instanceof InviteScreen);
    }

    @Test
    public void buyingAsksWithThePriceAndTheUnpaidAnswerQueuesNothing() {
        start();
        TrackDetailScreen song = songPage(302, false);
        emulator.press(text("bycm"));
        Emulator.await("the question", () -> emulator.current() instanceof ConfirmForm);
        assertTrue(page(emulator.current()).contains(text("cnfpr2") + "\nMorse at Midnight - Amber Coast\nPrice: 0.99 USD\n"));
        emulator.press(text("yscmd"));
        assertEquals("Payment not received.", alertText());
        assertEquals("302", store.purchases.get(0).param("ItemId"));
        assertEquals("0.99 USD", store.purchases.get(0).param("Price"));
        assertFalse(PurchaseManager.getInstance().contains(302));

        store.setPaid(true); // the same path, with the billing service answering paid
        dismiss(song);
        pressAndConfirm("bycm");
        assertEquals(text("fsfl1"), alertText());
        assertTrue(PurchaseManager.getInstance().contains(302));
    }

    @Test
    public void withoutPricesPurchasesAreNotAvailableInTheRegion() throws Exception {
        Files.write(new File(standIn.data(), "billing.txt").toPath(), new byte[0]);
        start();
        songPage(302, false);
        emulator.press(text("bycm"));
        Emulator.await("the notice", () -> emulator.current() instanceof TitledCanvas
                && page(emulator.current()).contains(text("cnsp")));
        assertTrue(store.purchases.isEmpty());
    }

    @Test
    public void aSongInTheListOrAFullQueueIsRefusedBeforeBilling() throws Exception {
        filesFor(302);
        start();
        store.setPaid(true);
        TrackDetailScreen song = songPage(302, false);
        pressAndConfirm("bycm");
        assertEquals(text("fsfl1"), alertText());
        dismiss(song);
        pressAndConfirm("bycm");
        assertEquals(text("rerm2"), alertText());
        dismiss(song);

        for (long id = 9001; id <= 9003; id++) {
            PurchaseManager.getInstance().enqueue(task(id), true);
        }
        songPage(303, false);
        pressAndConfirm("bycm");
        assertEquals(text("fsfl2"), alertText());
        assertEquals(1, store.purchases.size());
    }

    @Test
    public void theQueueAnswersStartedInTheListDownloadedOrFull() throws Exception {
        filesFor(305);
        start();
        PurchaseManager queue = PurchaseManager.getInstance();
        DownloadTask song = task(305);
        assertEquals(1, queue.enqueue(song, true));
        Emulator.await("the download", () -> song.getState() == 2);
        assertEquals(3, queue.enqueue(task(305), true));
        DownloadTask missing = task(9001);
        assertEquals(1, queue.enqueue(missing, true));
        Emulator.await("the task back in the queue", () -> missing.getState() == 4);
        assertEquals(2, queue.enqueue(task(9001), true));
        assertEquals(1, queue.enqueue(task(9002), true));
        assertEquals(1, queue.enqueue(task(9003), true));
        assertEquals(0, queue.enqueue(task(9004), true));
    }

    @Test
    public void aFinishedDownloadIsNotFetchedAgainAtTheNextStart() throws Exception {
        filesFor(305);
        start();
        DownloadTask song = task(305);
        PurchaseManager.getInstance().enqueue(song, true);
        Emulator.await("the list saved with the download finished", () -> {
            byte[] saved = FileInfoStore.getInstance().load(); // null while the app's threads use the store
            return saved != null && new String(saved).contains("<tp>2</tp>");
        });
        filesFor(); // a second fetch fails

        emulator.restart();
        // the new app's inbox reads the same record store as it starts
        Emulator.await("the new start", () -> emulator.current() instanceof Alert
                && MobilBoom.getInstance().getConnection() != null);
        App.set(PurchaseManager.class, "instance", null, null);
        assertEquals(2, row(0).getState());
        assertEquals("100%", row(0).getProgressText());
    }

    @Test
    public void theDownloadsScreenOpensASongsInfoAndAddsItToTheWishlist() {
        start();
        SettingsManager.getInstance().setBonusSongs("1");
        TrackDetailScreen song = songPage(305, true);
        pressAndConfirm("fsfdl");
        assertEquals(text("fsfl1"), alertText());
        dismiss(song);
        Emulator.await("the download to finish", () -> row(0).getState() == 2);
        show(PurchaseManager.getInstance());

        emulator.press(text("fsfdt"));
        Emulator.await("the song info", () -> emulator.current() instanceof SongInfoForm);
        assertEquals(text("cprgh") + "\nAmber Coast\nLow Moon Harbour\n", page(emulator.current()));
        emulator.press(text("latr"));
        Emulator.await("the downloads", () -> emulator.current() instanceof PurchaseManager);

        emulator.press(text("awhc"));
        assertEquals(text("atws"), alertText());
        Emulator.await("the wish at the stand-in", () -> store.wishlist.size() == 1);
        assertEquals("Low Moon Harbour", store.wishlist.get(0).param("Title"));
        assertEquals("Amber Coast", store.wishlist.get(0).param("Artist"));
    }
}
