/*
 * Plays media in a canvas from one of three sources chosen by the constructor: a byte array with a
 * given MIME type, a local file URL whose MIME type comes from its extension, or a server file id
 * whose stream URL arrives asynchronously. start() launches a PlaybackThread, which calls doPlay
 * once and then waits for notifyPlay to replay. doPlay builds the player through createPlayer,
 * advances it through realize or prefetch, and starts it. The cancelled flag is shared by the UI
 * thread, the controller thread and the server callback, and is rechecked between blocking player
 * steps. Player events reach the UI thread through callSerially and swap the play and stop
 * commands.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that plays audio or video from memory, a file or a stream.
 */
public final class MediaPlayerCanvas extends Canvas implements CommandListener, PlayerListener {
    /**
     * Set by cancel(), the back command, a command from another screen and the first showError;
     * doPlay and createPlayer check it after each blocking step and close the player when it is
     * set.
     */
    private boolean cancelled = false;

    /**
     * In-memory source; when non-null, createPlayer prefers it over mediaUrl.
     */
    private byte[] mediaData;

    private String mediaUrl;

    /**
     * Written by the server callback after streamUrl, so once createPlayer's polling loop sees
     * true, streamUrl already holds the answer, which may be null.
     */
    private boolean streamReady = false;
    private String streamUrl;

    private PlaybackThread controller;
    private String mimeType;
    private MIDlet midlet;
    private Command stopCommand;
    private Command playCommand;
    private Displayable previousDisplayable;
    private Command backCommand;
    /**
     * Becomes true only at the very end of a successful createPlayer, so any failed or cancelled
     * attempt makes the next doPlay build a new player.
     */
    private boolean playerReady;
    private Player player;
    /**
     * Lines drawn by paint for audio; for the file constructor they are the file name split into
     * chunks of up to 50 characters.
     */
    private Vector textLines;

    /**
     * Set by start() so that the next showNotify sends exactly one notifyPlay and then clears it.
     */
    private boolean started;
    private boolean isVideo;

    private boolean streaming;

    /**
     * Zero until the first paint, which caches the canvas size here and reuses it on later paints.
     */
    private int height;
    private int width;

    /**
     * Compared against the standard VideoControl constants: 1 is USE_DIRECT_VIDEO, drawn into this
     * canvas, and 0 is USE_GUI_PRIMITIVE, which takes the full-screen branch.
     */
    private int displayMode = 1;
    private Canvas fullScreenCanvas;

    /**
     * MediaPlayerCanvas constructor for in-memory media play
     * 
     * @param midlet
     * @param previousDisplayable
     * @param mediaBytes
     * @param mediaName
     * @param mimeType
     */
    public MediaPlayerCanvas(MIDlet midlet, Displayable previousDisplayable, byte[] mediaBytes, String mediaName,
            String mimeType) {
        started = false;
        isVideo = false;
        cancelled = false;
        this.mimeType = null;
        height = 0;
        width = 0;
        streaming = false;

        this.midlet = midlet;
        this.previousDisplayable = previousDisplayable;

        // Every constructor creates the controller thread but does not start it; the caller must
        // call start() exactly once, since starting a Thread twice throws
        // IllegalThreadStateException.
        controller = new PlaybackThread(this);

        this.mimeType = mimeType;

        initCommands();
        textLines = new Vector();
        textLines.addElement(mediaName);
        // The array is used as given, so isVideo stays false and paint shows only mediaName even
        // for video data.
        mediaData = mediaBytes;
    }

    /**
     * MediaPlayerCanvas constructor for file streaming
     * 
     * @param midlet
     * @param previousDisplayable
     * @param fileId
     * @param mediaName
     */
    public MediaPlayerCanvas(MIDlet midlet, Displayable previousDisplayable, long fileId, String mediaName) {
        started = false;
        isVideo = false;
        cancelled = false;
        this.mimeType = null;
        height = 0;
        width = 0;
        streaming = false;

        this.midlet = midlet;
        this.previousDisplayable = previousDisplayable;

        controller = new PlaybackThread(this);

        initCommands();

        textLines = new Vector();
        textLines.addElement(mediaName);
        streaming = true;
        // The request is sent from the constructor, before the canvas is shown, so createPlayer
        // may have to wait for the reply.
        startStreaming(fileId);
    }

    /**
     * MediaPlayerCanvas constructor for file play
     * 
     * @param midlet
     * @param previousDisplayable
     * @param url
     */
    public MediaPlayerCanvas(MIDlet midlet, Displayable previousDisplayable, String url) {
        started = false;
        isVideo = false;
        cancelled = false;
        mimeType = null;
        height = 0;
        width = 0;
        streaming = false;
        this.midlet = midlet;
        this.previousDisplayable = previousDisplayable;
        mediaUrl = url;

        controller = new PlaybackThread(this);

        initCommands();

        // Yields -1 when the URL has no dot.
        int extensionPoint = url.lastIndexOf('.');
        //The extension dot can also be URL-encoded as %2e, so we need parse that too
        int extensionPointDecoded = url.indexOf("%2e", url.length() - 6) + 2;

        // Uses whichever marker lies later. When no "%2e" is found, indexOf returns -1, so the
        // decoded value is 1. For "a%2emp3" it is 1 + 2 = 3, pointing at the 'e', so the substring
        // below starts at 4 and gives "mp3".
        extensionPoint = extensionPoint < extensionPointDecoded ? extensionPointDecoded : extensionPoint;

        String ext = url.substring(extensionPoint + 1, url.length()).trim().toLowerCase();

        DebugLog.log("Extension is " + ext);

        if (ext.equals("mp4")) {
            mimeType = "video/mpeg";
        }
        else
            if (ext.equals("3gp")) {
                mimeType = "video/3gpp";
            }
            else
                if (ext.equals("mp3")) {
                    mimeType = "audio/mpeg";
                }
                else
                    if (ext.equals("midi")) {
                        mimeType = "audio/sp-midi";
                    }
                    else
                        if (ext.equals("mid")) {
                            mimeType = "audio/sp-midi";
                        }

        // Unknown extensions leave mimeType null and return early, so isVideo stays false and
        // textLines stays empty; paint then draws no lines.
        if (mimeType == null) {
            textLines = new Vector();
            DebugLog.log("This mime type is not supported !!!  -> " + mimeType);
            return;
        }

        // Only these two MIME types count as video; MP3 and MIDI stay audio and get the file-name
        // text.
        if (mimeType.equals("video/mpeg") || mimeType.equals("video/3gpp")) {
            isVideo = true;
        }

        if (!isVideo) {
            textLines = new Vector();

            // Takes the text after the last '/', or the whole URL when there is none.
            String filename = mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1, mediaUrl.length());
            DebugLog.log("Clean filename : " + filename);

            int startPos = 0;
            // For a 120-character name the loop adds 0–50, 50–100 and 100–120, then stops when
            // start and end both reach 120. An empty name adds one empty line.
            int endPos = filename.length() > 50 ? 50 : filename.length();

            do {
                textLines.addElement(filename.substring(startPos, endPos));
                startPos = endPos;

                endPos = endPos + 50 < filename.length() ? endPos + 50 : filename.length();
            }
            while (startPos != endPos);

        }
    }

    /**
     * Set display mode - 0 is full screen, 1 is normal; normal is used as default
     * 
     * @param _displayMode
     */
    public final void setDisplayMode(int _displayMode) {
        // Must be called before createPlayer runs to take effect, because the mode is only read
        // while the player is being set up.
        displayMode = _displayMode;
    }

    /**
     * Request the stream URL for the given file from the server
     * 
     */
    private void startStreaming(final long _fileId) {
        ByteCallback response = new ByteCallback() {
            public final void onData(byte[] data) {
                // Any reply that does not decode to a String, including a null decode, is treated
                // as having no stream URL.
                Object bufPacket = PacketParser.decode(data);

                if (bufPacket != null && bufPacket instanceof String) {
                    streamUrl = (String) bufPacket;
                }
                else {
                    streamUrl = null;
                }

                streamReady = true;
            }
        };

        // Passes the canvas size as it is when the constructor runs, before the canvas is shown.
        ServerRequests.requestStreamUrl(response, _fileId, getWidth(), getHeight());
    }

    private void initCommands() {
        playCommand = new Command(LocalizedStrings.getInstance().getString("rply"), Command.SCREEN, 1);
        stopCommand = new Command(LocalizedStrings.getInstance().getString("stp"), Command.SCREEN, 2);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);

        // Only back is added here; play and stop are added later by the stop command and by player
        // events.
        addCommand(backCommand);

        setCommandListener(this);
    }

    public final void cancel() {
        cancelled = true;
        DebugLog.log("Playing was cancelled ! " + cancelled);
    }

    /**
     * The controller's run calls doPlay once under a 40-second timer, then loops waiting for
     * notifyPlay until cancelLoop clears its running flag.
     */
    public final void start() {
        controller.start();
        started = true;
    }

    public final void showNotify() {
        // notifyPlay wakes the controller only if it is already waiting on its lock; while the
        // first doPlay is still running, the notify has no effect.
        if (started) {
            started = false;
            controller.notifyPlay();
        }
    }

    /**
     * Render player canvas
     */
    public final void paint(final Graphics canvas) {
        if (height == 0) {
            height = getHeight();
        }

        if (width == 0) {
            width = getWidth();
        }

        canvas.setColor(MainScreen.backgroundColor);
        canvas.fillRect(0, 0, width, height);

        Image headerBg = MobilBoom.getInstance().getMainScreen().getTopBackground();
        canvas.drawImage(headerBg, 0, 0, 0);

        Image footerBg = MobilBoom.getInstance().getMainScreen().getBottomBackground();
        // Places the footer image flush with the bottom edge by subtracting its height.
        canvas.drawImage(footerBg, 0, height - MobilBoom.getInstance().getMainScreen().getBottomBackground().getHeight(),
                0);

        canvas.setColor(0xffffff);

        // The "playing" caption starts at 30% of the width and 3% of the height; on a 240×320
        // screen that is x = 72, y = 9.
        int startX = (width * 30) / 100;
        int startY = (height * 3) / 100;

        Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        canvas.setFont(normalFont);

        Image headImage = MobilBoom.getInstance().getMainScreen().getTitleBackground();
        // Centres the title image at y = 3, then restores startX for the caption drawn over it.
        startX = (width - headImage.getWidth()) / 2;
        canvas.drawImage(headImage, startX, 3, 0);
        startX = (width * 30) / 100;

        canvas.drawString(LocalizedStrings.getInstance().getString("plyng"), startX, startY, Graphics.TOP
                | Graphics.LEFT);

        startX = 5;
        startY = 25;

        // Video output covers the canvas, so text lines are drawn only for audio, at x = 5
        // starting at y = 25 with 12 pixels per line.
        if (!isVideo) {
            canvas.setColor(0);
            canvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

            for (int i = 0; i < textLines.size(); i++) {
                canvas.drawString(textLines.elementAt(i).toString(), startX, startY, Graphics.TOP | Graphics.LEFT);
                startY += 12;
            }
        }
    }

    public final void commandAction(Command command, Displayable d) {

        DebugLog.log("Player commandAction invoked, Command " + command.toString() + "  Sender : "
                + d.getClass().toString());

        // This path is reached, for example, from the error canvas built by showError, which uses
        // this object as its listener and shares backCommand.
        if (d instanceof MediaPlayerCanvas == false) {//command came from another screen
            cancelled = true;
            DebugLog.log("Playing was cancelled !");
            MobilBoom.getInstance().show(previousDisplayable);
            return;
        }

        if (command == stopCommand) {
            // Back is removed and then added again so it ends up before play in the command list;
            // stopPlayer runs under the controller lock so it cannot overlap a doPlay started from
            // the controller loop.
            removeCommand(stopCommand);
            removeCommand(backCommand);
            controller.stopOwnerPlayer();
            addCommand(backCommand);
            addCommand(playCommand);
        }
        else if (command == playCommand) {
            // Wakes the controller's wait, making it call doPlay on its own thread.
            controller.notifyPlay();
        }
        else if (command == backCommand) {
            // The flag is set before leaving the screen so any doPlay still in progress closes its
            // player at its next check.
            cancelled = true;
            removeCommand(backCommand);
            removeCommand(playCommand);
            removeCommand(stopCommand);
            
            MobilBoom.getInstance().show(previousDisplayable);
            
            // Close the player in another thread.
            Thread closeThread = new Thread(new Runnable() {
                        // Closing happens off the UI thread that delivers commandAction; release
                        // also ends the controller loop through cancelLoop.
                        public void run() {
                            release();
                        }
                    });
            closeThread.setPriority(Thread.MAX_PRIORITY);
            closeThread.start();
        }
    }

    /**
     * Extract InputStream from local file
     * 
     * @param url
     */
    private static InputStream openStream(final String url) throws IOException {
        FileConnection fc = null;

        // The connection is opened from the URL as given and only its data stream is returned.
        fc = (FileConnection) Connector.open(url);
        return fc.openDataInputStream();
    }

    /**
     * Stop player execution
     */
    final void stopPlayer() {
        // Errors from stop are printed and otherwise ignored, so the command menu is still
        // switched to play by the caller.
        if (player != null) {
            try {
                DebugLog.log("Stoppping the player");
                player.stop();
            }
            catch (final MediaException me) {
                me.printStackTrace();
            }
        }
    }

    final void doPlay() {
        DebugLog.log("Starting 'DoPlay' method");

        try {
            if (!playerReady || player == null) {
                // A failing createPlayer goes through showError, which sets cancelled, so the
                // check below returns right away instead of using the player.
                createPlayer();
            }
            if (cancelled) {
                return;
            }

            int playerState = player.getState();
            // Each call advances the player by at most one stage; PREFETCHED and STARTED fall
            // through unchanged, and player.start performs any remaining realize or prefetch
            // itself, as MMAPI defines.
            switch (playerState) {
                case Player.CLOSED:
                    player.prefetch();
                    break;
                case Player.UNREALIZED:
                    player.realize();
                    break;
                case Player.REALIZED:
                    player.prefetch();
                    break;
            }

            // realize and prefetch can block for a long time, so a cancel that arrives during them
            // is honoured here before playback begins.
            if (cancelled) {
                closePlayer();
                return;
            }

            player.start();
        }
        catch (final MediaException me) {
            // Each failure closes the player first, then shows a localized message chosen by the
            // exception type.
            release();
            DebugLog.log("MediaException: " + me.toString());
            showError(LocalizedStrings.getInstance().getString("plmpr"));
        }
        catch (final SecurityException se) {
            release();
            DebugLog.log("SecurityException: " + se.getMessage());
            showError(LocalizedStrings.getInstance().getString("permp"));
        }
        catch (final Exception e) {
            release();
            DebugLog.log("Exception: " + e.toString());
            showError(LocalizedStrings.getInstance().getString("plprb"));
        }
    }

    /**
     * Create and realize the player
     */
    private void createPlayer() {
        try {
            // Cleared first so an early return or exception below leaves the player marked as not
            // ready.
            playerReady = false;

            if (mediaUrl == null && mediaData == null && streaming == false) {
                return;
            }

            if (!streaming) {
                DebugLog.log("Creating player to play media");

                InputStream mediaStream;

                if (mediaData != null) {
                    mediaStream = new DataInputStream(new ByteArrayInputStream(mediaData));
                }
                else {
                    mediaStream = openStream(mediaUrl);
                }
                player = Manager.createPlayer(mediaStream, mimeType);
            }
            else {
                DebugLog.log("Creating player for streaming");

                // Polls every 100 ms until the server callback sets streamReady; interruptions are
                // ignored.
                while (!streamReady) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {
                    }
                }

                if (streamUrl == null) { //no stream URL received
                    return;
                }
                player = Manager.createPlayer(streamUrl);
            }

            DebugLog.log("Player was created");

            // The listener is attached before realize so state events such as STARTED and
            // END_OF_MEDIA reach handlePlayerEvent.
            player.addPlayerListener(this);

            player.realize();
            DebugLog.log("Player was realized. Cancelled :" + cancelled);

            if (cancelled) {
                closePlayer();
                return;
            }

            VideoControl vc = (VideoControl) player.getControl("VideoControl");

            // Audio players usually offer no VideoControl; the canvas is then simply shown with
            // its text lines.
            if (vc == null) {
                DebugLog.log("VideoControl not supported");
                MobilBoom.getInstance().show(this);
            }
            else {
                // Direct video draws into this canvas, so the text and images from paint appear
                // only where the video does not cover them.
                if (displayMode == VideoControl.USE_DIRECT_VIDEO) {
                    DebugLog.log("Starting normal screen mode");
                    vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    MobilBoom.getInstance().show(this);
                }
                else
                    if (displayMode == VideoControl.USE_GUI_PRIMITIVE) {
                        DebugLog.log("Starting full screen mode");
                        try {
                            fullScreenCanvas = new Canvas() {
                                // Toggled by the pause key handled below, so the same key
                                // alternately stops and replays through the controller.
                                private boolean paused;

                                {
                                    paused = false;
                                    setFullScreenMode(true);
                                }

                                // Draws nothing; the video rendered through VideoControl fills the
                                // screen.
                                public final void paint(final Graphics g) {
                                }

                                // key -6 toggles pause, -36 and -37 keep default handling, any other key closes
                                public final void keyPressed(int key) {
                                    if (key == -36 || key == -37) {
                                        super.keyPressed(key);
                                    }
                                    else
                                        if (key == -6) {
                                            if (paused) {
                                                controller.notifyPlay();
                                                paused = false;
                                            }
                                            else {
                                                controller.stopOwnerPlayer();
                                                paused = true;
                                            }
                                        }
                                        else {
                                            release();
                                            MobilBoom.getInstance().show(previousDisplayable);
                                        }
                                }
                            };

                            // Display size comes from the full-screen canvas, whose size reflects
                            // setFullScreenMode from its initializer.
                            vc.initDisplayMode(81, fullScreenCanvas);
                            vc.setDisplayLocation(0, 0);
                            vc.setDisplaySize(fullScreenCanvas.getWidth(), fullScreenCanvas.getHeight());

                            DebugLog.log("Current screen size " + fullScreenCanvas.getWidth() + " x "
                                    + fullScreenCanvas.getHeight());

                            MobilBoom.getInstance().show(fullScreenCanvas);
                        }
                        catch (Exception e) {
                            DebugLog.log("Failed to set fullscreen landscape mode");
                            // If setting up full screen throws, the video falls back to direct
                            // mode inside this canvas.
                            vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                            MobilBoom.getInstance().show(this);
                        }
                    }
                // Also reached when displayMode matches neither branch above.
                vc.setVisible(true);
            }

            // The last cancel check: a cancel during display setup closes the player instead of
            // marking it ready.
            if (cancelled) {
                closePlayer();
                return;
            }

            playerReady = true;
        }
        catch (final IOException ioe) {
            DebugLog.log("IOException: " + ioe.toString());
            // Each branch goes through showError, which marks the canvas cancelled, so doPlay
            // returns without touching the player.
            showError("Can't read file");
        }
        catch (final MediaException me) {
            DebugLog.log("MediaException: " + me.toString());
            showError(LocalizedStrings.getInstance().getString("plmpr"));
        }
        catch (final SecurityException se) {
            DebugLog.log("SecurityException: " + se.toString());
            showError("Have no permissions to read file");
        }
        catch (final Exception e) {
            DebugLog.log("Exception: " + e.toString());
            showError("Unknown error occured during file playing");
        }
    }

    /**
     * Shutdown the player, and any other threads that may have been created.
     */
    final void release() {
        closePlayer();
    }

    /**
     * Close player
     */
    private void closePlayer() {
        if (player != null) {
            // cancelLoop clears the controller's running flag and wakes it, so its loop exits
            // instead of waiting for another play.
            controller.cancelLoop();
            player.close();
            player = null;
        }
    }

    /**
     * Player events listener
     */
    public final void playerUpdate(final Player playerP, final String event, final Object eventData) {
        // playerUpdate runs on the player's own event thread; callSerially moves command changes
        // onto the UI thread.
        Display display = Display.getDisplay(midlet);

        display.callSerially(new Runnable() {
            public final void run() {
                handlePlayerEvent(event);
            }
        });
    }

    /**
     * Player Event handler
     * 
     * @param event
     */
    final void handlePlayerEvent(String event) {
        // END_OF_MEDIA and CLOSED both offer replay, STARTED offers stop, and ERROR or any other
        // event leaves the commands unchanged. The first three use reference comparison against
        // the PlayerListener constants.
        if (event == PlayerListener.END_OF_MEDIA) {
            addCommand(playCommand);
            removeCommand(stopCommand);
        }
        else
            if (event == PlayerListener.CLOSED) {
                addCommand(playCommand);
                removeCommand(stopCommand);
            }
            else
                if (event == PlayerListener.STARTED) {
                    removeCommand(playCommand);
                    addCommand(stopCommand);
                }
                else
                    if (event.equals(PlayerListener.ERROR)) {
                    }
    }

    /**
     * Simple Error show method
     * 
     * @param error
     */
    private void showError(String error) {
        // A second error after a cancel skips the error screen and goes straight back to the
        // previous display.
        if (cancelled) {
            MobilBoom.getInstance().show(previousDisplayable);
            return;
        }
        else {
            cancelled = true;
        }

        TitledCanvas newCanvas = new TitledCanvas(LocalizedStrings.getInstance().getString("err"),
                MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground());

        newCanvas.addElementIfPresent(null, error, 5, 25, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM), true);
        // The shared back command on this screen reaches commandAction with a sender other than
        // this canvas, which returns to previousDisplayable.
        newCanvas.addCommand(backCommand);
        newCanvas.setCommandListener(this);

        MobilBoom.getInstance().show(newCanvas);
    }

    /**
     * Static accessor that lets other classes in the package read the canvas's previous display.
     */
    static Displayable getPreviousDisplayable(MediaPlayerCanvas canvas) {
        return canvas.previousDisplayable;
    }
}
