/*
 * Builds catalog request URLs, fetches each over HTTP and hands the raw reply to PacketParser for
 * decoding. Each public getter appends ClientVersion, Imei and DeviceType from the settings, then
 * its own parameters, then getCommonParams. It logs the URL, stores it in lastUrl, calls fetch,
 * keeps the decoded object in lastResult and casts it to the type that getter returns. fetch
 * shares responseBuffer, connection and timedOut with a 40 second timer task, so two requests
 * running at once would overwrite each other's data. Failures usually end in a null result, and
 * most getters also show an error screen through reportError.
 */
package com.dalnotia.peerbox.protocol;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.AlbumDetails;
import com.dalnotia.peerbox.domain.CatalogSettings;
import com.dalnotia.peerbox.domain.NamedItem;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Page;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ResourceKeys;
import com.dalnotia.peerbox.util.Task;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.ErrorForm;
import com.dalnotia.peerbox.visual.ErrorScreen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client for the catalog server requests
 */
public final class CatalogClient {
    /**
     * Client version sent with each request
     */
    private String clientVersion;

    /**
     * IMEI sent with each request
     */
    private String imei;

    /**
     * Device type sent with each request
     */
    private String deviceType;

    /**
     * Catalog root version
     */
    private long rootVersion;

    /**
     * Data fetches by one part
     */
    private int pageSize;

    /**
     * Server address
     */
    private String baseUrl;

    /**
     * Application settings
     */
    private CatalogSettings settings;

    /**
     * Last requested URL
     */
    private String lastUrl;

    /**
     * Last parsed result
     */
    private Object lastResult;

    /**
     * Navigator providing the screen to return to on errors
     */
    private Navigator config;

    /**
     * Server responce buffer
     */
    byte[] responseBuffer = new byte[25000];

    /**
     * Set true if Timout occured
     */
    private boolean timedOut = false;

    /**
     * Peerbox connection
     */
    private HttpConnection connection;

    /**
     * @return Common additional parameteres
     */
    private static String getCommonParams() {
        // Appended last to every request URL; MCC carries SettingsManager.loadCount, so a
        // loadCount of 3 gives the suffix "&AppId=1&MCC=3".
        return "&AppId=1&MCC=" + SettingsManager.loadCount;
    }

    /**
     * Versiob of catalog
     * 
     * @param rootVersion
     */
    public final void setRootVersion(long rootVersion) {
        // Sent as RootVer by every request except getCatalogEntry; until this is called the field
        // keeps its default of 0.
        this.rootVersion = rootVersion;
    }

    /**
     * Creates CatalogClient
     * 
     * @param config
     */
    public CatalogClient(final Navigator config) {
        // The navigator is kept for reportError, which asks it for the screen to return to after a
        // failure.
        this.config = config;
        this.settings = new CatalogSettings();
        // The values are copied into fields once, here, so later changes to this settings object
        // do not reach the URLs unless applySettings runs again.
        applySettings(settings);
    }

    /**
     * Applies server settings
     * 
     * @param sett
     *            Server settings
     */
    private void applySettings(final CatalogSettings sett) {
        // The request parameters are filled from the settings as follows: ClientVersion from the
        // catalog id, Imei from the locale and DeviceType from the API version.
        clientVersion = sett.getCatalogId();
        imei = sett.getLocale();
        sett.getBuildTag();
        deviceType = sett.getApiVersion();
        // pageSize is sent as PageSize by getCatalogEntry, getAlbumsAndArtists and getArtists.
        pageSize = sett.getPageSize();
        // Each getter appends the handler name directly after baseUrl, so baseUrl must end with
        // '/' for the handler to form its own path segment.
        baseUrl = sett.getBaseUrl();
    }

    /**
     * Gets catalog main screen
     * 
     * @param songAmount
     * @return Catalog entry
     */
    public final Page getCatalogEntry(final long songAmount) {
        // Unlike the other requests, this one sends PageSize and SongsAmount but no RootVer, and
        // it asks for 1x1 icons.
        StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("CatalogEntry.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&PageSize=");
        sBuf.append(pageSize);
        sBuf.append("&SongsAmount=");
        sBuf.append(songAmount);
        sBuf.append("&iconW=1");
        sBuf.append("&iconH=1");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            return null;
        }

        // When fetch returned null, the cast passes null through to the caller.
        return (Page) lastResult;
    }

    /**
     * Returns song details
     * 
     * @param songID
     * @return Song details
     */
    public final Song[] getSongDetails(final long songID) {
        // Requests 44x44 icons, larger than the 30x30 icons used by the list requests.
        StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetSongDetails.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&SongID=");
        sBuf.append(songID);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=44");
        sBuf.append("&iconH=44");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            // Exceptions that escape fetch arise outside its guarded body, for example while
            // closing the stream or in PacketParser.decode; these show the error screen.
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (Song[]) lastResult;
    }

    /**
     * List of albums and artists
     * 
     * @param pageNum
     * @return Albums and artists list
     */
    public final PromoItem[] getAlbumsAndArtists(final long pageNum) {
        // Paged request: Page is the caller's page number, and PageSize is the configured page
        // size.
        StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetAlbumsAndArtists.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&PageSize=");
        sBuf.append(pageSize);
        sBuf.append("&Page=");
        sBuf.append(pageNum);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (PromoItem[]) lastResult;
    }

    /***
     * Returns bonus items (songs and albums)
     * 
     * @param aArtistID Artist identifier
     * @param aGenreID Genre identifier
     * 
     * @return Promo items
     */
    public final PromoItem[] getBonusSongsAndAlbums(final long aArtistID, final long aGenreID) {
        // Sends both identifiers as given, as ArtistID and GenreID, together with the catalog root
        // version.
        StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetBonusSongsAndAlbums.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&ArtistID=");
        sBuf.append(aArtistID);
        sBuf.append("&GenreID=");
        sBuf.append(aGenreID);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (PromoItem[]) lastResult;

    }

    /**
     * Same request shape as getNewReleases but against GetBonusNewReleases.ashx; an escaped
     * exception shows the error screen and returns null.
     */
    public final PromoItem[] getBonusNewReleases() {
        StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetBonusNewReleases.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
            return null;
        }
        return (PromoItem[]) lastResult;

    }

    /**
     * Asks for new releases with 30x30 icons; both an escaped exception and a null fetch result
     * lead to a null return.
     */
    public final PromoItem[] getNewReleases() {
        final StringBuffer sBuf = new StringBuffer().append(baseUrl);

        sBuf.append("GetNewReleases.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
            return null;
        }
        if (lastResult == null) {
            return null;
        }
        return (PromoItem[]) lastResult;
    }

    /**
     * Same parameters as getHotPicks, sent to GetFeaturedAlbums.ashx.
     */
    public final PromoItem[] getFeaturedAlbums() {
        final StringBuffer sBuf = new StringBuffer().append(baseUrl);

        sBuf.append("GetFeaturedAlbums.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (PromoItem[]) lastResult;

    }

    /**
     * Same parameters as getFeaturedAlbums, sent to GetHotPicks.ashx.
     */
    public final PromoItem[] getHotPicks() {
        final StringBuffer sBuf = new StringBuffer().append(baseUrl);

        sBuf.append("GetHotPicks.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (PromoItem[]) lastResult;

    }

    /**
     * GetArtists
     * 
     * @param show
     *            Catalog selector
     * @param criteria
     *            Selection criteria
     * @param page
     *            Page number
     * @return Artists list
     */
    public final NamedItem[] getArtists(final long show, final long criteria, final long page) {
        // show is sent as Catalog and criteria as Criteria, paged like getAlbumsAndArtists; no
        // icon size is requested.
        StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetArtists.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&Catalog=");
        sBuf.append(show);
        sBuf.append("&Criteria=");
        sBuf.append(criteria);
        sBuf.append("&PageSize=");
        sBuf.append(pageSize);
        sBuf.append("&Page=");
        sBuf.append(page);
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (NamedItem[]) lastResult;
    }

    /**
     * Sends the id under the parameter name ArtistId, while getBonusSongsAndAlbums uses ArtistID;
     * no icon size is requested.
     */
    public final NamedItem[] getAlbumsByArtist(final long artistId) {
        final StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetAlbumsByArtist.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&ArtistId=");
        sBuf.append(artistId);
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (NamedItem[]) lastResult;
    }

    /**
     * 
     * @param albumId
     *            ID of Album
     * @return album details, related item
     */
    public final AlbumDetails getAlbumDetails(final long albumId) {
        // Sends the album id as AlbumID with 30x30 icons; the decoded reply is expected to be an
        // AlbumDetails.
        final StringBuffer sBuf = new StringBuffer().append(this.baseUrl);

        sBuf.append("GetAlbumDetails.ashx");
        sBuf.append("?ClientVersion=");
        sBuf.append(clientVersion);
        sBuf.append("&Imei=");
        sBuf.append(imei);
        sBuf.append("&DeviceType=");
        sBuf.append(deviceType);
        sBuf.append("&AlbumID=");
        sBuf.append(albumId);
        sBuf.append("&RootVer=");
        sBuf.append(rootVersion);
        sBuf.append("&iconW=30");
        sBuf.append("&iconH=30");
        sBuf.append(getCommonParams());

        final String rurl = sBuf.toString();
        DebugLog.log(rurl);
        this.lastUrl = rurl;

        try {
            this.lastResult = fetch(this.lastUrl);
        } catch (final Exception exc) {
            reportError(exc.toString(), 0);
        }
        return (AlbumDetails) lastResult;
    }

    /**
     * Makes http connection get and returns result object
     * 
     * @param url
     * @return parsed server packet
     * @throws IOException
     */
    private Object fetch(final String url) throws IOException {
        // Opens the URL, reads the reply into the shared responseBuffer and decodes it. A one-shot
        // timer watches the open and the response code. Most failures are caught here and turned
        // into a null return.
        InputStream in = null;
        int responceCode;
        int tempInd = 0;
        CustomTimer lTimer = null;
        boolean allCatalogs;

        // Requests a garbage collection before the connection and the large buffer read.
        System.gc();

        // A URL containing "allcatalogs" in any letter case gets a quiet timeout: the connection
        // is closed, and no error screen is shown.
        allCatalogs = (url.toLowerCase().indexOf("allcatalogs")) != -1;

        // Cleared on each call because the flag is a field that the previous request's timer may
        // have set.
        timedOut = false;

        try {
            lTimer = new CustomTimer();
            // The listener runs on the timer's thread, not the caller's, and may close the shared
            // connection or show an error screen while fetch is still blocked.
            lTimer.setListener(new Task() {
                public final void run() {
                    timedOut = true;
                    DebugLog.log("Timeout is detected in catalog handlers");
                    if (allCatalogs) {
                        handleAllCatalogsTimeout();
                    } else {
                        reportError("Timeout in catalog handler", 0);
                    }
                }
            });
            // Started before Connector.open so that a blocking open or response-code wait is
            // covered as well.
            lTimer.startOnce(40000); // 40 second timeout
            connection = (HttpConnection) Connector.open(url,
                    Connector.READ,
                    true);
            // A reply other than HTTP_OK becomes an IOException; the generic catch below stops the
            // timer and returns null without an error screen.
            responceCode = connection.getResponseCode();
            if (responceCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responceCode);
            }
            DebugLog.log("Responce code: " + responceCode);
            // The timer is stopped only once the response code has arrived, so the body read that
            // follows has no timeout.
            lTimer.stopTimer();
            in = connection.openInputStream();
            final String type = connection.getType();
            DebugLog.log("type " + type);
            // getLength gives -1 when the server sends no length, which selects the byte-by-byte
            // branch below.
            final int len = (int) connection.getLength();
            DebugLog.log("len " + len);

            // Getting the data...
            responseBuffer[0] = 0x00;

            if (len > 0) {
                int actual = 0;
                int bytesread = 0;
                // Reads until the declared length is reached or the stream ends; each read may
                // return fewer bytes than asked for.
                while ((actual != len) && (bytesread != -1)) {
                    bytesread = in.read(responseBuffer, actual, len - actual);
                    // On end of stream the -1 is added too: for a length of 100 with reads of 60
                    // and then -1, actual becomes 59.
                    actual += bytesread;
                }
                // Adds back the 1 lost to the -1 read, so in that example tempInd is 60, the true
                // byte count.
                tempInd = (bytesread == -1) ? actual + 1 : actual;
                // Zeroes everything after the data so that bytes left over from an earlier, longer
                // reply never reach the decoder.
                while (tempInd < responseBuffer.length) {
                    responseBuffer[tempInd++] = 0x00;
                }
            } else {
                // Without a declared length the reply is copied one byte at a time, up to the
                // 25000-byte buffer.
                tempInd = 0;
                int ch;
                while ((ch = in.read()) != -1) {
                    // A reply longer than the buffer is rejected before writing past its end; this
                    // exception is caught below and yields null.
                    if (tempInd >= responseBuffer.length) {
                        throw new IOException("Server response exceeds "
                                + responseBuffer.length + " bytes");
                    }
                    responseBuffer[tempInd] = (byte) ch;
                    tempInd++;
                }
                while (tempInd < responseBuffer.length) {
                    responseBuffer[tempInd++] = 0x00;
                }
                DebugLog.log("count " + tempInd);
                // In this branch the reply must start with the byte 0xAA; any other first byte is
                // rejected and fetch returns null.
                if (responseBuffer[0] != (byte) 0xAA) {
                    throw new IOException("This is not a peerbox packet "
                            + responceCode);
                }
            }
        } catch (final SecurityException se) {
            // Shows an error only when the timer has not already fired and the URL is not an
            // allcatalogs request, so at most one error screen appears for a failure.
            lTimer.stopTimer();
            if (timedOut == false && allCatalogs == false) {
                reportError(se.toString(), 0);
            }
            return null;
        } catch (final Exception ex) {
            // Every other failure, including the IOExceptions raised above, is silent here and
            // gives a null result.
            lTimer.stopTimer();
            return null;
        } finally {
            // The stream and the connection are closed whether the read succeeded or not.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        // The decoder always receives the whole buffer, with the reply followed by zeros.
        return PacketParser.decode(responseBuffer);
    }

    /**
     * messageType 1 shows an ErrorForm; any other value shows an ErrorScreen that returns to the
     * navigator's remembered screen, drawn with the main screen's backgrounds. Every call in this
     * class passes 0. The timer task may call this from its own thread.
     */
    private void reportError(final String aError, final int messageType) {
        DebugLog.log("Critial error occured :" + aError);

        TitledCanvas nextScreen = null;

        if (messageType == 1) {
            nextScreen = new ErrorForm(MobilBoom.getInstance(), aError, true);
        } else {
            nextScreen = new ErrorScreen(this.config.getRememberedScreen(),
                    MobilBoom.getInstance().getMainScreen().getTopBackground(),
                    MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                    MobilBoom.getInstance().getMainScreen().getTitleBackground());
        }

        MobilBoom.getInstance().show(nextScreen);
    }

    /**
     * Runs on the timer thread for allcatalogs requests: it closes the shared connection and
     * clears the field, so fetch's finally block finds no connection to close.
     */
    private void handleAllCatalogsTimeout() {
        DebugLog.log("Timeout in allCatalogs ! Going to offline");
        try {
            if (connection != null) {
                connection.close();
            }

            connection = null;
        } catch (Exception exp) {
            DebugLog.log("Error in handling allCatalogs timeout");
        }
    }

    /**
     * Names of categories
     * 
     * @param id
     *            Category ID
     * @return Category name
     */
    public static String getCategoryName(final long id) {
        // Maps ids 1 to 6 and 51 to 54 to resource strings; for example 52 gives keyEight and 7
        // gives the empty string. The id is cast to int before the switch.
        String result = "";

        switch ((int) id) {
            case 1:
                result = ResourceKeys.keyOne;
                break;
            case 2:
                result = ResourceKeys.keyTwo;
                break;
            case 3:
                result = ResourceKeys.keyThree;
                break;
            case 4:
                result = ResourceKeys.keyFour;
                break;
            case 5:
                result = ResourceKeys.keyFive;
                break;
            case 6:
                result = ResourceKeys.keySix;
                break;
            case 51:
                result = ResourceKeys.keySeven;
                break;
            case 52:
                result = ResourceKeys.keyEight;
                break;
            case 53:
                result = ResourceKeys.keyNine;
                break;
            case 54:
                result = ResourceKeys.keyTen;
                break;
        }

        return result;
    }
}
