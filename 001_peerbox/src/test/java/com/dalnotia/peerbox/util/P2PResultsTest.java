package com.dalnotia.peerbox.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.protocol.Tag;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;

/** The eDonkey search results: the file name tag, the filter of the result list, a keyword not in ASCII. */
public class P2PResultsTest {

    private static final int MIB = 1048576;

    /** A received packet (0xE3, length, opcode 0x33) holding these tag bytes, read from its payload. */
    private static Packet received(int... tagBytes) {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(new byte[] {(byte) 0xE3, 0, 0, 0, 0, 0x33}, 0, 6);
        for (int b : tagBytes) {
            wire.write(b);
        }
        Packet packet = new Packet(wire.toByteArray());
        packet.getOpcode();
        return packet;
    }

    private static int[] name(int declaredLength, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        int[] tag = new int[4 + text.length];
        tag[0] = 0x82;
        tag[1] = 0x01;
        tag[2] = declaredLength;
        for (int i = 0; i < text.length; i++) {
            tag[4 + i] = text[i] & 0xFF;
        }
        return tag;
    }

    private static int[] concat(int[] a, int... b) {
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The name ends at the next integer tag's type byte, or at its declared length when that is longer. */
    @Test
    public void theFileNameRunsToTheNextTagOrItsDeclaredLength() {
        int[] size = {0x83, 0x02, 0x10, 0x27, 0, 0};
        Packet exact = received(concat(name(10, "Sunset.mp3"), size));
        assertEquals("Sunset.mp3", Tag.readTag(exact).stringValue);
        assertEquals(10000, Tag.readTag(exact).intValue);

        // a length that counts characters, not bytes, is made good by the next tag
        assertEquals("Ночь.mp3", Tag.readTag(received(concat(name(8, "Ночь.mp3"), size))).stringValue);
        // a name that is last runs to the packet's end, so a server sends another tag after it
        assertEquals("Sunset.mp3\0\0", Tag.readTag(received(concat(name(10, "Sunset.mp3"), 0, 0))).stringValue);
    }

    /** Kept: music and midi up to 10 MiB, video up to 30, pictures up to 20, jar and sis of any size. */
    @Test
    public void theResultListKeepsTheKnownTypesWithinTheirSizes() {
        Emulator.start(MobilBoom.class.getName());
        SettingsManager.initialised = true;
        String[] names = {"Song.mp3", "Long Song.mp3", "Clip.3gp", "Film.mp4", "Photo.jpg", "Poster.png", "Notes.txt",
            "Game.jar", "Tune.mid"};
        long[] sizes = {10 * MIB, 10 * MIB + 1, 30 * MIB, 30 * MIB + 1, 20 * MIB, 20 * MIB + 1, 1000, 50 * MIB, 100};
        for (int i = 0; i < names.length; i++) {
            FileRecord file = new FileRecord();
            file.setFileName(names[i]);
            file.setSize(sizes[i]);
            SearchManager.getSearchResults().addElement(file);
        }
        SearchManager.buildResults();
        List<String> shown = new ArrayList<>();
        for (Object file : SearchManager.getDisplayedResults()) {
            shown.add(((FileRecord) file).getDisplayName());
        }
        assertEquals(Arrays.asList("Song.mp3", "Clip.3gp", "Photo.jpg", "Game.jar", "Tune.mid"), shown);
    }

    /** The length of the keyword in the generic and the application search counts its bytes. */
    @Test
    public void aKeywordNotInAsciiIsSentWhole() {
        byte[] keyword = "Ночь".getBytes();
        for (Packet search : new Packet[] {Packet.createSearchRequest("Ночь"), Packet.createAppSearch("Ночь")}) {
            byte[] sent = search.finish();
            assertEquals(keyword.length, sent[9] & 0xFF);
            assertEquals(new String(keyword), new String(sent, 11, keyword.length));
        }
    }
}
