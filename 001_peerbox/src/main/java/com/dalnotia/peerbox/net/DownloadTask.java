package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.CryptoUtil;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.EncodedNames;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.Downloadable;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.SearchResult;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.PeerInfo;
import com.dalnotia.peerbox.util.PeerboxException;
import com.dalnotia.peerbox.util.Tag;
import com.dalnotia.peerbox.util.TagParser;
import com.dalnotia.peerbox.util.Task;
import com.dalnotia.peerbox.visual.ErrorForm;
import com.dalnotia.peerbox.visual.PurchaseManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * This class represents one item in the download queue. It handles the process
 * of downloading, supports pause/resume, downloads P2P files through a proxy
 * and also supports downloads from the catalog using HTTP
 */
public final class DownloadTask {
    /**
     * Display name of the downloaded item
     */
    private String fileName;

    /**
     * P2P specific. File hash sent in the proxy request
     */
    private String fileHash;

    /**
     * How much bytes of this file is downloaded
     */
    private int bytesDone = 0;

    /**
     * File size
     */
    private long fileSize = 0;

    /**
     * Internal task state
     */
    private int state;

    /**
     * The time when file entered queue
     */
    private long queueTime;

    /**
     * File hash in binatry form
     */
    private byte[] fileHashBytes;

    /**
     * Defines what kind of download has to be done.
     *  0 - no source, don't start
     *  1 - P2P
     *  2 - catalog
     */
    private int sourceType = 0;

    /**
     * Name of the file in the local file system
     */
    private String shortName;

    /**
     * Rights data received when the file is copyrighted
     */
    private Song rightsInfo = null;

    /**
     * Id of the catalog item, used in catalog downloads
     */
    private long itemId = 0;

    /**
     * A catalog item object, which represents the file being downloaded
     */
    private BaseItem source;

    /**
     * Address of the server used for P2P downloads
     */
    private String serverHost;
    private String serverPort;
    private String serverName;

    /**
     * Index of the next part to download, used to resume a partly downloaded
     * file
     */
    private int partIndex = 0;

    /**
     * File system access for writing downloaded chunks
     */
    private FileConnection outputFile;

    /**
     * File system stream for writing downloaded chunks
     */
    private OutputStream outputStream;

    /**
     * Set to true, if a chunk timeout was reached
     */
    private boolean timedOut = false;

    /**
     * 40 seconds timer for chunk download
     */
    private CustomTimer timer;

    /**
     * True if file should be deleted when downloading is stopped
     */
    public boolean deleteOnCancel = false;

    /**
     * Progress which is reported by the server, used to show status in GUI.
     * Values below 70 are reported while the file is queued on the server.
     */
    public int virtualProgress = 0;

    /**
     * True if file has to be downloaded from another server using redirect
     */
    private boolean redirected = false;

    /**
     * True once the address of the redirect server has been applied
     */
    private boolean usingProxy = false;

    /**
     * Server which is used to redirect
     */
    private int redirectServerId;

    /**
     * Server which is currently serving the client
     */
    private int currentServerId;

    /**
     * Time when the P2P download was first started
     */
    private long lastUpdate = -1;

    /**
     * True once a P2P download was started. Doesn't concern HTTP downloads
     */
    private boolean started = false;

    /**
     * File data type (FileRecord, FileItem, Media item,...). Used to parse task
     * description and properly create the task source object
     */
    private int sourceKind;

    /**
     * Creates a download task from a catalog item
     * 
     * @param source
     *            Source catalog item
     */
    public DownloadTask(BaseItem source) {
        this.fileName = source.getDisplayName();
        this.fileSize = source.getSize();
        this.state = 0;
        this.source = source;
        if (source.getKind() == 0) {
            /**
             * Creates P2P download, set the hash
             */
            this.fileHash = ((FileRecord) source).getHash();
            this.fileHashBytes = ByteUtil.hexToBytes(this.fileHash);
            this.sourceType = 1;
        } else {
            /**
             * Creates HTTP download: sets item id, based on the item type
             */
            if (source.getKind() == 1) {
                this.itemId = ((FileItem) source).getId();
                this.sourceType = 2;
            } else if (source.getKind() == 5) {
                this.itemId = ((Downloadable) source).getId();
                this.sourceType = 2;
            } else if (source.getKind() == 6) {
                this.itemId = ((TrackRecord) source).getId();
                this.sourceType = 2;
            }
        }
        /**
         * Cleans the short name (it will be displayed in FS), adds a correct
         * extension if necessary
         */
        this.shortName = toFileName(ByteUtil.normalizeName(fileName.trim()));
        // Catalog media items (kind 5) with no extension get .jpg for type code 10 and .3gp
        // otherwise. Tracks (kind 6) get .mp3.
        if ((source.getKind() == 5)
                && (shortName.lastIndexOf('.') == -1)) {
            if (source.getTypeCode() == 10) {
                this.shortName = shortName + ".jpg";
            } else {
                this.shortName = shortName + ".3gp";
            }
        }
        if ((source.getKind() == 6)
                && (shortName.lastIndexOf('.') == -1)) {
            this.shortName = shortName + ".mp3";
        }
        /**
         * if shortName is too long, we should cut the name, leaving the correct
         * extension
         */
        if (shortName.lastIndexOf('.') > 56) {
            String ext = shortName.substring(shortName.lastIndexOf('.'),
                    shortName.length());
            shortName = shortName.substring(0, 56) + ext;
        }
    }

    /**
     * Set part index to continue the download from a particular part
     * 
     * @param partIndex
     *            Index of the part to set to
     */
    public final void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
        // One part is 153600 bytes; for example, part 3 resumes at 460800.
        bytesDone = (int) (this.partIndex * 153600L);
    }

    /**
     * Creates a task from the string produced by toString()
     * 
     * @param rsString
     *            A string representing internal task data
     */
    public DownloadTask(String rsString) {
        parseEntryList(rsString);
    }

    /**
     * Get type of a download (P2P or catalog)
     * 
     * @return Download type (1 - P2P, 2 - catalog)
     */
    public final int getSourceType() {
        return sourceType;
    }

    /**
     * Set download type (1 - P2P, 2 - catalog)
     * 
     * @param sourceType
     *            New type of the download
     */
    public final void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Computes the download progress. For P2P downloads values below 70 come
     * from the server, 70-100% are computed from the downloaded bytes.
     * 
     * @return Current file downloaded percent
     */
    private int computeProgress() {
        // For P2P downloads the byte-based value is used only after progress reaches 70. For
        // example, 76800 of 153600 bytes gives 70 + 15 = 85. Until bytes arrive the result is 0.
        if (sourceType == 1) {
            if (virtualProgress == 70) {
                if ((bytesDone != 0) && (fileSize != 0)) {
                    return (int) ((long) bytesDone * 30 / fileSize) + 70;
                }
                return 0;
            } else {
                return virtualProgress;
            }
        } else {
            if ((bytesDone != 0) && (fileSize != 0)) {
                // The long cast keeps bytesDone * 100 from overflowing an int for files over about
                // 21 MB.
                return (int) ((long) bytesDone * 100 / fileSize);
            }
        }
        return 0;
    }

    /**
     * String which represents current progress, shown in GUI
     * 
     * @return A number in range 0-100%, followed by % sign
     */
    public final String getProgressText() {
        if (state == 2) {
            return "100%";
        }
        if (state == 6) {
            return "n/a";
        }
        if ((bytesDone <= 0) && (virtualProgress <= 0)) {
            return LocalizedStrings.getInstance().getString("inque");
        }
        return (new StringBuffer()).append("").append(computeProgress())
                .append("%").toString();
    }

    /**
     * Gets the display name of the item
     * 
     * @return File name
     */
    public final String getFileName() {
        return fileName;
    }

    public final void setShortName(String shortName) {
        this.shortName = shortName;
        DebugLog.log("Short name = " + this.shortName);
    }

    public final String getShortName() {
        DebugLog.log("Getting short name = " + shortName);
        return shortName;
    }

    public final String getHash() {
        return fileHash;
    }

    public final long getQueueTime() {
        return queueTime;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final long getFileSize() {
        return fileSize;
    }

    /**
     * Starts the download: a proxy download for P2P files, a link request for
     * catalog files
     */
    public final void start() {
        try {
            state = 1;
            if (sourceType != 2) {
                /**
                 * Start P2P download. Those values get set only once
                 */
                if (serverHost == null) {
                    serverHost = SettingsManager
                            .getInstance()
                            .getProtocolClient()
                            .currentOtaServer()
                            .getHost();
                    serverName = SettingsManager
                            .getInstance()
                            .getProtocolClient()
                            .currentOtaServer()
                            .getName();
                    serverPort = SettingsManager
                            .getInstance()
                            .getProtocolClient()
                            .currentOtaServer()
                            .getPort();
                }
                /**
                 * Set value for start timestamp, used to detect stale tasks
                 */
                if (lastUpdate == -1) {
                    lastUpdate = Calendar.getInstance(TimeZone.getDefault())
                            .getTime().getTime();
                    PurchaseManager.getInstance().repaint();
                }
                started = true;
                /* Start P2P download thread, using the proxy */
                startProxyDownload();
                return;
            }
            // Catalog download
            DebugLog.log("Starting download from catalog : " + source);
            if (source.getKind() == 1) {
                requestDownloadInfo();
            } else {
                if (source.getKind() == 5) {
                    requestUploadLink();
                } else if (source.getKind() == 6) {
                    // Handles ringtone download
                    requestRingtoneLink();
                }
            }
        } catch (Exception ex) {
            DebugLog.log("Global exception in download thread : "
                    + ex.toString());
        }
    }

    /**
     * Checks a started P2P download that has neither progress nor downloaded
     * bytes
     * 
     * @return True if actualy downloading, false if this is a stale task
     */
    public final boolean isStale() {
        // The result is inverted compared with the name: true means the task is fine, false means
        // a started P2P task has shown no bytes and no progress for over 72 hours (259200000 ms).
        // Catalog tasks and tasks that were never started are always reported true.
        if ((sourceType == 2) || !started) {
            return true;
        }
        long currentTime = Calendar.getInstance(TimeZone.getDefault())
                .getTime().getTime();
        if ((bytesDone + virtualProgress) == 0
                && (currentTime - lastUpdate) > 259200000) {
            return false; // 72 hours w/o status code are enough to fail
        }
        return true;
    }

    /**
     * Called when we know that we are downloading a user upload file data and
     * it needs a link
     */
    private void requestUploadLink() {
        ServerRequests.requestItemDownloadLink(new ByteCallback() {
            public void onData(byte[] responceData) {
                handleLinkResponse(responceData);
            }
        }, itemId, "/upload", "");
    }

    /**
     * Generates a link for ringtones on the server. Sleeps until the price
     * parameter is available.
     */
    private void requestRingtoneLink() {
        // Blocks the calling thread, checking every 200 ms, until the billing layer has a
        // non-empty purchase parameter for kind 6. There is no time limit.
        String param = "";
        // Waiting until the price parameter is set
        do {
            param = BillingManager.getPurchaseParam(6);
            try {
                Thread.sleep(200);
                DebugLog.log("Waiting to price to request link");
            } catch (InterruptedException ex1) {
                DebugLog.log("Thread was interrupted ! : "
                        + Thread.currentThread().toString());
            }
        } while (param.equals(""));
        DebugLog.log("Requesting link for ringtone from server, price: "
                + BillingManager.getPurchaseParam(6));
        ServerRequests.requestItemDownloadLink(new ByteCallback() {
            public void onData(byte[] responceData) {
                handleLinkResponse(responceData);
            }
        }, itemId, "/ringtones", BillingManager.getPurchaseParam(6));
    }

    /**
     * Handler for link responce. Starts chunked HTTP download internally
     * 
     * @param responceData
     *            Data which is received from the server, should contain a
     *            string with an URL
     */
    private void handleLinkResponse(byte[] responceData) {
        DebugLog.log("Got URL from the server");
        if (responceData == null) {
            DebugLog.log("Warning ! can't receive link to file with ID : "
                    + itemId);
            handleRedirect(false);
            return;
        }
        String link = ((String) PacketParser.decode(responceData));
        if (link == null) {
            DebugLog.log("Warning ! can't receive link to file with ID : "
                    + itemId);
            handleRedirect(false);
            return;
        }
        DebugLog.log("The link for this song is : " + link);
        // A cancel that happens while the link is being requested (state 3) stops the download
        // before it starts.
        if (state == 3) {
            return;
        }
        startChunkedDownload(link);
    }

    /**
     * Sends the request for this file's hash to the server
     */
    public final void requestFileByHash(long username) {
        DebugLog.log("Requesting file with hash :"
                + ByteUtil.toHexString(fileHashBytes));
        ServerConnection.getInstance();
        ServerConnection.sendInitialRequest(fileHash, username);
    }

    private void parsePacket(byte[] packet) {
        DebugLog.log("Going to parse packet :" + packet);
        switch (packet[1]) {
        case 2:
            DebugLog.log("The file is copyrighted !");
            Song[] fi = (Song[]) PacketParser.decode(packet);
            if ((fi == null) || (fi.length == 0)) {
                state = 4;
                return;
            }
            setState(6);
            rightsInfo = fi[0];
            return;
        case 7:
            DebugLog.log("Got Veltrio Server Message");
            byte[] serverStatus = packet;
            if (serverStatus[6] == '*') {
                queueTime = Calendar.getInstance(TimeZone.getDefault())
                        .getTime().getTime();
                state = 4;
                // Setting virtual progress
                if (serverStatus.length > 7) {
                    // For example, a server value of 50 gives a virtual progress of 35.
                    int newProgress = serverStatus[7] * 70 / 100;
                    if (newProgress != virtualProgress) {
                        PurchaseManager.getInstance().repaint();
                    }
                    virtualProgress = newProgress;
                    DebugLog.log("Virtual status updated: " + virtualProgress
                            + "%");
                }
                if ((serverStatus.length > 9) && (serverStatus[8] == 1)) {
                    currentServerId = SettingsManager
                            .getInstance()
                            .getProtocolClient()
                            .currentOtaServer()
                            .getId();
                    redirectServerId = serverStatus[9];
                    if (SettingsManager
                            .getInstance()
                            .getProtocolClient()
                            .findProxyById(redirectServerId)
                            .getId() != currentServerId) {
                        redirected = true;
                        DebugLog.log("Downloader was redirected to server: "
                                + redirectServerId);
                        // Restarting here starts a new proxy thread; the current part request
                        // stops once readProxyResponse sees the redirect.
                        start();
                    } else {
                        DebugLog.log("Redirect unsuccessfull, staying on current server");
                    }
                }
                return;
            }
            DebugLog.log("Server message contains weird code : "
                    + serverStatus[6] + ", putting file back to the queue.");
            queueTime = Calendar.getInstance(TimeZone.getDefault()).getTime()
                    .getTime();
            state = 4;
            return;
        }
    }

    public final void setRightsInfo(Song fi) {
        if (rightsInfo == null) {
            rightsInfo = fi;
        }
    }

    /**
     * Request a download link from the server.
     */
    private void requestDownloadInfo() {
        ServerRequests.requestDownloadLink(new ByteCallback() {
            public void onData(byte[] responceData) {
                handleSizeResponse(responceData);
            }
        }, itemId);
    }

    /**
     * Handles a response which carries the download link and the file size,
     * separated by a backslash.
     * 
     * @param responceData
     *            Response from the link request
     */
    private void handleSizeResponse(byte[] responceData) {
        // The response has the form "link\size". If there is no backslash or the size cannot be
        // parsed, the whole string is kept as the link and fileSize stays unchanged.
        if (responceData == null) {
            DebugLog.log("Warning ! can't receive link to file with ID : "
                    + itemId);
            handleRedirect(false);
            return;
        }
        String responceString = ((String) PacketParser.decode(responceData));
        try {
            fileSize = Integer.parseInt(responceString.substring(
                    responceString.indexOf("\\") + 1,
                    responceString.length()));
            DebugLog.log("Got filesize : " + fileSize);
            responceString = responceString.substring(0,
                    responceString.indexOf("\\"));
        } catch (Exception ex) {
        }
        String link = responceString;
        if (link == null) {
            DebugLog.log("Warning ! can't receive link to file with ID : "
                    + itemId);
            handleRedirect(false);
            return;
        }
        DebugLog.log("The link for this song is : " + link);
        if (state == 3) {
            return;
        }
        startChunkedDownload(link);
    }

    /**
     * Starts sequential loading of the file from the server. Writes to the
     * file directly, starting from the last saved position in the file
     * 
     * @param link
     *            This is a URL which has to be downloaded
     */
    private void startChunkedDownload(final String link) {
        // Runs the catalog HTTP download on its own thread, writing part by part at offset
        // partIndex * 153600. A file that does not exist always starts at part zero, whatever
        // partIndex was.
        new Thread(new Runnable() {
            public void run() {
                DebugLog.log("Starting chunked download from catalog");
                FileConnection fc;
                OutputStream os;
                try {
                    String target = SettingsManager.getCachedOutputDirectory()
                            + shortName;
                    DebugLog.log("Target : " + target);
                    fc = (FileConnection) Connector.open(target,
                            Connector.READ_WRITE);
                    // When there is too little free space for the whole file, the task is set to
                    // state 5 and stops without going back to the queue.
                    if (fc.availableSize() < fileSize) {
                        state = 5;
                        Alert alert = new Alert("", LocalizedStrings.getInstance()
                                .getString("spcerr"),
                                null, AlertType.ERROR);
                        MobilBoom.getInstance().show(alert);
                        return;
                    }
                    if (!fc.exists()) {
                        fc.create();
                        bytesDone = 0;
                        partIndex = 0;
                    }
                    if (partIndex > 0) {
                        os = fc.openOutputStream(partIndex * 153600L);
                    } else {
                        os = fc.openOutputStream();
                    }
                } catch (IOException ioe) {
                    DebugLog.log("Can't open file for writing");
                    enterQueue();
                    return;
                } catch (SecurityException sex) {
                    DebugLog.log("Secutity exception : " + sex.toString());
                    ErrorForm errorForm = new ErrorForm(MobilBoom.getInstance(),
                            LocalizedStrings.getInstance().getString("fsrst"));
                    MobilBoom.getInstance().show(errorForm);
                    return;
                }
                int parts = (int) (fileSize / 153600L);
                if (fileSize % 153600L != 0L) {
                    parts++;
                }
                DebugLog.log("Number of parts is : " + parts);
                try {
                    // Only the final part keeps all the bytes of its response. Every other part
                    // drops the one extra byte that its range asks for.
                    for (int currentPart = partIndex; currentPart < parts; currentPart++) {
                        downloadPart(link, currentPart, os, currentPart ==
                                parts - 1);
                        // A cancel or timeout leaves the stream and file open and exits; partIndex
                        // still points at the part that was not finished.
                        if (state == 3 || timedOut) {
                            if (deleteOnCancel) {
                                DebugLog.log("Deleting file on FS");
                                fc.delete();
                            }
                            return;
                        } else {
                            // Remembering the latest successfully downloaded
                            // part for resume
                            partIndex++;
                            PurchaseManager.getInstance().repaint();
                        }
                    }
                    DebugLog.log("Download chunked file completed");
                    os.close();
                    fc.close();
                    state = 2;
                    PurchaseManager.getInstance().save();
                } catch (IOException ioe) {
                    DebugLog.log("Error in part download from catalog : " +
                            ioe.toString());
                    if (timer != null) {
                        timer.stopTimer();
                    }
                    timer = null;
                    // After a timeout, onTimeout has already queued the task.
                    if (!timedOut) {
                        enterQueue();
                    }
                }
            }
        }).start();
    }

    /**
     * Part of startChunkedDownload, helps to download one part from the file
     *
     * @param link
     *            Link to use in request, for HTTP download
     * @param part
     *            Number of the part
     * @param os
     *            OutputStream
     * @param lastPiece
     *            Is true if this is the last part of the file
     */
    public final void downloadPart(String link, int part, OutputStream os,
            boolean lastPiece) throws IOException {
        long startPos;
        startPos = part * 153600L;
        DebugLog.log("Going to download part number : " + part);
        HttpConnection c = null;
        c = (HttpConnection) Connector.open(link);
        c.setRequestMethod("GET");
        c.setRequestProperty("Range", "bytes=" + startPos + "-" +
                (startPos + 153600L));
        // The 40 second timeout covers only connecting and getting the response; it is stopped
        // before the body is read.
        timer = new CustomTimer();
        timedOut = false;
        timer.setListener(new Task() {
            public void run() {
                onTimeout();
            }
        });
        timer.startOnce(40000L);
        int responseCode = c.getResponseCode();
        if (responseCode != HttpConnection.HTTP_PARTIAL) {
            DebugLog.log("Got invalid responce code ! " + responseCode);
            throw new IOException("Invalid responce code : " + responseCode);
        }
        long partSize = c.getLength();
        DebugLog.log("Size of current part is  : " + partSize);
        DataInputStream dis = c.openDataInputStream();
        byte[] length = new byte[4096];
        int bytesRead = 0;
        int totalRead = 0;
        timer.stopTimer();
        timer = null;
        // Chunk download cycle
        while ((totalRead < partSize) && (bytesRead != -1)) {
            bytesRead = dis.read(length, 0, length.length);
            if (state == 3) {
                return;
            }
            totalRead += bytesRead;
            bytesDone += bytesRead;
            if (bytesRead == -1) {
                break;
            }
            // Every part but the last one drops the trailing byte of its range
            if (totalRead == partSize && !lastPiece) {
                os.write(length, 0, bytesRead - 1);
            } else {
                os.write(length, 0, bytesRead);
            }
        }
        dis.close();
        c.close();
    }

    private void onTimeout() {
        timedOut = true;
        enterQueue();
    }

    /**
     * Runs the P2P download on its own thread, part by part from partIndex. Each part is 153600
     * bytes, so a 400000 byte file has 3 parts (2 full, 1 of 92800). A failed part ends the loop,
     * and what happens next depends on the exception: code 0 restarts from part zero, code 2 puts
     * the task back in the queue, code 1 goes through handleRedirect.
     */
    private void startProxyDownload() {
        new Thread(new Runnable() {
            public void run() {
                state = 1;
                int parts = (int) (fileSize / 153600L);
                if (fileSize % 153600L != 0L) {
                    parts++;
                }
                DebugLog.log("Number of parts is : " + parts);
                // The redirect server address is applied once per redirect; usingProxy keeps later
                // restarts from overwriting an address that handleRedirect has since reset.
                if (redirected && !usingProxy) {
                    PeerInfo pi = SettingsManager
                            .getInstance()
                            .getProtocolClient()
                            .findProxyById(redirectServerId);
                    serverHost = pi.getHost();
                    serverName = pi.getName();
                    serverPort = pi.getPort();
                    usingProxy = true;
                }
                try {
                    // partIndex is advanced only after a part has been requested without
                    // exception, so a restart resumes at the first part that did not finish.
                    for (int currentPart = partIndex; currentPart < parts; currentPart++) {
                        System.gc();
                        requestViaProxy(serverHost, serverPort, currentPart);
                        if (state == 3) {
                            break;
                        }
                        DebugLog.log("Download of part number " +
                                currentPart + " completed");
                        partIndex++;
                        PurchaseManager.getInstance().repaint();
                    }
                    // closeFile runs before the state is set to 2, so the file is flushed and
                    // closed before the task is reported as complete.
                    closeFile();
                    if (state != 3) {
                        state = 2;
                        PurchaseManager.getInstance().save();
                        ServerRequests.reportEd2kDownloadEnd(
                                fileName,
                                fileHash,
                                serverHost + ":" + serverPort,
                                serverName,
                                source.getFormattedSize());
                    }
                } catch (IOException ex) {
                    DebugLog.log("Error in chunked download from proxy : " + ex.toString());
                    closeFile();
                    handleRedirect(true);
                    return;
                } catch (PeerboxException pex) {
                    DebugLog.log("Resume exception : " + pex.toString()
                            + " Code : " + pex.getCode());
                    if (pex.getCode() == 0) {
                        // Code 0 means the partial file is missing or shorter than partIndex
                        // parts, so the download starts over from byte zero.
                        partIndex = 0;
                        bytesDone = 0;
                        closeFile();
                        start();
                        return;
                    }
                    if (pex.getCode() == 2) {
                        closeFile();
                        enterQueue();
                    }
                    if (pex.getCode() == 1) {
                        closeFile();
                        handleRedirect(true);
                    }
                }
                DebugLog.log("Proxy part request finished.");
            }
        }).start();
    }

    /**
     * Requests one 153600-byte part through the proxy script. The proxy answers either with file
     * data (code 12) or with status packets (codes 2 and 7), which are handled in
     * readProxyResponse. When the connection cannot be opened, it throws exception code 1, as
     * other connection errors do.
     */
    private void requestViaProxy(String ip, String port, int partIndex)
            throws IOException, PeerboxException {
        String url = "http://" + ip + ":" + port + "/cgi-bin/p2http.pl";
        long startPos;
        startPos = partIndex * 153600L;
        DebugLog.log("Going to download part number : " + partIndex
                + " from ip: " + url);
        HttpConnection con;
        try {
            con = (HttpConnection) Connector.open(url);
        } catch (Exception ex) {
            DebugLog.log("Error open connection to proxy " + ex.toString());
            throw new PeerboxException("Can't open connection to proxy", 1);
        }
        DebugLog.log("Connection to proxy opened");
        try {
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("User-Agent", "MIDP/2.0");
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("X-TARGET", "P2P");
            con.setRequestProperty("X-HASH", fileHash);
            con.setRequestProperty("X-CMD", "GET");
            con.setRequestProperty("X-USERID",
                    SettingsManager.getInstance().getRegistrationId());
            // Setting Range header so that byte packet is requested
            con.setRequestProperty("Range", "bytes=" + startPos + "-" +
                    (startPos + 153600L));
            // Tells the server which server the client was redirected from
            if (redirected) {
                con.setRequestProperty("X-REDIRECT-SRC",
                        "".valueOf(currentServerId));
            }
            // Timer for the request
            timer = new CustomTimer();
            timedOut = false;
            timer.setListener(new Task() {
                public void run() {
                    onTimeout();
                }
            });
            timer.startOnce(40000L);
            // The 40 second timer covers only the wait for the response code. If it fires,
            // onTimeout queues the task, and the timedOut check below turns that into exception
            // code 3.
            int responseCode = con.getResponseCode();
            DebugLog.log("Got response code : " + responseCode);
            // Any status other than 200 is raised as code 1, which sends the task to
            // handleRedirect.
            if (responseCode != HttpConnection.HTTP_OK) {
                DebugLog.log("Incorrect return code : " + responseCode);
                timer.stopTimer();
                timer = null;
                throw new PeerboxException("Invalid responce code : " +
                        responseCode,
                        1);
            }
            // Response arrived, stop the timer and stream the file to the disk
            timer.stopTimer();
            timer = null;
            if (timedOut) {
                // Timed out already
                try {
                    con.close();
                } catch (IOException ex1) {
                    DebugLog.log("Can't close connection in timeout");
                }
                throw new PeerboxException("Timeout in part request operation ! ",
                        3);
            }
            readProxyResponse(con.openInputStream(), partIndex);
            con.close();
        } catch (IOException ioe) {
            DebugLog.log("Proxy request error " + ioe.toString());
            throw new PeerboxException("IOError during reading from connection :" + ioe.toString(),
                    1);
        }
    }

    private void readProxyResponse(InputStream is, int partIndex) throws PeerboxException,
            IOException {
        int packetLength = -1;
        byte[] buffer = new byte[256];
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        int hl = 0;
        int byteCounter = 0;
        int bytesRead = 0;
        boolean foundPacket = false;
        boolean dataStarted = false;
        try {
            for (;;) {
                bytesRead = is.available();
                // Cancelling (state 3) while idle is the only way out of this wait that involves
                // no data.
                if (bytesRead < 1) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException iex) {
                    }
                    if (state == 3) {
                        throw new IOException("HTTP transfer from proxy was interrupted");
                    }
                    continue;
                }
                DebugLog.log("Received " + bytesRead + "  bytes");
                // The read below never asks for more than 10 bytes, so a buffer of 10 is enough
                // even when the initial 256 bytes is replaced. It takes no byte past the header or
                // past a status packet, so a packet that follows stays for the next one.
                if (buffer.length < bytesRead) {
                    buffer = new byte[10];
                }
                bytesRead = is.read(buffer, 0, hl == 0 ? 6 - bas.size()
                        : (foundPacket ? packetLength - bas.size() : 10));
                String ss = new String(buffer, 0, bytesRead);
                DebugLog.log("Got string : " + ss);
                DebugLog.log("Got bytes : " + ByteUtil.toHexString(ss.getBytes()));
                bas.write(buffer, 0, bytesRead);
                if (bas.toByteArray()[0] == -86 && dataStarted == false) {
                    dataStarted = true;
                    DebugLog.log("Packet is in PeerBox format");
                }
                if (bas.size() > 5 && hl == 0) {
                    hl = 1;
                    DebugLog.log("Header is ready and the code is " + bas.toByteArray()[1]);
                }
                if (hl == 1 && foundPacket == false) {
                    switch (bas.toByteArray()[1]) {
                    case 12:
                        // A data packet has a 10-byte header: byte 1 is the code, and bytes 6 to 9
                        // hold the payload length, least significant byte first. Any bytes past
                        // the header already read belong to the payload and are written first.
                        if (bas.size() < 10) {
                            break;
                        }
                        byte[] tempBuffer = new byte[bas.size() - 10];
                        byte[] dataSizeBuffer = new byte[4];
                        System.arraycopy(bas.toByteArray(), 6, dataSizeBuffer, 0, 4);
                        int expectedBytes = decodeLength(dataSizeBuffer);
                        DebugLog.log("BUFFER SIZE ----------->>>>>>>" + expectedBytes);
                        System.arraycopy(bas.toByteArray(), 10, tempBuffer, 0, bas.size() - 10);
                        // Reaching file data moves the progress to 70, from which computeProgress
                        // counts bytes for the remaining 30%.
                        virtualProgress = 70;
                        readChunkData(tempBuffer, is, expectedBytes, partIndex);
                        return;
                    default:
                        break;
                    case 7:
                    case 2:
                        DebugLog.log("This is not a file !");
                        packetLength = CryptoUtil.bytesToIntLE(bas.toByteArray(), 2);
                        foundPacket = true;
                        DebugLog.log("Packet length is : " + packetLength + " and packet code is " +
                                bas.toByteArray()[1]);
                        break;
                    }
                }
                DebugLog.log("Total bytes received ( current packet ) : " + bas.size());
                // A status packet is complete when the collected bytes equal the length announced
                // from byte 2. The state is then reset so the next packet can be read from the same
                // stream.
                if (bas.size() == packetLength && foundPacket) {
                    parsePacket(bas.toByteArray());
                    bas.reset();
                    foundPacket = false;
                    dataStarted = false;
                    hl = 0;
                    packetLength = -1;
                    // after a redirect the new thread goes on, so this one stops
                    if (state == 4 ||
                            state == 6 || redirected) {
                        throw new PeerboxException("File has inqueue state ",
                                4);
                    }
                }
            }
        } catch (PeerboxException pbe) {
            try {
                is.close();
            } catch (IOException ex1) {
                DebugLog.log("Can't close InputStream in getChunkedAnswer " + ex1.toString());
            }
            throw pbe;
        } catch (SecurityException sex) {
            DebugLog.log("Secutity exception : " + sex.toString());
            ErrorForm errorForm = new ErrorForm(MobilBoom.getInstance(),
                    LocalizedStrings.getInstance().getString("fsrst"));
            MobilBoom.getInstance().show(errorForm);
            throw new PeerboxException("File access denied", 2);
        }
    }

    /**
     * Writes one proxy payload to the file. bytesDone is reset to the start of this part plus the
     * header leftovers, so retried parts are not counted twice.
     */
    private void readChunkData(byte[] initialBuffer, InputStream is, int expectedBytes, int partIndex)
            throws PeerboxException, IOException {
        writeToFile(initialBuffer, initialBuffer.length, expectedBytes);
        bytesDone = (int) (partIndex * 153600L + initialBuffer.length);
        int bytesRead = 0;
        int bytesCounter = 0;
        byte[] myByte = new byte[4096];
        // A read of -1 is still added to the counters before the loop stops; writeToFile ignores
        // sizes of zero or below.
        while (bytesCounter < expectedBytes && bytesRead != -1) {
            bytesRead = is.read(myByte, 0, myByte.length);
            bytesCounter += bytesRead;
            bytesDone += bytesRead;
            writeToFile(myByte, bytesRead, expectedBytes);
            if (state == 3) {
                DebugLog.log("Http transfer of " + fileName + " has been interrupted ");
                is.close();
                break;
            }
        }
    }

    /**
     * Opens the output file lazily on the first write and keeps it open across parts until
     * closeFile. When resuming (partIndex above 0), the file has to exist and hold at least
     * partIndex full parts, otherwise exception code 0 forces a restart from zero. The free-space
     * check only compares against the current chunk size.
     */
    private boolean writeToFile(byte[] buf, int size, int chunkSize) throws PeerboxException {
        if (outputStream == null) {
            try {
                String target = SettingsManager.getCachedOutputDirectory() + shortName;
                DebugLog.log("Target : " + target);
                outputFile = (FileConnection) Connector.open(target, Connector.READ_WRITE);
                if (outputFile.availableSize() < chunkSize) {
                    Alert alert = new Alert("", LocalizedStrings.getInstance().getString("spcerr"), null, AlertType.ERROR);
                    MobilBoom.getInstance().show(alert);
                    state = 5;
                    outputFile.close();
                    throw new PeerboxException("There is not enough space", 2);
                }
                if (!outputFile.exists()) {
                    try {
                        bytesDone = 0;
                        if (partIndex == 0) {
                            outputFile.create();
                        } else {
                            // a missing file during a resume starts the download again from zero
                            throw new PeerboxException("File doesn't exist !", 0);
                        }
                    } catch (PeerboxException pex) {
                        throw pex;
                    } catch (Exception ioe) {
                        DebugLog.log("Can't create new file !");
                        Alert alert = new Alert("", LocalizedStrings.getInstance().getString("spcerr"), null, AlertType.ERROR);
                        MobilBoom.getInstance().show(alert);
                        throw new PeerboxException("Can't create new file !", 2);
                    }
                }
                if (partIndex > 0) {
                    if (outputFile.fileSize() < partIndex * 153600L) {
                        throw new PeerboxException("File is smaller than expected !", 0);
                    }
                    outputStream = outputFile.openOutputStream(partIndex * 153600L);
                } else {
                    outputStream = outputFile.openOutputStream();
                }
            } catch (IOException io) {
                DebugLog.log("Error opening file for writing : " + io.toString());
                throw new PeerboxException("IO error during file creation/opening", 2);
            }
        }
        try {
            if (size > 0) {
                outputStream.write(buf, 0, size);
            }
        } catch (IOException ex) {
            DebugLog.log("Error writing to file :" + ex.toString());
            throw new PeerboxException("Error writing to file", 2);
        }
        return true;
    }

    /**
     * Releases the file handles and clears them, so the next writeToFile opens the file again at
     * the current partIndex offset. If a cancel marked the file, it is deleted here.
     */
    private void closeFile() {
        if (outputStream != null) {
            try {
                if (deleteOnCancel) {
                    DebugLog.log("Deleting file on FS");
                    outputFile.delete();
                }
                outputStream.close();
                outputFile.close();
            } catch (IOException ex) {
                DebugLog.log("Can't close file : " + ex.toString());
            } finally {
                outputFile = null;
                outputStream = null;
            }
        }
    }

    public final BaseItem getSource() {
        return source;
    }

    public final void setSource(BaseItem source) {
        this.source = source;
    }

    public final Song getRightsInfo() {
        return rightsInfo;
    }

    /**
     * Keeps a name to a single entry of the output directory by replacing
     * path separators
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Reads 4 bytes as an unsigned little-endian int. For example, {0x00, 0x58, 0x02, 0x00} gives
     * 0x025800 = 153600.
     */
    private static int decodeLength(byte[] tmpBuf) {
        int dataSize = 0;
        for (int i = 0; i < 4; i++) {
            int tmpWord = tmpBuf[i];
            if (tmpWord < 0) {
                tmpWord += 256;
            }
            dataSize += tmpWord << (8 * i);
        }
        return dataSize;
    }

    /**
     * Always queues the task first. If the current server is the one returned by EncodedNames for
     * the current index, a proxy failure advances the protocol client with nextOtaServer and uses its
     * current server. A link failure leaves the server as it is. Any other server is dropped, and
     * the current server is used with the redirect cleared. start sets serverHost only for P2P
     * tasks, so a catalog task is only queued.
     */
    private void handleRedirect(boolean onSuccessProxy) {
        enterQueue();
        if (serverHost == null) {
            return;
        }
        if (serverHost.equalsIgnoreCase(
                EncodedNames.getNameVariant6(
                    EncodedNames.getCurrentIndex())) &&
                serverPort.equalsIgnoreCase(
                    EncodedNames.getNameVariant3(
                        EncodedNames.getCurrentIndex()))) {
            if (!onSuccessProxy) {
                return;
            }
            SettingsManager.getInstance().getProtocolClient().nextOtaServer();
            serverHost = SettingsManager
                    .getInstance()
                    .getProtocolClient()
                    .currentOtaServer()
                    .getHost();
            serverName = SettingsManager
                    .getInstance()
                    .getProtocolClient()
                    .currentOtaServer()
                    .getName();
            serverPort = SettingsManager
                    .getInstance()
                    .getProtocolClient()
                    .currentOtaServer()
                    .getPort();
            DebugLog.log("Switching download of '" + fileName + "' to Proxy: "
                    + serverHost + ":" + serverPort + " - " + serverName);
        } else {
            serverHost = SettingsManager
                    .getInstance()
                    .getProtocolClient()
                    .currentOtaServer()
                    .getHost();
            serverName = SettingsManager
                    .getInstance()
                    .getProtocolClient()
                    .currentOtaServer()
                    .getName();
            serverPort = SettingsManager
                    .getInstance()
                    .getProtocolClient()
                    .currentOtaServer()
                    .getPort();
            usingProxy = false;
            redirected = false;
            DebugLog.log("Redirected server is problematic. Returning to current server: "
                    + serverHost + ":" + serverPort + " - " + serverName);
        }
    }

    /**
     * Queuing more than once keeps the first queueTime.
     */
    private void enterQueue() {
        if (state == 4) {
            return;
        }
        DebugLog.log("The file " + fileName + " is preparing to enter queue ");
        state = 4;
        queueTime = Calendar.getInstance(TimeZone.getDefault()).getTime()
                .getTime();
    }

    /**
     * Deletes the file, or marks it for deletion if it is being downloaded.
     */
    public final void cancel() {
        // A task that is downloading (state 1) cannot delete its file, which is still open, so the
        // deletion is done by closeFile or by the download loop when it stops.
        if (state != 1) {
            try {
                String target = SettingsManager.getCachedOutputDirectory() + shortName;
                FileConnection fc = (FileConnection) Connector.open(target, Connector.READ_WRITE);
                fc.delete();
            } catch (IOException ioe) {
                DebugLog.log("Error deleting file : " + ioe.toString());
            }
        } else {
            deleteOnCancel = true;
        }
    }

    /**
     * This generates the record describing the task, which can be parsed
     * back by the String constructor
     */
    public final String toString() {
        int s = 0;
        if (getState() == 2) {
            s = 2;
        }
        if (getState() == 6) {
            s = 6;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<");
        sb.append("rn");
        sb.append(">");
        sb.append(shortName);
        sb.append("</");
        sb.append("rn");
        sb.append(">");
        sb.append("<");
        sb.append("tp");
        sb.append(">");
        sb.append(s);
        sb.append("</");
        sb.append("tp");
        sb.append(">");
        sb.append("<");
        sb.append("cc");
        sb.append(">");
        sb.append(partIndex);
        sb.append("</");
        sb.append("cc");
        sb.append(">");
        sb.append("<");
        sb.append("sr");
        sb.append(">");
        sb.append(source.getKind());
        sb.append("</");
        sb.append("sr");
        sb.append(">");
        sb.append("<");
        sb.append("tm");
        sb.append(">");
        sb.append(lastUpdate);
        sb.append("</");
        sb.append("tm");
        sb.append(">");
        sb.append(getSource().toString());
        StringBuffer result = new StringBuffer();
        result.append("<");
        result.append("htd");
        result.append("=");
        result.append(sb.toString().length());
        result.append(">");
        result.append(sb.toString());
        result.append("</");
        result.append("htd");
        result.append(">");
        return result.toString();
    }

    /**
     * Parses internal data tag
     * 
     * @param item
     *            Saved task data, used to resume after app switched off
     */
    private void parseEntryList(String item) {
        DebugLog.log("Current item to parse : " + item);
        int lengthVal = 0;
        int posPtr = 0;
        Tag tag;
        posPtr = item.indexOf(">", posPtr);
        // The length written by toString starts after "<htd=" (5 characters); it is read but not
        // used.
        lengthVal = Integer.parseInt(item.substring(5, posPtr));
        posPtr++;
        while ((tag = TagParser.parseTag(item, posPtr)) != null) {
            posPtr += tag.length;
            DebugLog.log("Key = " + tag.name + "    Value = " + tag.value);
            handleTag(tag);
        }
    }

    /**
     * Extracts data for task creation
     * 
     * @param t
     *            Parsed tag
     */
    private void handleTag(Tag t) {
        // The stored name goes through toFileName again, so a saved record cannot add path
        // separators.
        if (t.name.equals("rn")) {
            shortName = toFileName(t.value);
            return;
        }
        if (t.name.equals("cc")) {
            partIndex = Integer.parseInt(t.value);
            bytesDone = (int)(partIndex * 153600L);
            return;
        }
        if (t.name.equals("tp")) {
            state = Integer.parseInt(t.value);
            if (state == 2 || state == 6) {
                //Do nothing
            } else {
                state = 0;
            }
            return;
        }
        if (t.name.equals("itm")) {
            createItemSource(t.value);
            return;
        }
        if (t.name.equals("sr")) {
            sourceKind = Integer.parseInt(t.value);
            return;
        }
        if (t.name.equals("tm")) {
            lastUpdate = Long.parseLong(t.value);
            return;
        }
    }

    /**
     * Re-creates the item source to make sure download can be properly
     * resumed/stopped
     * 
     * @param v
     *            Value to parse
     */
    private void createItemSource(String v) {
        // Rebuilds the source from the saved record, which needs sourceKind to be set by an
        // earlier sr tag. If the kind is unknown, source stays unset.
        String packetString = "<itm=0>" + v + "</itm>";
        switch (sourceKind) {
            case 0:
                source = new FileRecord(packetString.getBytes());
                break;
            case 1:
                source = new FileItem(packetString.getBytes());
                break;
            case 6:
                source = new TrackRecord(packetString.getBytes());
                break;
            case 2:
                source = new SearchResult(packetString.getBytes());
                break;
            case 5:
                try {
                    source = new MediaItem(packetString.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    source = new MediaItem(packetString.getBytes());
                }
                break;
            default:
                DebugLog.log("ERROR ! Unknown item source : " + sourceKind);
                return;
        }

        fileSize = source.getSize();
        fileName = source.getDisplayName();
        if (source.getKind() == 0) {
            /**
             * Creates P2P download, set the hash
             */
            fileHash = ((FileRecord) source).getHash();
            fileHashBytes = ByteUtil.hexToBytes(fileHash);
            sourceType = 1;
        } else {
            /**
             * Creates HTTP download: sets item id, based on the item type
             */
            if (source.getKind() == 1) {
                this.itemId = ((FileItem) source).getId();
                this.sourceType = 2;
            } else if (source.getKind() == 5) {
                this.itemId = ((MediaItem) source).getId();
                this.sourceType = 2;
            } else if (source.getKind() == 6) {
                this.itemId = ((TrackRecord) source).getId();
                this.sourceType = 2;
            }
        }

    }
}
