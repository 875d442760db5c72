package com.dalnotia.peerbox.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MessageRecord;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.UserProfile.SendMessageForm;

import standin.MessageRoutes;
import standin.MusicServiceHost;
import standin.ProfileRoutes;
import standin.PurchaseRoutes;

/**
 * Main-menu item Messages against the stand-in's inboxes (standin.MessageRoutes, stubs/data/messages): the new
 * messages and the blinking mailbox, reading, Next/Prev/Forward, replying, the trivia questions, content messages,
 * deleting, and the messages kept over a restart.
 */
public class MessagesTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Emulator emulator;

    private static String text(String key) {
        return LocalizedStrings.getString(key);
    }

    /** A new phone with its memory card; its record store is the new emulator's. */
    @Before
    public void newPhone() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        assertTrue(new File(home.getRoot(), ".microemulator/filesystem/e:/other").mkdirs());
        newStart();
    }

    /** The app's static state of an earlier start in this JVM goes, as on the phone: settings, downloads, online. */
    private static void newStart() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {PurchaseManager.class, SettingsManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field online = SettingsManager.class.getDeclaredField("online");
        online.setAccessible(true);
        online.set(null, false);
    }

    /**
     * A question answered Yes waits on a thread of its own for the alert that follows (up to 6 s), and once it is
     * dismissed shows the question's return screen: that must happen before the next step (and before the next
     * test's app, whose screens it would cover).
     */
    @After
    public void questionsDone() {
        Emulator.await("the questions' waits", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                trace -> Arrays.stream(trace).anyMatch(f -> f.getClassName().equals(ConfirmForm.class.getName() + "$1"))));
    }

    /** Dismisses the alert that answered a question, as the user does, and waits for the question's return. */
    private void dismiss(Displayable alertsScreen) {
        MobilBoom.getInstance().show(alertsScreen);
        questionsDone();
    }

    /** Starts the app with this video account (as after its login) and goes online. */
    private void start(String nick, String vimei) {
        emulator = Emulator.start(MobilBoom.class.getName(), "--impl", "org.microemu.cldc.file.CardFileSystem");
        Emulator.await("the start question", () -> emulator.current() instanceof Alert);
        // the app's own threads open the same record store meanwhile
        Emulator.await("the account in the record store", () -> {
            try {
                FileInfoStore.getInstance().setVideoImei(vimei);
                FileInfoStore.getInstance().setNick(nick);
                return nick.equals(FileInfoStore.getInstance().getNick());
            } catch (RuntimeException e) {
                return false;
            }
        });
        SettingsManager.getInstance().setOutputDirectory(vimei);
        emulator.press(text("cnct"));
        Emulator.await("the app entry", () -> MobilBoom.getInstance().appVersion == 97);
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
    }

    /** Main-menu item 10, Messages: waits for the inbox with the new messages. */
    private MessageInbox inbox() {
        MainScreen menu = MobilBoom.getInstance().getMainScreen();
        MobilBoom.getInstance().show(menu);
        Emulator.await("the main menu", () -> emulator.current() == menu);
        while ((Integer) get(MainScreen.class, "nowSelected", menu) != 10) {
            emulator.key(Canvas.DOWN);
        }
        emulator.press(text("mssl"));
        Emulator.await("the inbox", () -> emulator.current() instanceof MessageInbox);
        return (MessageInbox) emulator.current();
    }

    /** Selects a row of the inbox and opens it (Details). */
    private void open(MessageInbox inbox, int row) {
        MobilBoom.getInstance().show(inbox);
        Emulator.await("the inbox", () -> emulator.current() == inbox);
        select(inbox, row);
        emulator.press(text("fsfdt"));
    }

    private static void select(BaseForm list, int row) {
        while (list.getSelectedIndex() != row) {
            try {
                Method m = BaseForm.class.getDeclaredMethod("keyPressed", int.class);
                m.setAccessible(true);
                m.invoke(list, list.getKeyCode(Canvas.DOWN));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rows of the inbox: sender and text. */
    private static List<String> rows(BaseForm list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            rows.add(list.getMenuItem(i).getTitle() + ": " + get(ListItemIcon.class, "subtitle", list.getMenuItem(i)));
        }
        return rows;
    }

    private static MessageRecord message(MessageInbox inbox, int i) {
        return (MessageRecord) ((Vector<?>) get(MessageInbox.class, "messages", inbox)).elementAt(i);
    }

    private static boolean blinking() {
        return get(MainScreen.class, "mailboxTimer", MobilBoom.getInstance().getMainScreen()) != null;
    }

    /** Waits for a screen of this kind. */
    private <T extends Displayable> T await(Class<T> kind) {
        Emulator.await(kind.getSimpleName(), () -> kind.isInstance(emulator.current()));
        return kind.cast(emulator.current());
    }

    /** The texts drawn on a canvas screen, one a line. */
    private static String page(Displayable screen) {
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

    private static boolean has(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a result or question (ConfirmForm) and returns its text. */
    private String confirmText() {
        Emulator.await("a result", () -> emulator.current() instanceof ConfirmForm
                && page(emulator.current()).trim().length() > 0);
        return page(emulator.current()).trim();
    }

    private String alertText() {
        Emulator.await("an alert", () -> emulator.current() instanceof Alert);
        return ((Alert) emulator.current()).getString();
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

    private MusicServiceHost host() {
        return standIn.host("api.musicservice.example");
    }

    /** A request to the music service, made by another phone. */
    private static void request(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://api.musicservice.example" + pathAndQuery).openStream()) {
            while (in.read() >= 0) {
                // the answer is not needed
            }
        }
    }

    @Test
    public void newMessagesAreMarkedNewAndReadWhenOpenedTheMailboxBlinksMeanwhileAndTheyStayAfterARestart()
            throws Exception {
        request("/Messaging/SendMessage.ashx?vimei=V1001&User=bob&Message=Skate%20park%20at%203%3F");
        start("bob", "V1002");
        assertFalse(blinking());
        MessageInbox inbox = inbox();
        List<String> both = Arrays.asList("alice: Skate park at 3?",
                "PeerBox: Welcome to PeerBox! Your friends' messages and our offers arrive here.");
        assertEquals(both, rows(inbox));
        assertTrue(message(inbox, 0).isNew() && message(inbox, 1).isNew());

        MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        Emulator.await("the mailbox to blink", () -> blinking());
        assertEquals(both, rows(inbox())); // handed out once

        open(inbox, 0);
        Displayable reply = await(TitledCanvas.class);
        assertTrue(page(reply), page(reply).contains("alice\nSkate park at 3?"));
        assertFalse(message(inbox, 0).isNew());
        assertTrue(inbox.hasUnread());
        emulator.press(text("nxtms"));
        Emulator.await("the next message", () -> emulator.current() != reply);
        assertTrue(page(emulator.current()).contains("PeerBox\nWelcome to PeerBox!"));
        assertFalse(inbox.hasUnread());
        emulator.press(text("prvms"));
        Emulator.await("the first message", () -> page(emulator.current()).contains("Skate park at 3?"));
        emulator.press(text("fsfdt")); // Forward
        MessageDetailsScreen details = await(MessageDetailsScreen.class);
        assertTrue(page(details), page(details).startsWith(text("sndr") + ": alice\n"));

        MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        Emulator.sleep(600); // a blink is 500 ms
        assertFalse(blinking());

        MobilBoom before = MobilBoom.getInstance();
        newStart();
        emulator.restart();
        Emulator.await("the stored messages", () -> MobilBoom.getInstance() != before
                && MobilBoom.getInstance().getConnection() != null);
        MessageInbox again = MobilBoom.getInstance().getConnection();
        assertEquals(both, rows(again));
        assertFalse(message(again, 0).isNew() || message(again, 1).isNew());
    }

    @Test
    public void aReplyLandsInTheSendersInboxAndAnEmptyOneCannotBeSent() {
        start("alice", "V1001");
        MessageInbox inbox = inbox();
        assertEquals("bob: Hi alice, see you at the skate park on Sunday?", rows(inbox).get(0));
        open(inbox, 0);
        await(TitledCanvas.class);
        emulator.press(text("reply"));
        SendMessageForm form = await(SendMessageForm.class);
        emulator.press(text("crmsg"));
        await(TextBox.class);
        emulator.press(text("concmd")); // nothing written
        Emulator.await("the form", () -> emulator.current() == form);
        assertFalse(has(form, text("invsmssn")));

        emulator.press(text("crmsg"));
        await(TextBox.class).setString("Yes, at ten!");
        emulator.press(text("concmd"));
        Emulator.await("the form", () -> emulator.current() == form);
        emulator.press(text("invsmssn"));
        assertEquals(text("msgsnt"), confirmText());
        ProfileRoutes.Message sent = ProfileRoutes.of(host()).inboxes.get("bob").get(0);
        assertEquals("alice", sent.from);
        assertEquals("Yes, at ten!", sent.text);
    }

    @Test
    public void aRightTriviaAnswerAddsTheBonusSongsAndAWrongOneSaysSo() {
        start("alice", "V1001");
        SettingsManager.getInstance().setBonusSongs("0");
        MessageInbox inbox = inbox();
        open(inbox, 1);
        QuestionForm question = await(QuestionForm.class);
        assertEquals("Question: Which band recorded \"Abbey Road\"?", Emulator.text(question).split("\n")[0]);
        ((ChoiceGroup) question.get(1)).setSelectedIndex(1, true);
        emulator.press(text("concmd"));
        assertEquals("Right! 2 bonus songs have been added to your account.", confirmText());
        assertEquals("2", SettingsManager.getInstance().getBonusSongs());

        open(inbox, 2);
        ((ChoiceGroup) await(QuestionForm.class).get(1)).setSelectedIndex(0, true);
        emulator.press(text("concmd"));
        assertEquals("Sorry, that is wrong. The answer was Paris.", confirmText());
        assertEquals("2", SettingsManager.getInstance().getBonusSongs());

        MessageRoutes messages = MessageRoutes.of(host());
        Emulator.await("the answers", () -> messages.answers.size() == 2);
        assertTrue(messages.answers.get(0).right);
        assertFalse(messages.answers.get(1).right);
        assertEquals(1, messages.answers.get(1).answer);
    }

    @Test
    public void aContentMessageDownloadsTheFreeVideoOrAsksTheBillingServiceToBuy() throws Exception {
        Files.write(new File(standIn.data(), "downloads.txt").toPath(), "upload\t101\tchannels/clip.3gp\n".getBytes(),
                StandardOpenOption.APPEND);
        start("alice", "V1001");
        MessageInbox inbox = inbox();
        assertEquals("bob: Skateboard fail", rows(inbox).get(3));
        open(inbox, 3);
        Emulator.await("the video's page", () -> has(emulator.current(), text("fsfdl")));
        emulator.press(text("fsfdl"));
        assertEquals(text("cnfpr1") + text("cnfpr3"), confirmText());
        emulator.press(text("yscmd"));
        assertEquals(text("fsfl1"), alertText());
        assertTrue(PurchaseManager.getInstance().contains(message(inbox, 3).getContent()));
        DownloadTask video = ((SongListItem) ((Vector<?>) get(PurchaseManager.class, "rows",
                PurchaseManager.getInstance())).elementAt(0)).getItem();
        Emulator.await("the download", () -> video.getState() == 2);
        assertTrue(new File(home.getRoot(), ".microemulator/filesystem/e:/other/" + video.getShortName()).length() > 0);
        dismiss(inbox);

        open(inbox, 4);
        Emulator.await("the ringtone's page", () -> has(emulator.current(), text("bycm")));
        Displayable ringtone = emulator.current();
        emulator.press(text("bycm"));
        assertTrue(confirmText().startsWith(text("cnfpr1") + text("cnfpr2")));
        emulator.press(text("yscmd"));
        assertEquals("Payment not received.", alertText());
        PurchaseRoutes store = PurchaseRoutes.of(host());
        assertEquals("1001", store.purchases.get(0).param("ItemId"));
        assertFalse(PurchaseManager.getInstance().contains(message(inbox, 4).getContent()));
        dismiss(ringtone);
    }

    @Test
    public void deleteAsksFirstAndRemovesTheMessage() {
        start("bob", "V1002");
        MessageInbox inbox = inbox();
        assertEquals(1, inbox.getItemCount());
        emulator.press(text("delcmd"));
        assertEquals(text("msdc"), confirmText());
        emulator.press(text("nocmd"));
        Emulator.await("the inbox", () -> emulator.current() == inbox);
        assertEquals(1, inbox.getItemCount());
        emulator.press(text("delcmd"));
        confirmText();
        emulator.press(text("yscmd"));
        Emulator.await("the inbox", () -> emulator.current() == inbox);
        assertEquals(0, inbox.getItemCount());
        assertFalse(inbox.hasUnread());
    }
}
