package com.dalnotia.peerbox.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.dalnotia.peerbox.core.SettingsManager;

/** The eDonkey packets as they go on the wire (Packet.finish): 0xE3, u32 LE length of opcode and payload, opcode, payload. */
public class PacketTest {

    private static ByteBuffer wire(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** OP_LOGINREQUEST: user hash, client id 0, port 4663, the name, version, flags and eMule version tags, padding. */
    @Test
    public void login() {
        PacketParserTest.app();
        byte[] nick = SettingsManager.getInstance().getClientIdentifier().getBytes(StandardCharsets.US_ASCII);
        byte[] sent = Packet.createLoginPacket(true).finish();

        ByteBuffer expected = wire(68 + nick.length).put((byte) 0xE3).putInt(63 + nick.length).put((byte) 0x01)
                .put(sent, 6, 16).putInt(0).putShort((short) 4663).putInt(4)
                .put((byte) 0x02).putShort((short) 1).put((byte) 0x01).putShort((short) nick.length).put(nick)
                .put((byte) 0x03).putShort((short) 1).put((byte) 0x11).putInt(60)
                .put((byte) 0x03).putShort((short) 1).put((byte) 0x20).putInt(281)
                .put((byte) 0x03).putShort((short) 1).put((byte) 0xFB).putInt(47360);
        assertArrayEquals(expected.array(), sent);
        assertEquals("PeerBox ", new String(nick, 0, 8, StandardCharsets.US_ASCII));
    }

    /** OP_SEARCHREQUEST: the mp3 search AND(keyword, AND(size <= 10 MiB + 1, format "mp3")), and the generic AND(keyword, OR(".mp3", ".mid")). */
    @Test
    public void search() {
        ByteBuffer mp3 = wire(35).put((byte) 0xE3).putInt(30).put((byte) 0x16)
                .put((byte) 0).put((byte) 0).put((byte) 0x01).putShort((short) 4).put("abba".getBytes(StandardCharsets.UTF_8))
                .put((byte) 0).put((byte) 0).put((byte) 0x03).putInt(10485761).put((byte) 0x02).putShort((short) 1).put((byte) 0x02)
                .put((byte) 0x02).putShort((short) 3).put("mp3".getBytes(StandardCharsets.UTF_8)).putShort((short) 1).put((byte) 0x04);
        assertArrayEquals(mp3.array(), Packet.createMp3Search("abba").finish());

        ByteBuffer any = wire(31).put((byte) 0xE3).putInt(26).put((byte) 0x16)
                .put((byte) 0).put((byte) 0).put((byte) 0x01).putShort((short) 4).put("abba".getBytes(StandardCharsets.UTF_8))
                .put((byte) 0).put((byte) 1).put((byte) 0x01).putShort((short) 4).put(".mp3".getBytes(StandardCharsets.UTF_8))
                .put((byte) 0x01).putShort((short) 4).put(".mid".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(any.array(), Packet.createSearchRequest("abba").finish());
    }
}
