package com.dalnotia.peerbox.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.get;
import static com.dalnotia.peerbox.testing.App.text;
import static com.dalnotia.peerbox.testing.App.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.visual.FilterForm;
import com.dalnotia.peerbox.visual.InviteScreen;
import com.dalnotia.peerbox.visual.MainScreen;
import com.dalnotia.peerbox.visual.PurchaseManager;

/** Main-menu items 6 "Catalog" and 7 "Bonus": the Navigator and its view/ screens against the catalog stand-in. */
public class CatalogTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Emulator emulator;

    /** Starts the app and goes online. */
    private void start() {
        emulator = App.start(true);
    }

    /** Opens main-menu item 6 (Catalog) or 7 (Bonus). */
    private void open(int item) {
        App.menu(emulator, item);
    }

    /** Waits for a list of this kind and returns it. */
    private <T extends BaseScreen> T await(Class<T> kind) {
        return App.await(emulator, kind);
    }

    private <T extends BaseScreen> T back(Class<T> to) {
        emulator.press(text("back"));
        return await(to);
    }

    private static List<String> rows(BaseScreen list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemTitle(i));
        }
        return rows;
    }

    /** Moves down the current list to row n and selects it. */
    private void choose(int n) {
        BaseScreen list = (BaseScreen) emulator.current();
        while (list.getCursor() != n) {
            list.keyPressed(list.getKeyCode(Canvas.DOWN));
        }
        emulator.press(text("mssl"));
    }

    private String songPage() {
        Emulator.await("the song page", () -> emulator.current() instanceof TrackDetailScreen);
        return page((TrackDetailScreen) emulator.current());
    }

    /** The texts drawn on a song page, one a line; the default cover shows as "[default cover]". */
    private static String page(TitledCanvas screen) {
        StringBuilder s = new StringBuilder();
        for (Object e : (Vector<?>) get(TitledCanvas.class, "elements", screen)) {
            Object image = get(Element.class, "image", e);
            String[] lines = (String[]) get(Element.class, "lines", e);
            s.append(image == ImageCache.getInstance().loadImage("/default_music.png") ? "[default cover]"
                    : lines != null ? String.join(" ", lines) : get(Element.class, "text", e)).append('\n');
        }
        return s.toString();
    }

    @Test
    public void catalogArtistsToASongPageAndBack() {
        start();
        open(6);
        EntryListForm sections = await(EntryListForm.class);
        assertEquals(Arrays.asList("Artists", "Albums", "Genre", "Period", "New Releases", "Featured Albums"),
                rows(sections));
        choose(0);
        assertEquals(Arrays.asList("A - F", "G - L", "M - N"), rows(await(CatalogSectionScreen.class)));
        choose(1);
        SectionArtistsScreen artists = await(SectionArtistsScreen.class);
        assertEquals(6, artists.getCount());
        choose(5); // below the five rows on screen: the list scrolls
        AlbumsScreen albums = await(AlbumsScreen.class);
        assertEquals(Arrays.asList("Daylight Savings"), rows(albums));
        choose(0);
        TrackListScreen2 tracks = await(TrackListScreen2.class);
        assertEquals(Arrays.asList("Daylight Savings", "Clock Hands", "Early Light"), rows(tracks));
        tracks.keyPressed(tracks.getKeyCode(Canvas.DOWN));
        emulator.press(text("fsfdt"));
        assertEquals("[default cover]\nLumen Fields\nDaylight Savings\n2008\nClock Hands\nPrice: 0.99 USD\n"
                + "Size: 7.2 Mb\nDuration:  3:56 Min\nBitrate:  256 Kbps\n", songPage());
        assertTrue(commands(emulator.current()).contains(text("bycm")));

        assertSame(tracks, back(TrackListScreen2.class));
        assertSame(albums, back(AlbumsScreen.class));
        assertSame(artists, back(SectionArtistsScreen.class));
        emulator.press(text("gtdwn"));
        Emulator.await("the downloads", () -> emulator.current() instanceof PurchaseManager);
        MobilBoom.getInstance().show(artists);
        assertSame(artists, await(SectionArtistsScreen.class));
        emulator.press(text("bckh"));
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
    }

    @Test
    public void everyOtherCatalogSectionOpensItsLists() {
        start();
        open(6);
        await(EntryListForm.class);
        choose(1); // Albums: pages of the albums with their artists
        assertEquals(Arrays.asList("A - C", "D - O", "P - S", "T"), rows(await(CatalogSectionScreen.class)));
        choose(3);
        assertEquals(Arrays.asList("Tidal Circuits", "Tidewater"), rows(await(FeaturedAlbumsScreen.class)));
        back(CatalogSectionScreen.class);
        back(EntryListForm.class);
        choose(2); // Genre: Rock's artists fill two pages
        assertEquals("Rock", rows(await(FileListForm.class)).get(0));
        choose(0);
        assertEquals(Arrays.asList("A - M", "N"), rows(await(SongDetailsScreen.class)));
        choose(1);
        assertEquals(Arrays.asList("Northern Kites"), rows(await(RootArtistsScreen.class)));
        back(SongDetailsScreen.class);
        back(FileListForm.class);
        back(EntryListForm.class);
        choose(3); // Period: the 1980s' artists fit one page
        assertEquals("1980s", rows(await(FileListForm.class)).get(1));
        choose(1);
        assertEquals(Arrays.asList("Amber Coast", "Granite Moon", "Marble Arches"), rows(await(SongDetailsScreen.class)));
        choose(1);
        assertEquals(Arrays.asList("Granite Live", "Stone Echoes"), rows(await(AlbumsScreen.class)));
        back(FileListForm.class);
        back(EntryListForm.class);
        choose(4);
        assertEquals("Daylight Savings", rows(await(CollectionScreen.class)).get(0));
        back(EntryListForm.class);
        choose(5);
        assertEquals(Arrays.asList("Tidewater", "Confetti Weather", "Stone Echoes", "Blue Carriage", "Paper Skies"),
                rows(await(FeaturedListScreen.class)));
    }

    @Test
    public void aPeriodAfterAGenreShowsThePeriodsArtists() {
        start();
        open(6);
        await(EntryListForm.class);
        choose(2);
        assertEquals("Jazz", rows(await(FileListForm.class)).get(1));
        choose(1);
        assertEquals(Arrays.asList("Brass Lantern", "Indigo Tram", "Kettle Drum Society"),
                rows(await(SongDetailsScreen.class)));
        back(FileListForm.class);
        back(EntryListForm.class);
        choose(3);
        assertEquals("1980s", rows(await(FileListForm.class)).get(1));
        choose(1);
        assertEquals(Arrays.asList("Amber Coast", "Granite Moon", "Marble Arches"), rows(await(SongDetailsScreen.class)));
    }

    @Test
    public void aDigitKeyFiltersTheListToRowsWhoseTitleOrSubtitleStartsWithTheText() {
        start();
        open(6);
        await(EntryListForm.class);
        choose(4);
        CollectionScreen releases = await(CollectionScreen.class);
        String[][] filters = {{"k", "Kites Over Water"}, {"NORTH", "Kites Over Water"}, {"water", ""},
            {"d", "Daylight Savings,Confetti Weather"}};
        for (String[] f : filters) {
            releases.keyPressed(Canvas.KEY_NUM3);
            Emulator.await("the quick search", () -> emulator.current() instanceof FilterForm);
            emulator.type(text("fltrt"), f[0]);
            emulator.press(text("concmd"));
            assertSame(releases, await(CollectionScreen.class));
            assertEquals(f[1], String.join(",", rows(releases)));
        }
        choose(1); // the second of the rows left is the album opened
        assertEquals("Confetti Weather", rows(await(TrackListScreen2.class)).get(0));
    }

    @Test
    public void bonusListsLeadToFreeSongs() {
        start();
        SettingsManager.getInstance().setBonusSongs("3");
        open(7);
        assertEquals(Arrays.asList("Artists ", "Genres ", "New Releases ", "Hot Picks"),
                rows(await(ArtistAlbumScreen.class)));
        choose(0);
        assertEquals(Arrays.asList("A - N"), rows(await(CatalogSectionScreen.class)));
        choose(0);
        await(SectionArtistsScreen.class);
        choose(1);
        assertEquals(Arrays.asList("Confetti Weather", "Sunday Sparkle"), rows(await(TrackListScreen.class)));
        choose(0);
        assertTrue(songPage().contains("\nConfetti Weather\nPrice: Free\n"));
        assertTrue(commands(emulator.current()).contains(text("fsfdl")));
        back(TrackListScreen.class);
        back(SectionArtistsScreen.class);
        back(CatalogSectionScreen.class);
        back(ArtistAlbumScreen.class);

        choose(3);
        assertEquals(Arrays.asList("Low Moon Harbour", "Confetti Weather", "Clock Hands", "Kites Over Water"),
                rows(await(TypeMenuForm.class)));
        choose(2);
        assertTrue(songPage().contains("\nClock Hands\nPrice: Free\n"));
        back(TypeMenuForm.class);
        back(ArtistAlbumScreen.class);
        choose(2);
        assertEquals(Arrays.asList("Sunday Sparkle", "Daylight Savings", "Kites Over Water", "Tailwind"),
                rows(await(ItemListScreen.class)));
        back(ArtistAlbumScreen.class);
        choose(1);
        assertEquals(Arrays.asList("Rock", "Jazz", "Pop"), rows(await(FileListForm.class)));
        choose(2);
        assertEquals(Arrays.asList("Dawn Parade", "Lumen Fields"), rows(await(SongDetailsScreen.class)));
    }

    @Test
    public void theSongPageOfTheBonusCatalogIsFreeAndOfTheCatalogPaid() {
        start();
        Navigator navigator = MobilBoom.getInstance().getTransfer();
        for (boolean bonus : new boolean[] {false, true}) {
            navigator.showingAltList = bonus;
            TrackDetailScreen song = new TrackDetailScreen(new CatalogClient(navigator), navigator, 313, 5, null, null, null);
            assertTrue(page(song).contains("\nPrice: " + (bonus ? "Free" : "1.29 USD") + "\n"));
            assertEquals(bonus, commands(song).contains(text("fsfdl")));
            assertEquals(!bonus, commands(song).contains(text("bycm")));
        }
    }

    @Test
    public void withNoBonusSongsLeftBonusShowsTheInvitation() {
        start();
        SettingsManager.getInstance().setBonusSongs("0");
        open(7);
        Emulator.await("the invitation", () -> emulator.current() instanceof InviteScreen);
    }

    @Test
    public void aCatalogThatAnswersNothingIsTemporarilyUnavailable() {
        assertTrue(new File(standIn.data(), "catalog.txt").delete());
        start();
        open(6);
        Emulator.await("the notice", () -> emulator.current() instanceof TitledCanvas
                && page((TitledCanvas) emulator.current()).contains(text("ctlna")));
        emulator.press(text("concmd"));
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        assertFalse(MobilBoom.getInstance().unavailableShown);
    }
}
