package com.dalnotia.peerbox.core;

import static org.junit.Assert.assertEquals;
import static com.dalnotia.peerbox.testing.App.text;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.protocol.ServerPool;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.EncodedNames;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.FeedbackForm;
import com.dalnotia.peerbox.visual.MainScreen;
import com.dalnotia.peerbox.visual.UserProfile.SupportRequestForm;

import standin.MusicServiceHost;

/** Going online against the stand-in: registration, the upgrade check, the app entry, offline mode, feedback, support. */
public class OnlineTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Emulator emulator;

    private MainScreen start(boolean online) {
        emulator = App.start(online);
        return MobilBoom.getInstance().getMainScreen();
    }

    /** Goes back to a screen, as the alert's dismissal does. */
    private void back(Displayable d) {
        App.show(emulator, d);
    }

    private String alertText() {
        return App.alertText(emulator);
    }

    @Test
    public void theAppEntryLoadsTheProxiesAndTheEdonkeyServers() {
        start(true);
        Emulator.await("the proxies", () -> ServerPool.getInstance().currentProxy() != null
                && ServerPool.getInstance().currentProxy().getPort().equals(standIn.port()));
        assertEquals("127.0.0.1", ServerPool.getInstance().currentProxy().getHost());
        assertEquals("127.0.0.1", EncodedNames.getNameVariant2(EncodedNames.size() - 1));
        assertEquals(425, SettingsManager.loadCount);
    }

    @Test
    public void aNewerVersionForThisModelExpiresThisOne() throws Exception {
        Files.write(new File(standIn.data(), "upgrades.txt").toPath(),
                "MicroEmulator-2.0\t98\thttp://www.mobile-service.example/PeerBox.jad\n".getBytes("UTF-8"),
                StandardOpenOption.APPEND);
        emulator = App.start();
        MIDlet app = emulator.midlet();
        emulator.press(text("cnct"));
        Emulator.await("the expiry question", () -> emulator.current() instanceof ConfirmForm);
        emulator.press(text("yscmd"));
        Emulator.await("the app to end", () -> Emulator.destroyed(app));
        assertEquals("http://www.mobile-service.example/PeerBox.jad", emulator.platformRequests.get(0));
    }

    @Test
    public void offlineAnItemGetsTheAlertAndGoOnlineOpensIt() {
        MainScreen main = start(false);
        emulator.key(Canvas.DOWN);
        emulator.press(text("mssl"));
        assertEquals(text("fetna"), alertText());
        back(main);
        emulator.press(text("gonln"));
        Emulator.await("the search form", () -> emulator.current() instanceof com.dalnotia.peerbox.visual.Channels.SearchForm);
        Emulator.await("the app entry", () -> MobilBoom.getInstance().appVersion == 97);
    }

    @Test
    public void feedbackIsSentAndEmptyFeedbackIsRefused() {
        start(true);
        emulator.press(text("fdbk"));
        Emulator.await("the feedback form", () -> emulator.current() instanceof FeedbackForm);
        FeedbackForm form = (FeedbackForm) emulator.current();
        emulator.press(text("sbmt"));
        assertEquals("Empty feedback", alertText());

        back(form);
        form.setString("More jazz please");
        emulator.press(text("sbmt"));
        Emulator.await("the thanks", () -> emulator.current() instanceof TitledCanvas);
        MusicServiceHost host = standIn.<MusicServiceHost>host("api.musicservice.example");
        Emulator.await("the feedback at the stand-in", () -> host.feedback.size() == 1);
        assertEquals("More jazz please", host.feedback.get(0).param("Text"));
    }

    @Test
    public void supportNeedsPhoneAndMailAndSendsTheRequest() {
        start(true);
        emulator.press(text("sppr"));
        Emulator.await("the support form", () -> emulator.current() instanceof SupportRequestForm);
        SupportRequestForm form = (SupportRequestForm) emulator.current();
        emulator.type(text("phonm"), "+15550100");
        emulator.press(text("invsmssn"));
        assertEquals(text("flmph"), alertText());

        back(form);
        emulator.type(text("email"), "ann@example.com");
        emulator.type(text("comms"), "It hangs");
        emulator.press(text("invsmssn"));
        Emulator.await("the result", () -> emulator.current() instanceof ConfirmForm);
        MusicServiceHost host = standIn.<MusicServiceHost>host("api.musicservice.example");
        assertEquals("+15550100", host.supportRequests.get(0).param("phone"));
        assertEquals("ann@example.com", host.supportRequests.get(0).param("email"));
        assertEquals("It hangs", host.supportRequests.get(0).param("comment"));
    }
}
