package com.dalnotia.peerbox.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalnotia.peerbox.testing.Emulator;

import standin.InstallerHost;
import standin.Request;
import standin.StandInServer;

/** The installer's jobs, run in the emulator against the stand-in server. */
public class InstallerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StandInServer server;
    private InstallerHost host;
    private Emulator emulator;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, data.getRoot()).start();
        host = (InstallerHost) server.getHost("www.mobile-service.example");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private void knownModel(String url) throws Exception {
        Files.write(new File(data.getRoot(), "installer-upgrades.txt").toPath(),
                ("MicroEmulator-2.0\t" + url + "\n").getBytes("UTF-8"));
    }

    private MIDlet start() {
        emulator = Emulator.start(Installer.class.getName());
        return emulator.midlet();
    }

    private void awaitEnd(MIDlet midlet) {
        Emulator.await("the installer to end", () -> Emulator.destroyed(midlet));
    }

    /** From a first start to the account form: disclaimer, the upgrade question, no new version, welcome text. */
    private void toAccountForm() {
        start();
        emulator.awaitTitle("Important!");
        emulator.press("I agree");
        emulator.awaitTitle("");
        emulator.press("Yes");
        emulator.awaitTitle("You're welcome!");
        emulator.press("Next");
        emulator.awaitTitle("Your account.");
    }

    private String alertText() {
        Emulator.await("an alert", () -> emulator.current() instanceof Alert);
        return ((Alert) emulator.current()).getString();
    }

    @Test
    public void disclaimerCancelEndsAndAgreeGoesOn() {
        MIDlet first = start();
        assertTrue(Emulator.text(emulator.awaitTitle("Important!")).contains("Disclaimer and Privacy"));
        emulator.press("Cancel");
        awaitEnd(first);

        emulator.restart();
        emulator.awaitTitle("Important!");
        emulator.press("I agree");
        assertTrue(Emulator.text(emulator.awaitTitle("")).contains("check for an available version"));
    }

    @Test
    public void knownModelIsOfferedTheNewVersionAndYesRequestsIt() throws Exception {
        knownModel("http://www.mobile-service.example/dl/PeerBox.jad");
        MIDlet midlet = start();
        emulator.awaitTitle("Important!");
        emulator.press("I agree");
        emulator.awaitTitle("");
        emulator.press("Yes");
        assertTrue(Emulator.text(emulator.awaitTitle("Question")).contains("New version"));
        emulator.press("Yes");
        awaitEnd(midlet);
        assertEquals("http://www.mobile-service.example/dl/PeerBox.jad", emulator.platformRequests.get(0));
    }

    @Test
    public void noToTheVersionCheckEnds() {
        MIDlet midlet = start();
        emulator.awaitTitle("Important!");
        emulator.press("I agree");
        emulator.awaitTitle("");
        emulator.press("No");
        awaitEnd(midlet);
        assertTrue(emulator.platformRequests.isEmpty());
    }

    @Test
    public void registrationChecksTheFormSendsItAndStoresTheId() {
        toAccountForm();
        emulator.press("Submit");
        assertEquals("Please enter your full name", alertText());

        toAccountForm();
        emulator.type("Name:", "Ann Lee");
        emulator.press("Submit");
        assertEquals("Please provide your email address", alertText());

        toAccountForm();
        emulator.type("Name:", "Ann Lee");
        emulator.type("Mail:", "ann@example");
        emulator.press("Submit");
        assertEquals("Please enter a valid email address", alertText());

        toAccountForm();
        emulator.type("Name:", "Ann Lee");
        emulator.type("Mail:", "ann@example.com");
        emulator.press("Submit");
        emulator.awaitTitle("Question");
        Request sent = host.registered.get(0);
        assertEquals("Ann Lee", sent.param("name"));
        assertEquals("ann@example.com", sent.param("email"));
        assertEquals("MicroEmulator-2.0", sent.param("PhoneModel"));
        assertEquals("1000", BasicSettings.getInstance().getRegistrationID());

        emulator.restart();
        emulator.awaitTitle("");
        assertTrue(Emulator.text(emulator.current()).contains("check for an available version"));
    }

    @Test
    public void afterRegistrationTheSmsNoticeAndTheAnswerReachTheServer() throws Exception {
        toAccountForm();
        emulator.type("Name:", "Ann Lee");
        emulator.type("Mail:", "ann@example.com");
        emulator.press("Submit");
        assertTrue(Emulator.text(emulator.awaitTitle("Question")).contains("inform you"));
        Field status = Installer.class.getDeclaredField("registeringForm");
        status.setAccessible(true);
        assertTrue(Emulator.text((Form) status.get(emulator.midlet())).contains("Warning: SMS wasn't sent!"));

        emulator.press("Yes");
        Displayable thanks = emulator.awaitTitle("Status");
        Emulator.await("the thanks", () -> Emulator.text(thanks).contains("Thank you."));
        assertEquals("1", host.answers.get(0).param("Answer"));
        assertEquals("1000", host.answers.get(0).param("Imei"));
    }

    @Test
    public void mailRule() throws Exception {
        start();
        Method legal = Installer.class.getDeclaredMethod("isLegalMail", String.class);
        legal.setAccessible(true);
        Object installer = emulator.midlet();
        assertTrue((Boolean) legal.invoke(installer, " Ann.Lee_1-x@mail.example.org "));
        assertFalse((Boolean) legal.invoke(installer, "ann@@example.com"));
        assertFalse((Boolean) legal.invoke(installer, "ann.example.com"));
        assertFalse((Boolean) legal.invoke(installer, "ann lee@example.com"));
        assertFalse((Boolean) legal.invoke(installer, "ann@example.c"));
        assertFalse((Boolean) legal.invoke(installer, "anna@пример.рф"));
    }
}
