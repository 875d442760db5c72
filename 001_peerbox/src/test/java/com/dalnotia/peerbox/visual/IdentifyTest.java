package com.dalnotia.peerbox.visual;

import static com.dalnotia.peerbox.visual.MediaTest.page;
import static com.dalnotia.peerbox.visual.MediaTest.press;
import static com.dalnotia.peerbox.visual.MediaTest.get;
import static com.dalnotia.peerbox.visual.MediaTest.set;
import static com.dalnotia.peerbox.visual.MediaTest.text;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.visual.Details.RemoteDetailsScreen;

import standin.MusicServiceHost;
import standin.PurchaseRoutes;

/** Identify a song on a phone that records (the stand-ins' capture phone and microphone), in a JVM of its own. */
public class IdentifyTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Emulator emulator;
    private PurchaseRoutes store;

    private void start(String... options) throws Exception {
        emulator = Emulator.start(MobilBoom.class.getName(), options);
        Emulator.await("the start question", () -> emulator.current() instanceof Alert);
        press(emulator, text("cnct"));
        Emulator.await("the main menu", () -> MobilBoom.getInstance().appVersion == 97
                && emulator.current() instanceof MainScreen);
        store = PurchaseRoutes.of(standIn.<MusicServiceHost>host("api.musicservice.example"));
    }

    /**
     * Dismisses the alert and goes back to the screen with the commands a user has. An alert that answered a
     * question is followed by the question's own return to its screen.
     */
    private void dismiss(SongIdentifyScreen screen) throws Exception {
        press(emulator, "OK");
        Emulator.await("the alert's end", () -> !(emulator.current() instanceof Alert));
        // the question's thread returns to its screen, or gives up after 6 s if it missed the alert
        for (int i = 0; i < 70 && emulator.current() instanceof ConfirmForm; i++) {
            Emulator.sleep(100);
        }
        if (emulator.current() instanceof ConfirmForm) {
            press(emulator, text("nocmd"));
            await(RemoteDetailsScreen.class);
        }
        if (emulator.current() != screen) {
            press(emulator, text("back"));
        }
        Emulator.await("the identify screen", () -> emulator.current() == screen);
    }

    private <T extends Displayable> T await(Class<T> kind) {
        Emulator.await(kind.getSimpleName(), () -> kind.isInstance(emulator.current()));
        return kind.cast(emulator.current());
    }

    @Test
    public void aRecordedSongIsIdentifiedWithItsCatalogPageSimilarSongsOrNoMatch() throws Exception {
        File clips = new File(standIn.data(), "clips");
        System.setProperty("capture.audio.file", new File(clips, "Amber Coast - Morse at Midnight.wav").getPath());
        start("--device", "org/microemu/device/default/capture-phone.xml");
        press(emulator, text("mfrmi"));
        SongIdentifyScreen screen = await(SongIdentifyScreen.class);
        press(emulator, text("rccmd")); // the microphone records for 20 seconds
        Emulator.sleep(18000);
        Emulator.await("the recording", () -> emulator.current() == screen && get(screen, "recordedData") != null);
        press(emulator, text("idcm"));
        Displayable catalogPage = await(RemoteDetailsScreen.class); // the catalog's Morse at Midnight
        press(emulator, text("bycm"));
        await(ConfirmForm.class);
        press(emulator, text("yscmd"));
        assertEquals("Payment not received.", await(Alert.class).getString());
        assertEquals("302", store.purchases.get(0).param("ItemId"));
        Emulator.await("the log", () -> store.logs.size() == 1);
        assertEquals("1", store.logs.get(0).param("Success"));
        dismiss(screen);

        set(screen, "recordedData", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}); // a sound that the identification does not know
        press(emulator, text("idcm"));
        Emulator.await("no match", () -> emulator.current() == screen && page(screen).contains(text("idfl")));

        // a song that the identification knows and the catalog does not
        set(screen, "recordedData", Files.readAllBytes(new File(clips, "Amber Coast - Foghorn Lullaby.wav").toPath()));
        press(emulator, text("idcm"));
        Emulator.await("the song", () -> emulator.current() == screen && page(screen).contains("Foghorn Lullaby"));
        press(emulator, text("awhc"));
        assertEquals(text("atws"), await(Alert.class).getString());
        Emulator.await("the wishlist", () -> store.wishlist.size() == 1);
        assertEquals("Foghorn Lullaby", store.wishlist.get(0).param("Title"));
        dismiss(screen);
        press(emulator, text("gesm"));
        SimilarSongsScreen similar = await(SimilarSongsScreen.class);
        assertEquals("Lighthouse Code", similar.getMenuItem(0).getTitle());
        press(emulator, text("fsfdt"));
        Emulator.await("the song's page", () -> emulator.current() instanceof RemoteDetailsScreen
                && emulator.current() != catalogPage);
        press(emulator, text("fsfdl")); // a bonus song: downloaded free
        await(ConfirmForm.class);
        press(emulator, text("yscmd"));
        Emulator.await("the bonus", () -> store.bonusUses.containsKey("301"));
    }
}
