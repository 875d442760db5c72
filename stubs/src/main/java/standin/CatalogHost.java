/*
 * Stand-in for the app's music catalog host catalog.example (see StandInServer), every request of the phone's
 * CatalogClient under /Catalog/: the root menu (CatalogEntry), artists, albums, album tracks, a song's details, and
 * the lists of the bonus catalog (songs free with a bonus song), answered from the data file catalog.txt (its
 * format is in its head), read again on every request. Without that file the catalog answers nothing (503).
 * The phone's reader takes close-delimited replies only, no Content-Length, of at most 25000 bytes.
 * The root menu's ids are the phone's menu rows (CatalogClient.getCategoryName). The catalog section: categories
 * (sub-packet 11) 1 Artists and 2 Albums with their page names, then entries (sub-packet 3) 3 Genre and 4 Period with
 * their genres and periods, and 52 New Releases and 51 Featured Albums with none; the bonus section: category
 * 6 Artists, entry 5 Genres, and 53 New Releases and 54 Hot Picks. The phone lists categories before entries.
 * A genre or period gets page names only when its artists fill more than one page; else the phone asks for page 1.
 * The phone's PageSize (always 2) is not used: the rows of a page come from the data file.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CatalogHost implements StandInServer.Host {

    /** Menu rows of the phone (CatalogClient.getCategoryName) and the lists GetArtists answers for them. */
    static final int ARTISTS = 1, ALBUMS = 2, GENRE = 3, PERIOD = 4, BONUS_GENRES = 5, BONUS_ARTISTS = 6,
            FEATURED = 51, NEW_RELEASES = 52, BONUS_NEW_RELEASES = 53, HOT_PICKS = 54;
    /** Content types of the list entries (reply type 10): a song's parent is its album, an album's its artist. */
    static final int TYPE_ALBUM = 1, TYPE_ARTIST = 2, TYPE_SONG = 3;
    /** A bonus genre's id is its genre's plus this: an entry's id names one entry in the whole catalog. */
    static final long BONUS_GENRE_IDS = 200;

    private final File file;

    public CatalogHost(File dataDir) {
        file = new File(dataDir, "catalog.txt");
    }

    public Reply handle(Request r) throws IOException {
        if (!file.exists()) {
            return Reply.status(503);
        }
        Catalog c = new Catalog(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        String path = r.path.toLowerCase();
        byte[] body;
        if (path.equals("/catalog/catalogentry.ashx")) {
            body = c.entry();
        } else if (path.equals("/catalog/getsongdetails.ashx")) {
            Song s = c.songs.get(number(r, "SongID"));
            if (s == null) {
                return Reply.status(404);
            }
            body = c.songDetails(s);
        } else if (path.equals("/catalog/getalbumsandartists.ashx")) {
            body = c.albumItems(page(c.sortedAlbums(a -> true), number(r, "Page"), c.rows));
        } else if (path.equals("/catalog/getbonussongsandalbums.ashx")) {
            long artist = number(r, "ArtistID");
            long genre = number(r, "GenreID");
            body = c.songItems(s -> s.bonus && s.album.artist.id == artist && (genre == 0 || s.album.artist.genre == genre));
        } else if (path.equals("/catalog/getbonusnewreleases.ashx")) {
            body = c.songItems(s -> s.bonus && s.isNew);
        } else if (path.equals("/catalog/gethotpicks.ashx")) {
            body = c.songItems(s -> s.bonus && s.hot);
        } else if (path.equals("/catalog/getnewreleases.ashx")) {
            List<Album> albums = c.albums.values().stream().filter(a -> a.isNew)
                    .sorted(Comparator.comparingLong((Album a) -> -a.year)).collect(Collectors.toList());
            body = c.albumItems(albums);
        } else if (path.equals("/catalog/getfeaturedalbums.ashx")) {
            body = c.albumItems(c.albums.values().stream().filter(a -> a.featured).collect(Collectors.toList()));
        } else if (path.equals("/catalog/getartists.ashx")) {
            List<Artist> artists = c.artists((int) number(r, "Catalog"), number(r, "Criteria"));
            body = names(page(artists, number(r, "Page"), c.rows), a -> a.id, a -> a.name);
        } else if (path.equals("/catalog/getalbumsbyartist.ashx")) {
            long artist = number(r, "ArtistId");
            body = names(c.sortedAlbums(a -> a.artist.id == artist), a -> a.id, a -> a.title);
        } else if (path.equals("/catalog/getalbumdetails.ashx")) {
            Album a = c.albums.get(number(r, "AlbumID"));
            if (a == null) {
                return Reply.status(404);
            }
            body = c.albumDetails(a);
        } else {
            return Reply.status(404);
        }
        return new Reply(200, body, false);
    }

    private static long number(Request r, String name) {
        String value = r.param(name);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    /** Page p (from 1) of the list, rows entries a page. */
    static <T> List<T> page(List<T> list, long p, int rows) {
        int from = (int) Math.min(list.size(), Math.max(0, (p - 1) * rows));
        return list.subList(from, Math.min(list.size(), from + rows));
    }

    /** The names of the pages, each from the first letter of its first name to that of its last: "A - F". */
    static List<String> pageNames(List<String> names, int rows) {
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < names.size(); i += rows) {
            String first = names.get(i).substring(0, 1);
            String last = names.get(Math.min(names.size(), i + rows) - 1).substring(0, 1);
            pages.add(first.equals(last) ? first : first + " - " + last);
        }
        return pages;
    }

    /** Reply type 5: id and name of each entry. */
    static <T> byte[] names(List<T> list, java.util.function.ToLongFunction<T> id, java.util.function.Function<T, String> name) {
        Packet p = new Packet(5).u32(list.size());
        for (T t : list) {
            p.u32(id.applyAsLong(t)).str(name.apply(t));
        }
        return p.toBytes();
    }

    static class Artist {
        long id;
        String name;
        long genre;
    }

    static class Album {
        long id;
        String title;
        Artist artist;
        long year;
        boolean featured, isNew;
        final List<Song> songs = new ArrayList<>();
    }

    static class Song {
        long id;
        String title;
        Album album;
        String price;
        long size, duration, bitrate;
        boolean bonus, hot, isNew;
    }

    /** The data file read into its records. */
    static class Catalog {
        long version;
        int rows = 10;
        final Map<Long, String> genres = new LinkedHashMap<>();
        final Map<Long, String> periods = new LinkedHashMap<>();
        final Map<Long, long[]> periodYears = new LinkedHashMap<>();
        final Map<Long, Artist> artistsById = new LinkedHashMap<>();
        final Map<Long, Album> albums = new LinkedHashMap<>();
        final Map<Long, Song> songs = new LinkedHashMap<>();

        Catalog(List<String> lines) {
            for (String line : lines) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                String[] f = Arrays.stream(line.split("\\|")).map(String::trim).toArray(String[]::new);
                List<String> flags = Arrays.asList(f);
                switch (f[0]) {
                case "version":
                    version = Long.parseLong(f[1]);
                    break;
                case "rows":
                    rows = Integer.parseInt(f[1]);
                    break;
                case "genre":
                    genres.put(Long.parseLong(f[1]), f[2]);
                    break;
                case "period":
                    periods.put(Long.parseLong(f[1]), f[2]);
                    String[] years = f[3].split("-");
                    periodYears.put(Long.parseLong(f[1]), new long[] {Long.parseLong(years[0].trim()), Long.parseLong(years[1].trim())});
                    break;
                case "artist": {
                    Artist a = new Artist();
                    a.id = Long.parseLong(f[1]);
                    a.name = f[2];
                    a.genre = Long.parseLong(f[3]);
                    artistsById.put(a.id, a);
                    break;
                }
                case "album": {
                    Album a = new Album();
                    a.id = Long.parseLong(f[1]);
                    a.title = f[2];
                    a.artist = artistsById.get(Long.parseLong(f[3]));
                    a.year = Long.parseLong(f[4]);
                    a.featured = flags.subList(5, f.length).contains("featured");
                    a.isNew = flags.subList(5, f.length).contains("new");
                    albums.put(a.id, a);
                    break;
                }
                case "song": {
                    Song s = new Song();
                    s.id = Long.parseLong(f[1]);
                    s.title = f[2];
                    s.album = albums.get(Long.parseLong(f[3]));
                    s.price = f[4];
                    s.size = Long.parseLong(f[5]);
                    s.duration = Long.parseLong(f[6]);
                    s.bitrate = Long.parseLong(f[7]);
                    s.bonus = flags.subList(8, f.length).contains("bonus");
                    s.hot = flags.subList(8, f.length).contains("hot");
                    s.isNew = flags.subList(8, f.length).contains("new");
                    s.album.songs.add(s);
                    songs.put(s.id, s);
                    break;
                }
                default:
                    throw new IllegalArgumentException("catalog.txt: unknown record: " + line);
                }
            }
        }

        List<Album> sortedAlbums(Predicate<Album> which) {
            return albums.values().stream().filter(which)
                    .sorted(Comparator.comparing((Album a) -> a.title.toLowerCase())).collect(Collectors.toList());
        }

        boolean hasBonus(Artist a) {
            return songs.values().stream().anyMatch(s -> s.bonus && s.album.artist == a);
        }

        boolean inPeriod(Artist a, long period) {
            long[] years = periodYears.get(period);
            return years != null && albums.values().stream()
                    .anyMatch(al -> al.artist == a && al.year >= years[0] && al.year <= years[1]);
        }

        /** The artists of a menu row (GetArtists' Catalog), for the genre or period of Criteria where it has one. */
        List<Artist> artists(int list, long criteria) {
            Predicate<Artist> which;
            switch (list) {
            case ARTISTS:
                which = a -> true;
                break;
            case BONUS_ARTISTS:
                which = this::hasBonus;
                break;
            case GENRE:
                which = a -> a.genre == criteria;
                break;
            case BONUS_GENRES:
                which = a -> a.genre == criteria - BONUS_GENRE_IDS && hasBonus(a);
                break;
            case PERIOD:
                which = a -> inPeriod(a, criteria);
                break;
            default:
                which = a -> false;
            }
            return artistsById.values().stream().filter(which)
                    .sorted(Comparator.comparing((Artist a) -> a.name.toLowerCase())).collect(Collectors.toList());
        }

        List<String> artistPages(int list, long criteria) {
            return pageNames(artists(list, criteria).stream().map(a -> a.name).collect(Collectors.toList()), rows);
        }

        /** Reply type 1: the catalog section (1) and the bonus section (0) of the root menu. */
        byte[] entry() {
            Packet catalog = new Packet(4).u8(1).u32(6)
                    .bytes(category(ARTISTS, artistPages(ARTISTS, 0)))
                    .bytes(category(ALBUMS, pageNames(sortedAlbums(a -> true).stream().map(a -> a.title)
                            .collect(Collectors.toList()), rows)))
                    .bytes(entries(GENRE, genres, id -> artistPages(GENRE, id)))
                    .bytes(entries(PERIOD, periods, id -> artistPages(PERIOD, id)))
                    .bytes(entries(NEW_RELEASES, new LinkedHashMap<>(), null))
                    .bytes(entries(FEATURED, new LinkedHashMap<>(), null));
            Map<Long, String> bonusGenres = new LinkedHashMap<>();
            for (Map.Entry<Long, String> g : genres.entrySet()) {
                if (!artists(BONUS_GENRES, g.getKey() + BONUS_GENRE_IDS).isEmpty()) {
                    bonusGenres.put(g.getKey() + BONUS_GENRE_IDS, g.getValue());
                }
            }
            Packet bonus = new Packet(4).u8(0).u32(4)
                    .bytes(category(BONUS_ARTISTS, artistPages(BONUS_ARTISTS, 0)))
                    .bytes(entries(BONUS_GENRES, bonusGenres, id -> artistPages(BONUS_GENRES, id)))
                    .bytes(entries(BONUS_NEW_RELEASES, new LinkedHashMap<>(), null))
                    .bytes(entries(HOT_PICKS, new LinkedHashMap<>(), null));
            return new Packet(1).u32(version).u32(2).bytes(catalog.toBytes()).bytes(bonus.toBytes()).toBytes();
        }

        /** Sub-packet 11: a menu row with the names of its pages. */
        static byte[] category(int id, List<String> pages) {
            return pages(new Packet(11).u32(id), pages).toBytes();
        }

        /** Sub-packet 3: a menu row with its entries (genres, periods), each with its page names if it has pages. */
        static byte[] entries(int id, Map<Long, String> entries, java.util.function.LongFunction<List<String>> pages) {
            Packet p = new Packet(3).u32(id).u32(entries.size());
            for (Map.Entry<Long, String> e : entries.entrySet()) {
                List<String> names = pages.apply(e.getKey());
                pages(p.u32(e.getKey()).str8(e.getValue()), names.size() > 1 ? names : null);
            }
            return p.toBytes();
        }

        static Packet pages(Packet p, List<String> pages) {
            if (pages == null) {
                return p.u8(0);
            }
            p.u8(1).u32(pages.size());
            pages.forEach(p::str8);
            return p;
        }

        /** Reply type 10 of albums, each under its artist. */
        byte[] albumItems(List<Album> list) {
            Packet p = new Packet(10).u32(list.size());
            for (Album a : list) {
                p.u8(TYPE_ALBUM).u32(a.id).str(a.title).u8(TYPE_ARTIST).u32(a.artist.id).str(a.artist.name).u8(0).u8(0);
            }
            return p.toBytes();
        }

        /** Reply type 10 of the songs that match, each under its album, in the order of the data. */
        byte[] songItems(Predicate<Song> which) {
            List<Song> list = songs.values().stream().filter(which).collect(Collectors.toList());
            Packet p = new Packet(10).u32(list.size());
            for (Song s : list) {
                p.u8(TYPE_SONG).u32(s.id).str(s.title).u8(TYPE_ALBUM).u32(s.album.id).str(s.album.title).u8(0).u8(0);
            }
            return p.toBytes();
        }

        static String fileName(Song s) {
            return s.album.artist.name + " - " + s.title + ".mp3";
        }

        /** Reply type 2 with the one song; no cover, the phone shows its own. */
        byte[] songDetails(Song s) {
            return new Packet(2).u32(1).u32(s.id).str(s.title).str(s.album.artist.name).str(s.album.title)
                    .u32(s.duration).str8(s.price).u32(s.size).u32(s.album.year).u32(s.bitrate).u8(0)
                    .str(fileName(s)).u8(0).toBytes();
        }

        /** Reply type 6: the album and its tracks, without a cover. */
        byte[] albumDetails(Album a) {
            Packet p = new Packet(6).str(a.title).u32(a.id).u32(a.songs.size()).u8(0);
            for (Song s : a.songs) {
                p.u32(s.id).str(s.title).str(a.artist.name).u32(s.duration).str8(s.price).u32(s.size).u32(a.year)
                        .u32(s.bitrate).u8(0).str(fileName(s));
            }
            return p.toBytes();
        }
    }
}
