/*
 * Stand-in for the eDonkey servers of the app's server list (the config file "servers", its "{edonkeyPort}" is this
 * server's port): a TCP server on 127.0.0.1, started with StandInServer on its own port. It speaks the part of the
 * eDonkey protocol the phone code uses (network.md §2.5): every packet is 0xE3, u32 LE length of opcode and payload,
 * opcode, payload; the phone pads its packets, so only the start of a payload is read. It never sends packed 0xD4.
 * - login (0x01) -> ID change (0x40, a new client id), server status (0x34: users connected now, files shared) and
 *   the server message of data/edonkey.txt (0x38: u16 length, text);
 * - search (0x16): the search expression (boolean, string, meta-string and numeric nodes) is matched against the
 *   files of data/shared -> one search result (0x33) with name, size and, for MP3s, the bitrate of the first frame.
 *   The MD5 of a file's content stands in for its eDonkey hash; PeerHost serves the file by that hash.
 * - offer files (0x15, before each search and as keep-alive) and disconnect (0x18) get no reply.
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class EdonkeyServer implements Runnable {

    private final ServerSocket socket;
    private final File data;
    private final AtomicInteger clients = new AtomicInteger();
    private final AtomicInteger nextId = new AtomicInteger(0x01000000);
    /** The opcodes received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();

    public EdonkeyServer(int port, File dataDir) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        data = dataDir;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "stand-in eDonkey server");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        clients.incrementAndGet();
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int protocol;
            while ((protocol = in.read()) != -1) {
                byte[] length = new byte[4];
                in.readFully(length);
                byte[] frame = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(frame);
                int opcode = frame[0] & 0xFF;
                received.add(opcode);
                System.out.println("stand-in eDonkey: packet 0x" + Integer.toHexString(protocol) + " opcode 0x"
                        + Integer.toHexString(opcode) + ", " + frame.length + " bytes");
                ByteBuffer payload = ByteBuffer.wrap(frame, 1, frame.length - 1).order(ByteOrder.LITTLE_ENDIAN);
                if (opcode == 0x01) {
                    send(out, 0x40, wire(4).putInt(nextId.getAndIncrement()));
                    send(out, 0x34, wire(8).putInt(clients.get()).putInt(sharedFiles().size()));
                    byte[] text = message().getBytes(StandardCharsets.UTF_8);
                    send(out, 0x38, wire(2 + text.length).putShort((short) text.length).put(text));
                } else if (opcode == 0x16) {
                    send(out, 0x33, searchResult(parse(payload)));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("stand-in eDonkey: " + e);
        } finally {
            clients.decrementAndGet();
        }
    }

    private static ByteBuffer wire(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** One packet in one write: the phone reads a header only when more than its 5 bytes have arrived. */
    private static synchronized void send(OutputStream out, int opcode, ByteBuffer payload) throws IOException {
        byte[] body = Arrays.copyOf(payload.array(), payload.position());
        out.write(wire(6 + body.length).put((byte) 0xE3).putInt(1 + body.length).put((byte) opcode).put(body).array());
        out.flush();
    }

    private String message() throws IOException {
        Properties values = new Properties();
        File file = new File(data, "edonkey.txt");
        if (file.exists()) {
            values.load(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
        }
        return values.getProperty("message", "");
    }

    List<File> sharedFiles() {
        File[] files = new File(data, "shared").listFiles(File::isFile);
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(null);
        return list;
    }

    /** The file shared under this hash (32 hex digits), or null. */
    File find(String hash) throws IOException {
        for (File f : sharedFiles()) {
            if (hex(hash(f)).equalsIgnoreCase(hash)) {
                return f;
            }
        }
        return null;
    }

    /** One node of the search expression and the nodes below it. */
    private static Predicate<File> parse(ByteBuffer p) {
        int kind = p.get();
        if (kind == 0) {
            int operator = p.get();
            Predicate<File> left = parse(p);
            Predicate<File> right = parse(p);
            return operator == 0 ? left.and(right) : operator == 1 ? left.or(right) : left.and(right.negate());
        }
        if (kind == 1) {
            String[] words = string(p).toLowerCase().split("\\s+");
            return f -> Arrays.stream(words).allMatch(w -> f.getName().toLowerCase().contains(w));
        }
        if (kind == 2) {
            List<String> values = Arrays.asList(string(p).toLowerCase().split(","));
            tagName(p);
            return f -> values.contains(f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase());
        }
        if (kind == 3) {
            long value = p.getInt() & 0xFFFFFFFFL;
            int comparison = p.get();
            boolean size = tagName(p) == 0x02;
            return f -> !size || (comparison == 1 ? f.length() >= value : comparison == 2 ? f.length() <= value
                    : f.length() == value);
        }
        throw new IllegalArgumentException("search node " + kind);
    }

    private static String string(ByteBuffer p) {
        byte[] text = new byte[p.getShort() & 0xFFFF];
        p.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    /** A tag name: u16 length, then one id byte or a name. */
    private static int tagName(ByteBuffer p) {
        byte[] name = new byte[p.getShort() & 0xFFFF];
        p.get(name);
        return name.length == 1 ? name[0] & 0xFF : -1;
    }

    /**
     * u32 count, then per file: hash, client id, port, u32 tag count and the tags, the name first and directly followed
     * by a compact integer tag (the phone finds the end of a name by the next tag's type byte); a last u8 "more" 0.
     */
    private ByteBuffer searchResult(Predicate<File> search) throws IOException {
        ByteBuffer result = wire(65536).putInt(0);
        int count = 0;
        for (File f : sharedFiles()) {
            if (!search.test(f)) {
                continue;
            }
            count++;
            byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
            int bitrate = bitrate(f);
            result.put(hash(f)).put(new byte[] {127, 0, 0, 1}).putShort((short) 4662).putInt(bitrate > 0 ? 3 : 2);
            result.put((byte) 0x82).put((byte) 0x01).putShort((short) name.length).put(name);
            result.put((byte) 0x83).put((byte) 0x02).putInt((int) f.length());
            if (bitrate > 0) {
                result.put((byte) 0x89).put((byte) 0xD4).put((byte) bitrate);
            }
        }
        return result.putInt(0, count).put((byte) 0);
    }

    private static final int[] MP3_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** The bitrate of an MPEG-1 layer III file's first frame, or 0. */
    static int bitrate(File f) throws IOException {
        byte[] head = Arrays.copyOf(Files.readAllBytes(f.toPath()), 3);
        int index = (head[2] >> 4) & 0x0F;
        return (head[0] & 0xFF) == 0xFF && (head[1] & 0xFE) == 0xFA && index < MP3_BITRATES.length
                ? MP3_BITRATES[index] : 0;
    }

    static byte[] hash(File f) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
