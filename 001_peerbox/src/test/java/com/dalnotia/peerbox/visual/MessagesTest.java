package com.dalnotia.peerbox.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.get;
import static com.dalnotia.peerbox.testing.App.page;
import static com.dalnotia.peerbox.testing.App.request;
import static com.dalnotia.peerbox.testing.App.text;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Card;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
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
    public Card card = new Card();

    private Emulator emulator;

    /** Dismisses the alert that answered a question, as the user does, and waits for the question's return. */
    private void dismiss(Displayable alertsScreen) {
        App.dismiss(emulator, alertsScreen);
    }

    /** Starts the app with this video account (as after its login) and goes online. */
    private void start(String nick, String vimei) {
        emulator = App.start("--impl", "org.microemu.cldc.file.CardFileSystem");
        App.account(nick, vimei);
        App.answer(emulator, true);
    }

    /** Main-menu item 10, Messages: waits for the inbox with the new messages. */
    private MessageInbox inbox() {
        MainScreen menu = MobilBoom.getInstance().getMainScreen();
        App.show(emulator, menu);
        App.menu(emulator, 10);
        Emulator.await("the inbox", () -> emulator.current() instanceof MessageInbox);
        return (MessageInbox) emulator.current();
    }

    /** Selects a row of the inbox and opens it (Details). */
    private void open(MessageInbox inbox, int row) {
        MobilBoom.getInstance().show(inbox);
        Emulator.await("the inbox", () -> emulator.current() == inbox);
        App.select(inbox, row);
        emulator.press(text("fsfdt"));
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

    /** Waits for a result or question (ConfirmForm) and returns its text. */
    private String confirmText() {
        Emulator.await("a result", () -> emulator.current() instanceof ConfirmForm
                && page(emulator.current()).trim().length() > 0);
        return page(emulator.current()).trim();
    }

    private String alertText() {
        return App.alertText(emulator);
    }

    private <T extends Displayable> T await(Class<T> kind) {
        return App.await(emulator, kind);
    }

    private static boolean has(Displayable d, String label) {
        return App.commands(d).contains(label);
    }

    private MusicServiceHost host() {
        return standIn.host("api.musicservice.example");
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
        Emulator.await("the mailbox to stop blinking", () -> !blinking());

        MobilBoom before = MobilBoom.getInstance();
        App.newStart();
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
        assertTrue(card.file(video.getShortName()).length() > 0);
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
