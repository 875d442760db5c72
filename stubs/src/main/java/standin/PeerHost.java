/*
 * Stand-in for the app's P2P download proxy (network.md §2.4.2), the host of the config file "peers" (127.0.0.1 and
 * the stand-in's port, so its requests come direct, not as proxy requests):
 * - POST /cgi-bin/p2http.pl with X-HASH (a hash of the eDonkey stand-in's search results) and
 *   "Range: bytes=start-end", the end not included: the slice of that file of data/shared in one data packet,
 *   [0xAA][12][u32 10+n][u32 n][n bytes], or the status "queued" of a file still to fetch
 *   (SearchRoutes.queued); an unknown hash gets 404;
 * - POST / : the proxy's XML search (SearchRoutes.proxySearch), or with Content-Type audio/amr the song
 *   identification of a recording (MediaRoutes.identify).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class PeerHost implements StandInServer.Host {

    private final EdonkeyServer edonkey;
    private final File data;

    public PeerHost(EdonkeyServer edonkey, File dataDir) {
        this.edonkey = edonkey;
        this.data = dataDir;
    }

    public Reply handle(Request r) throws IOException {
        if ("/".equals(r.path)) {
            return "audio/amr".equals(r.headers.get("content-type")) ? MediaRoutes.identify(r, data)
                    : SearchRoutes.proxySearch(r, edonkey);
        }
        File file = "/cgi-bin/p2http.pl".equals(r.path) ? edonkey.find(r.headers.get("x-hash")) : null;
        if (file == null) {
            return Reply.status(404);
        }
        Reply queued = SearchRoutes.queued(r, file, data);
        if (queued != null) {
            return queued;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String[] range = r.headers.get("range").substring("bytes=".length()).split("-");
        int start = Math.min(Integer.parseInt(range[0]), content.length);
        byte[] slice = Arrays.copyOfRange(content, start, Math.max(start, Math.min(Integer.parseInt(range[1]), content.length)));
        return new Reply(200, new Packet(12).u32(slice.length).bytes(slice).toBytes(), true);
    }
}
