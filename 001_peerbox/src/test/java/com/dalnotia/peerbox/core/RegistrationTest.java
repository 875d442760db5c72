package com.dalnotia.peerbox.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.util.LocalizedStrings;

import standin.ServiceHost;

/** The first start registers the phone with the stand-in (a JVM of its own: the settings are a singleton). */
public class RegistrationTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void firstStartRegistersAndLaterStartsReuseTheId() throws Exception {
        Emulator emulator = App.start(true);
        emulator.press(LocalizedStrings.getString("abcdm"));
        Emulator.await("the id on About", () -> Emulator.text(emulator.current()).contains("5000"));
        RecordStore store = RecordStore.openRecordStore("Settings_Peerbox", false);
        String saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        store.closeRecordStore();
        assertTrue(saved.contains("RegistrationID=5000"));

        emulator.restart();
        Emulator.await("the start question", () -> emulator.current() instanceof Alert);
        emulator.press(LocalizedStrings.getString("cnct"));
        Emulator.await("the app entry", () -> MobilBoom.getInstance().appVersion == 97);
        assertEquals(1, standIn.<ServiceHost>host("api.service.example").registered.size());
    }
}
