/*
 * Part of the stand-in server (see StandInServer): writes the phone code's reply packets,
 * [0xAA][type][u32 LE total length][body], with the body's primitives in the layout the phone's parsers read.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Packet {

    private final int type;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public Packet(int type) {
        this.type = type;
    }

    public Packet u8(int value) {
        body.write(value);
        return this;
    }

    public Packet u32(long value) {
        for (int i = 0; i < 4; i++) {
            body.write((int) (value >> (8 * i)));
        }
        return this;
    }

    public Packet bytes(byte[] data) {
        body.write(data, 0, data.length);
        return this;
    }

    /** A u32 length and the UTF-8 bytes. */
    public Packet str(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return u32(data.length).bytes(data);
    }

    /** A u8 length and the UTF-8 bytes (at most 255 of them). */
    public Packet str8(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return u8(data.length).bytes(data);
    }

    public byte[] toBytes() {
        byte[] content = body.toByteArray();
        return new Packet(-1).u8(0xAA).u8(type).u32(content.length + 6).bytes(content).body.toByteArray();
    }

    /** The "buffer" packet (type 12) that carries one text, or none. */
    public static byte[] buffer(String text) {
        return new Packet(12).str(text == null ? "" : text).toBytes();
    }
}
