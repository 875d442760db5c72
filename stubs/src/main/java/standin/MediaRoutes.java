/*
 * Stand-in for the media services of api.musicservice.example (MusicServiceHost hands these paths here) and for the
 * song identification server, the proxy of the config file "peers" (PeerHost hands it the recordings). Its data:
 * catalog.txt and the clips of data/clips, WAV files named "<artist> - <title>.wav" (a clip's song need not be in the
 * catalog: the identification knows more songs than the store).
 * - /Catalog/DownloadPreview.ashx (SongID): the clip of that catalog song, with Content-Length; no clip: an error packet;
 * - /Catalog/GetSongByMetaInfo.ashx (Title, Artist): the catalog song of that title and artist, or none (type 2);
 * - /Catalog/GetSimilarSongs.ashx (Title, Artist): the other catalog songs of that artist or of its genre (type 10,
 *   each song under itself, promo 1 for a bonus song); /Catalog/GetSongDetails.ashx (SongID): one song (type 2);
 * - identify (a POST of a recording, Content-Type audio/amr): the clip whose sound holds the recording's first 1024
 *   bytes of sound, answered with its title and artist (type 2, confidence 100 as the song's id), or error code 2 (no
 *   match); one packet under the 128 bytes that the phone's reader takes.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MediaRoutes {

    public static void register(MusicServiceHost host, File dataDir) {
        host.route("/Catalog/DownloadPreview.ashx", r -> {
            CatalogHost.Song s = catalog(dataDir).songs.get(ChannelRoutes.number(r, "SongID"));
            File clip = s == null ? null : new File(dataDir, "clips/" + s.album.artist.name + " - " + s.title + ".wav");
            return clip == null || !clip.exists() ? new Reply(200, new Packet(7).u32(1).str("No clip").toBytes(), true)
                    : new Reply(200, Files.readAllBytes(clip.toPath()), true);
        });
        host.route("/Catalog/GetSongByMetaInfo.ashx", r -> {
            CatalogHost.Catalog c = catalog(dataDir);
            return new Reply(200, c.songs.values().stream().filter(s -> s.title.equalsIgnoreCase(r.param("Title"))
                    && s.album.artist.name.equalsIgnoreCase(r.param("Artist"))).findFirst().map(c::songDetails)
                    .orElse(new Packet(2).u32(0).toBytes()), false);
        });
        host.route("/Catalog/GetSimilarSongs.ashx", r -> {
            CatalogHost.Catalog c = catalog(dataDir);
            CatalogHost.Artist artist = c.artistsById.values().stream()
                    .filter(a -> a.name.equalsIgnoreCase(r.param("Artist"))).findFirst().orElse(null);
            List<CatalogHost.Song> similar = c.songs.values().stream().filter(s -> artist != null
                    && (s.album.artist == artist || s.album.artist.genre == artist.genre)
                    && !s.title.equalsIgnoreCase(r.param("Title"))).collect(Collectors.toList());
            Packet p = new Packet(10).u32(similar.size());
            for (CatalogHost.Song s : similar) {
                p.u8(CatalogHost.TYPE_SONG).u32(s.id).str(s.title).u8(CatalogHost.TYPE_SONG).u32(s.id)
                        .str(s.album.artist.name).u8(s.bonus ? 1 : 0).u8(0);
            }
            return new Reply(200, p.toBytes(), false);
        });
        host.route("/Catalog/GetSongDetails.ashx", r -> {
            CatalogHost.Catalog c = catalog(dataDir);
            CatalogHost.Song s = c.songs.get(ChannelRoutes.number(r, "SongID"));
            return s == null ? Reply.status(404) : new Reply(200, c.songDetails(s), false);
        });
    }

    private static CatalogHost.Catalog catalog(File dataDir) throws IOException {
        return new CatalogHost.Catalog(Files.readAllLines(new File(dataDir, "catalog.txt").toPath(), StandardCharsets.UTF_8));
    }

    /** The identification of a recording (see the head). */
    static Reply identify(Request r, File dataDir) throws IOException {
        byte[] heard = sound(r.body);
        heard = Arrays.copyOf(heard, Math.min(heard.length, 1024));
        File[] clips = new File(dataDir, "clips").listFiles();
        for (File clip : clips == null || heard.length == 0 ? new File[0] : clips) {
            String name = clip.getName().replaceFirst("\\.wav$", "");
            if (name.contains(" - ") && indexOf(sound(Files.readAllBytes(clip.toPath())), heard) >= 0) {
                String[] song = name.split(" - ", 2);
                return new Reply(200, new Packet(2).u32(1).u32(100).str(song[1]).str(song[0]).str("").u32(0).str8("")
                        .u32(0).u32(0).u32(0).u8(0).str("").u8(0).toBytes(), false);
            }
        }
        return new Reply(200, new Packet(7).u32(2).str("No match").toBytes(), false);
    }

    /** The sound of a WAV file (what follows its "data" chunk header), or all of other bytes. */
    private static byte[] sound(byte[] audio) {
        int data = indexOf(audio, "data".getBytes(StandardCharsets.US_ASCII));
        return new String(audio, 0, Math.min(4, audio.length), StandardCharsets.US_ASCII).equals("RIFF") && data >= 0
                ? Arrays.copyOfRange(audio, Math.min(audio.length, data + 8), audio.length) : audio;
    }

    private static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++) {
            int j = 0;
            while (j < part.length && in[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
