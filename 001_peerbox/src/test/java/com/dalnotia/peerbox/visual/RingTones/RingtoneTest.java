package com.dalnotia.peerbox.visual.RingTones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.text;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Card;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.MainScreen;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.visual.RecommendForm;
import com.dalnotia.peerbox.visual.Details.RingtoneDetailsScreen;

import standin.PurchaseRoutes;
import standin.Request;

/** Main-menu item 9 "Ringtones": the menu, the lists, details, buy and recommend against the stand-in's ringtones. */
public class RingtoneTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public Card card = new Card();

    private Emulator emulator;

    /** Starts the app, goes online and opens main-menu item 9. */
    private RingtoneMenu openRingtones() {
        emulator = App.start(true, "--impl", "org.microemu.cldc.file.CardFileSystem");
        App.menu(emulator, 9);
        return await(RingtoneMenu.class);
    }

    private <T> T await(Class<T> kind) {
        Emulator.await(kind.getSimpleName(), () -> kind.isInstance(emulator.current()));
        return kind.cast(emulator.current());
    }

    /** Presses the key of this game action on the current list (BaseForm's own keyPressed). */
    private void key(int gameAction) {
        Canvas list = (Canvas) emulator.current();
        for (Class<?> c = list.getClass(); ; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("keyPressed", int.class);
                m.setAccessible(true);
                m.invoke(list, list.getKeyCode(gameAction));
                return;
            } catch (NoSuchMethodException e) {
                // the superclass's
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Selects row n of the current list with the keys and runs its default command (FIRE). */
    private void choose(int n) {
        BaseForm list = (BaseForm) emulator.current();
        while (list.getSelectedIndex() != n) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    private RingtoneListForm list(int menuRow) {
        choose(menuRow);
        Emulator.await("the list", () -> emulator.current() instanceof RingtoneListForm
                && ((BaseForm) emulator.current()).getItemCount() > 0);
        return (RingtoneListForm) emulator.current();
    }

    private static List<String> rows(BaseForm list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            rows.add(list.getMenuItem(i).getTitle() + " / " + get(list.getMenuItem(i), "subtitle"));
        }
        return rows;
    }

    /** The texts drawn on a details page, one a line. */
    private static String page(TitledCanvas screen) {
        StringBuilder s = new StringBuilder();
        for (Object e : (Vector<?>) get(screen, "elements")) {
            String[] lines = (String[]) get(e, "lines");
            Object text = lines != null ? String.join(" ", lines) : get(e, "text");
            if (text != null) {
                s.append(text).append('\n');
            }
        }
        return s.toString();
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // a superclass field
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Object get(Object o, String name) {
        try {
            return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Dismisses the alert over the purchase question, as the user does; the question then returns to the list. */
    private RingtoneListForm dismiss(ConfirmForm question) {
        App.alertSeen(); // the user reads it
        MobilBoom.getInstance().show(question);
        return await(RingtoneListForm.class);
    }

    private TrackRecord selected(RingtoneListForm list) {
        return ((TrackRecord[]) get(list, "ringtones"))[list.getSelectedIndex()];
    }

    @Test
    public void theMenuShowsTopNewAndTheCategoriesAndEachListPages() {
        RingtoneMenu menu = openRingtones();
        assertEquals(Arrays.asList("Top / null", "New / null", "Pop / ", "Rock / ", "Dance / ", "Classical / ",
                "Funny / "), rows(menu));
        assertNotNull(menu.getMenuItem(6).getIcon());

        RingtoneListForm top = list(0);
        assertEquals(51, top.getItemCount()); // 50 ringtones and the next-page row
        assertEquals("Kite Harbor / Electric Sky", rows(top).get(0)); // the most downloaded
        assertEquals(text("nxtpg") + " / ", rows(top).get(50));
        choose(50);
        Emulator.await("page 2", () -> top.getItemCount() == 13);
        assertEquals(text("prvpg") + " / ", rows(top).get(0));
        assertEquals("The Bleepers / Cat Choir", rows(top).get(12)); // the least downloaded
        key(Canvas.LEFT);
        Emulator.await("page 1", () -> top.getItemCount() == 51);

        emulator.press(text("back"));
        assertSame(menu, await(RingtoneMenu.class));
        assertEquals("Jules Amber / Midnight Bells", rows(list(1)).get(0)); // the latest added
        emulator.press(text("back"));
        await(RingtoneMenu.class);
        assertEquals(Arrays.asList("The Bleepers / Duck Alarm", "Sound Gags / Phone Sneeze", "The Bleepers / Cat Choir",
                "Sound Gags / Robot Hello", "Sound Gags / Goat Ring", "The Bleepers / Laugh Track"), rows(list(6)));

        // the menu is made once: the main menu's item opens it again at once
        MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        await(MainScreen.class);
        emulator.press(text("mssl"));
        assertSame(menu, await(RingtoneMenu.class));
    }

    @Test
    public void detailsShowPriceSizeDurationAndType() throws Exception {
        openRingtones();
        list(5);
        emulator.press(text("fsfdt"));
        RingtoneDetailsScreen details = await(RingtoneDetailsScreen.class);
        Emulator.await("the details", () -> page(details).contains("Price"));
        assertEquals("Spring Allegro\nA. Verano Quartet\nSpring Allegro\nPrice: 1.49 USD\nSize: 106.8 Kb\n"
                + "Duration:  0:33 Min\nType: Ringtone\n", page(details));

        // a ringtone that the server no longer has
        File data = new File(standIn.data(), "ringtones.txt");
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()), UTF_8)
                .replaceAll("(?m)^1016\t.*\n", "").getBytes(UTF_8));
        emulator.press(text("back"));
        RingtoneListForm list = await(RingtoneListForm.class);
        key(Canvas.DOWN);
        emulator.press(text("fsfdt"));
        Emulator.await("the notice", () -> emulator.current() instanceof TitledCanvas
                && page((TitledCanvas) emulator.current()).equals(text("ctlna") + "\n"));
        emulator.press(text("concmd"));
        assertSame(list, await(RingtoneListForm.class));
    }

    @Test
    public void withoutARingtonePriceBuyShowsTheStoreNoticeAndDetailsNoPrice() throws Exception {
        // the billing list as the server sent it: this time without the ringtone price
        ((Vector<?>) get(BillingManager.class, "purchases")).clear();
        Files.write(new File(standIn.data(), "billing.txt").toPath(), "1\t0.99 USD\tSong\n".getBytes(UTF_8));
        openRingtones();
        list(4);
        emulator.press(text("bycm"));
        Emulator.await("the notice", () -> emulator.current() instanceof TitledCanvas
                && page((TitledCanvas) emulator.current()).equals(text("cnsp") + "\n"));
        emulator.press(text("concmd"));
        await(RingtoneListForm.class);
        emulator.press(text("fsfdt"));
        RingtoneDetailsScreen details = await(RingtoneDetailsScreen.class);
        Emulator.await("the details", () -> page(details).contains("Price: unavailable\n"));
    }

    @Test
    public void aPaidRingtoneIsQueuedAndDownloaded() throws Exception {
        Files.write(new File(standIn.data(), "downloads.txt").toPath(),
                "ringtones\t*\tdownloads/silence.mp3\n".getBytes(UTF_8));
        openRingtones();
        TrackRecord ringtone = selected(list(3));
        PurchaseRoutes.of(standIn.host("api.musicservice.example")).setPaid(true);
        emulator.press(text("bycm"));
        ConfirmForm question = await(ConfirmForm.class);
        emulator.press(text("yscmd"));
        assertEquals(text("fsfl1"), await(Alert.class).getString());
        dismiss(question);
        DownloadTask task = (DownloadTask) get(((Vector<?>) get(PurchaseManager.getInstance(), "rows")).get(0), "item");
        assertSame(ringtone, task.getSource());
        Emulator.await("the download", () -> task.getState() == 2);
        assertTrue(card.file(task.getShortName()).length() > 0);
    }

    @Test
    public void buyAsksThePriceAndYesGetsTheUnpaidAnswer() {
        openRingtones();
        RingtoneListForm list = list(2);
        TrackRecord ringtone = selected(list);
        emulator.press(text("bycm"));
        ConfirmForm question = await(ConfirmForm.class);
        assertTrue(page(question), page(question).contains("Price: 1.49 USD"));
        emulator.press(text("yscmd"));
        assertEquals("Payment not received.", await(Alert.class).getString());
        Request charge = PurchaseRoutes.of(standIn.host("api.musicservice.example")).purchases.get(0);
        assertEquals(ringtone.getId() + " 6 1.49 USD",
                charge.param("ItemId") + " " + charge.param("ContentType") + " " + charge.param("Price"));
        assertSame(list, dismiss(question));
        assertFalse(PurchaseManager.getInstance().contains(ringtone));
    }

    @Test
    public void recommendOpensTheRecommendFormForThatRingtone() {
        openRingtones();
        RingtoneListForm list = list(3);
        TrackRecord ringtone = selected(list);
        emulator.press(text("rcmd"));
        assertSame(ringtone, get(await(RecommendForm.class), "target"));

        emulator.press(text("back"));
        assertSame(list, await(RingtoneListForm.class));
        emulator.press(text("fsfdt")); // the details page's own Recommend
        RingtoneDetailsScreen details = await(RingtoneDetailsScreen.class);
        Emulator.await("the details", () -> page(details).contains("Price"));
        emulator.press(text("rcmd"));
        assertSame(ringtone, get(await(RecommendForm.class), "target"));
    }
}
