package com.dalnotia.peerbox.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.LanguageForm;
import com.dalnotia.peerbox.visual.MainScreen;

/** The app's start, its language switch and its exit, through the MIDlet's own startApp in the emulator. */
public class MobilBoomTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void startsOnTheMainMenuAndSwitchesLanguageForTheNextStart() throws Exception {
        Emulator emulator = App.start(false);
        String english = text("msst");
        assertEquals("Settings", english);

        emulator.press(english);
        Emulator.await("the language form", () -> emulator.current() instanceof LanguageForm);
        ((ChoiceGroup) ((Form) emulator.current()).get(0)).setSelectedIndex(1, true);
        emulator.press(text("save"));
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        String russian = text("msst");
        assertNotEquals(english, russian);
        emulator.press(russian);
        Emulator.await("the language form", () -> emulator.current() instanceof LanguageForm);
        emulator.press(text("cncl"));
        RecordStore store = RecordStore.openRecordStore("Settings_Peerbox", false);
        String saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        store.closeRecordStore();
        assertTrue(saved.contains("Language=Русский"));

        LocalizedStrings.loadStrings();
        emulator.restart();
        Emulator.await("the start question in Russian", () -> emulator.current() instanceof Alert
                && russian.equals(text("msst")));

        // online the menu has feedback instead of go online, and the switch back rebuilds it whole
        App.answer(emulator, true);
        emulator.press(russian);
        Emulator.await("the language form", () -> emulator.current() instanceof LanguageForm);
        ((ChoiceGroup) ((Form) emulator.current()).get(0)).setSelectedIndex(0, true);
        emulator.press(text("save"));
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
        assertEquals(english, text("msst"));
        assertEquals(11, ((Vector<?>) App.get(MainScreen.class, "menuItems", emulator.current())).size());
        assertTrue(App.commands(emulator.current()).contains(text("fdbk")));
    }

    @Test
    public void startsOnAPhoneThatDoesNotTellWhetherItRecordsAudio() {
        String capture = System.clearProperty("supports.audio.capture");
        try {
            App.start(false);
        } finally {
            System.setProperty("supports.audio.capture", capture);
        }
    }

    @Test
    public void exitEndsTheApp() {
        Emulator emulator = App.start(false);
        MIDlet app = emulator.midlet();
        emulator.press(text("exit"));
        Emulator.await("the app to end", () -> Emulator.destroyed(app));
    }
}
