package com.dalnotia.peerbox.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.get;
import static com.dalnotia.peerbox.testing.App.page;
import static com.dalnotia.peerbox.testing.App.text;
import static com.dalnotia.peerbox.testing.App.commands;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.SearchManager;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Card;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.Channels.ChannelChooser;
import com.dalnotia.peerbox.visual.Channels.SearchForm;
import com.dalnotia.peerbox.visual.Details.ContentDetailsScreen;
import com.dalnotia.peerbox.visual.Details.MediaDetailsScreen;
import com.dalnotia.peerbox.visual.Details.RemoteDetailsScreen;
import com.dalnotia.peerbox.visual.Details.RingtoneDetailsScreen;

/** Main-menu item 1 "Search": the catalog and the proxy's P2P search, a result's details and a P2P download. */
public class SearchTest {

    private static final int VIDEO = 0, MUSIC = 1, PICTURES = 2, RINGTONES = 3;

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public Card card = new Card();

    private Emulator emulator;

    /** Starts the app, goes online and opens main-menu item 1. */
    private SearchForm openSearch() {
        emulator = App.start(true, "--impl", "org.microemu.cldc.file.CardFileSystem");
        App.menu(emulator, 1);
        Emulator.await("the search form", () -> emulator.current() instanceof SearchForm);
        return (SearchForm) emulator.current();
    }

    /** Chooses the category on the chooser, types the keyword and waits until both searches have answered. */
    private BaseForm search(int category, String keyword) {
        emulator.press(text("slctcm"));
        Emulator.await("the categories", () -> emulator.current() instanceof ChannelChooser);
        ChannelChooser chooser = (ChannelChooser) emulator.current();
        chooser.setSelectedIndex(category);
        emulator.press(text("mssl"));
        Emulator.await("the search form", () -> emulator.current() instanceof SearchForm);
        assertEquals(text(new String[] {"rfv", "rftr", "rfp", "rfrn"}[category]),
                ((SearchForm) emulator.current()).get(2).getLabel());
        emulator.type(text("srck"), keyword);
        emulator.press(text("mssch"));
        Emulator.await("the results", () -> emulator.current() instanceof BaseForm
                && "".equals(get(BaseForm.class, "subtitle", emulator.current())));
        return (BaseForm) emulator.current();
    }

    private static List<String> rows(BaseForm list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            ListItemIcon row = list.getMenuItem(i);
            rows.add(get(ListItemIcon.class, "title", row) + " / " + get(ListItemIcon.class, "subtitle", row));
        }
        return rows;
    }

    /** Selects row n of the result list and opens its details. */
    private Displayable details(BaseForm list, int n) {
        list.setSelectedIndex(n);
        emulator.press(text("fsfdt"));
        return App.await(emulator, TitledCanvas.class);
    }

    /** Task n of the downloads list. */
    private static DownloadTask queued(int n) {
        Vector<?> rows = (Vector<?>) get(PurchaseManager.class, "rows", PurchaseManager.getInstance());
        return ((SongListItem) rows.elementAt(n)).getItem();
    }

    /** Leaves the alert for the main menu: the screen after it would come back over the next test's. */
    private void alertGone() {
        App.dismiss(emulator, MobilBoom.getInstance().getMainScreen());
    }

    /** Presses Back and waits for this screen. */
    private void back(Displayable to) {
        emulator.press(text("back"));
        Emulator.await("the screen before", () -> emulator.current() == to);
    }

    @Test
    public void musicListsTheCatalogSongsAndTheMatchingP2PFiles() throws Exception {
        SearchForm form = openSearch();
        BaseForm results = search(MUSIC, "love");
        assertEquals(text("fsft"), get(BaseForm.class, "title", results));
        assertEquals(Arrays.asList("Hollow Pines / Love Letters", "Kettle Drum Society / Lovebird Waltz",
                "Mira Sol - Love Letters.mp3 / Size: 156.2 Kb"), rows(results));
        assertEquals(Arrays.asList(text("back"), text("fsfdt"), text("rcmd"), text("gtdwn"), text("bckh")),
                commands(results));

        back(form);
        assertTrue(rows(search(MUSIC, "moonlight")).isEmpty());

        back(form); // a word in another alphabet
        Files.write(new File(standIn.data(), "catalog.txt").toPath(),
                "song | 990 | Звезда | 201 | 0.99 | 3000000 | 200 | 128\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        assertEquals(Arrays.asList("Amber Coast / Звезда"), rows(search(MUSIC, "звезда")));

        back(form);
        emulator.type(text("srck"), "");
        emulator.press(text("mssch"));
        Emulator.sleep(200);
        assertSame(form, emulator.current());
    }

    @Test
    public void videosPicturesAndRingtonesListTheirItemsAndFiles() {
        SearchForm form = openSearch();
        assertEquals(Arrays.asList("Dancing dog / Size: 0.0 Kb", "Dancing Dog Remix.3gp / Size: 3.9 Kb",
                "Dog Park Uncut.3gp / Size: 3.9 Kb"), rows(search(VIDEO, "dog")));
        back(form);
        assertEquals(Arrays.asList("Harbour at dusk / Size: 4.1 Kb", "Harbour Fireworks.jpg / Size: 1.2 Kb"),
                rows(search(PICTURES, "harbour")));
        back(form);
        assertEquals(Arrays.asList("Northern Fire / Size: 76.3 Kb", "Northern Sky / Size: 62.6 Kb",
                "Northern Night / Size: 51.6 Kb"), rows(search(RINGTONES, "northern")));
    }

    @Test
    public void detailsShowTheScreenOfEachKindAndTheListsCommandsLeadOn() throws Exception {
        SearchForm form = openSearch();
        BaseForm music = search(MUSIC, "love");
        String song = page(details(music, 0));
        assertTrue(song.contains("Hollow Pines\nQuiet Timber\n1994\nLove Letters\nPrice: 0.99 USD\n"
                + "Size:  3.3 Mb\nDuration:  3:37 Min\nBitrate:  128 Kbps\n"));
        assertEquals(song, song.indexOf("Price:"), song.lastIndexOf("Price:")); // each row once
        assertTrue(emulator.current() instanceof RemoteDetailsScreen);
        back(music);
        assertTrue(page(details(music, 2)).endsWith("Mira Sol - Love Letters.mp3\nSize:  156.2 Kb\n"
                + "Duration:  0:11 Min\nBitrate:  112 Kbps\nType:  Music\n"));
        assertTrue(emulator.current() instanceof MediaDetailsScreen);
        assertEquals(Arrays.asList(text("back"), text("fsfdl"), text("gtdwn"), text("bckh")),
                commands(emulator.current()));
        back(music);

        emulator.press(text("rcmd"));
        Emulator.await("the recommend form", () -> emulator.current() instanceof RecommendForm);
        MobilBoom.getInstance().show(music);
        Emulator.await("the results", () -> emulator.current() == music);
        emulator.press(text("gtdwn"));
        Emulator.await("the downloads", () -> emulator.current() instanceof PurchaseManager);
        MobilBoom.getInstance().show(music);
        Emulator.await("the results", () -> emulator.current() == music);
        emulator.press(text("bckh"));
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        MobilBoom.getInstance().show(form);
        Emulator.await("the search form", () -> emulator.current() == form);

        details(search(VIDEO, "dog"), 0);
        Emulator.await("the video's details", () -> emulator.current() instanceof ContentDetailsScreen);
        Emulator.await("the item", () -> page(emulator.current()).contains("\nAuthor: alice\nViewed: 340 times\n"));
        back(SearchManager.getInstance().getResultList());
        back(form);
        BaseForm sunrise = search(MUSIC, "sunrise"); // a file of 128 Kbps
        assertTrue(page(details(sunrise, 0)).contains("Bitrate:  128 Kbps\n"));
        back(sunrise);
        back(form);
        details(search(RINGTONES, "northern"), 0);
        Emulator.await("the ringtone's details", () -> emulator.current() instanceof RingtoneDetailsScreen);
        assertTrue(page(emulator.current()).contains("Mira Sol\nNorthern Fire\nPrice: 1.49 USD\nSize: 76.3 Kb\n"));
    }

    @Test
    public void aP2PFileDownloadsFromThePeerOntoTheCard() throws Exception {
        openSearch();
        details(search(MUSIC, "love"), 2);
        emulator.press(text("fsfdl"));
        Emulator.await("the question", () -> emulator.current() instanceof ConfirmForm);
        emulator.press(text("yscmd"));
        Emulator.await("an alert", () -> emulator.current() instanceof Alert);
        assertEquals(text("fsfl1"), ((Alert) emulator.current()).getString());
        alertGone();
        DownloadTask task = queued(0);
        Emulator.await("the download to finish", () -> task.getState() == 2);
        byte[] file = Files.readAllBytes(new File(standIn.data(), "shared/Mira Sol - Love Letters.mp3").toPath());
        assertArrayEquals(file, Files.readAllBytes(card.file(task.getShortName()).toPath()));

        // saved at its second part, resumed after its file was deleted: it starts again from zero
        DownloadTask resumed = new DownloadTask(task.toString().replace("<cc>2</cc>", "<cc>1</cc>"));
        Files.delete(card.file(task.getShortName()).toPath());
        resumed.start();
        Emulator.await("the download again", () -> resumed.getState() == 2);
        assertArrayEquals(file, Files.readAllBytes(card.file(task.getShortName()).toPath()));
    }

    @Test
    public void aPictureFoundBecomesTheUserpic() {
        openSearch();
        App.account("alice", "V1001");
        details(search(PICTURES, "harbour"), 0);
        Emulator.await("the picture's details", () -> emulator.current() instanceof ContentDetailsScreen);
        emulator.press(text("stavt"));
        assertEquals(text("avtch"), page(App.await(emulator, ConfirmForm.class)).trim());
    }

    /** Download on a P2P file of the list: the question, or the answer of the content check. */
    private String download(BaseForm list, int n) {
        details(list, n);
        emulator.press(text("fsfdl"));
        Emulator.await("the question", () -> emulator.current() instanceof ConfirmForm);
        return page(emulator.current());
    }

    @Test
    public void theContentCheckRefusesCopyrightedFilesAndWarnsOfOffensiveOnes() throws Exception {
        openSearch();
        BaseForm videos = search(VIDEO, "dog");
        assertTrue(download(videos, 1).startsWith(text("copt") + "\n"));
        assertEquals(Arrays.asList(text("concmd")), commands(emulator.current()));
        emulator.press(text("concmd"));
        Emulator.await("the details", () -> emulator.current() instanceof MediaDetailsScreen);
        back(videos);
        assertTrue(download(videos, 2).startsWith(text(" offc") + "\n"));
        assertTrue(commands(emulator.current()).contains(text("yscmd")));
        emulator.press(text("nocmd"));
        Emulator.await("the details", () -> emulator.current() instanceof MediaDetailsScreen);
    }

    @Test
    public void aFileThePeerStillFetchesWaitsQueuedUntilTheNextConnection() throws Exception {
        openSearch();
        assertTrue(download(search(PICTURES, "harbour"), 1).contains(text("cnfpr3") + "\n"));
        emulator.press(text("yscmd"));
        Emulator.await("the download", () -> emulator.current() instanceof Alert);
        alertGone();
        DownloadTask task = queued(0);
        Emulator.await("the queued answer", () -> task.getState() == 4);
        assertEquals("28%", task.getProgressText());
        PurchaseManager.getInstance().notifyConnected();
        Emulator.await("the download to finish", () -> task.getState() == 2);
        assertArrayEquals(Files.readAllBytes(new File(standIn.data(), "shared/Harbour Fireworks.jpg").toPath()),
                Files.readAllBytes(card.file("Harbour Fireworks.jpg").toPath()));
    }

    @Test
    public void onlyPhoneMediaFilesUpToTheCategorysSizeAreListed() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(standIn.data(), "shared/Harbour Panorama.jpg"), "rw")) {
            big.setLength(2097154);
        }
        openSearch();
        BaseForm pictures = search(PICTURES, "harbour");
        assertEquals(2, pictures.getItemCount());

        Vector<FileRecord> files = new Vector<>();
        for (String name : new String[] {"a.3GP", "b.mp4", "c.jpg", "d.jpeg", "e.png", "f.bmp", "g.mp3", "h.mid",
            "i.midi", "j.gif", "k.txt", "l.wav", "mp3"}) {
            FileRecord f = new FileRecord();
            f.setFileName(name);
            f.setSize(1);
            files.add(f);
        }
        SearchManager.getInstance().addEd2kResults(files);
        assertEquals(Arrays.asList("a.3GP", "b.mp4", "c.jpg", "d.jpeg", "e.png", "f.bmp", "g.mp3", "h.mid", "i.midi"),
                rows(pictures).subList(2, rows(pictures).size()).stream().map(r -> r.split(" / ")[0])
                        .collect(java.util.stream.Collectors.toList()));
    }
}
