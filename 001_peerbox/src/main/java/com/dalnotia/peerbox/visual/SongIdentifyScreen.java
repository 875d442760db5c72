/*
 * Canvas screen that records a fixed-length AMR clip from the microphone on a background thread
 * and sends it to a FingerprintSession for recognition. It then asks the server whether the first
 * recognized song is in the catalog. A catalog match opens a buy flow through billing and the
 * download queue; no match offers adding to a wish list or sharing. The session calls back onDone,
 * onRequestResult or onSongsFound, and each checks ignoreResults so callbacks arriving after an
 * abort are dropped. Commands are added and removed at each stage to match the state, and each
 * identify report carries the elapsed seconds since startTime.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.FingerprintSession;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MediaPlaybackController;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.SearchResult;
import com.dalnotia.peerbox.view.BaseScreen;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.view.TitledCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class SongIdentifyScreen extends TitledCanvas implements CommandListener 
{
    
/**
 * Recording length in seconds. The loop sleeps one second per step, and the gauge maximum is
 * SAMPLE_TIME * 1000, so each step adds 1000 and 20 steps reach 20000.
 */
private static final int SAMPLE_TIME = 20;

private Image microphoneImage;
private Font labelFont;

private Command recordCommand;
private Command backCommand;
private Command loadFileCommand;
private Command identifyCommand;
private Command addToCatalogCommand;
private Command shareCommand;
private Command buyCommand;
private Command returnCommand;
private Command backToResultsCommand;

private Command playCommand;
private Command stopCommand;
private Command showOptionsCommand;
/**
 * Catalog index of the matched song, set by onCatalogMatch and passed to billing in purchaseSong.
 */
private long catalogId = 0;

/**
 * AMR bytes of the last recording that ran its full length. A cancelled recording leaves the
 * previous value in place.
 */
private byte [] recordedData;

/**
 * Song recognized from the fingerprint. While it is null, adding to the wish list and sharing
 * return without doing anything.
 */
private Song matchedSong = null;

private FingerprintSession matchRequest;
/**
 * Catalog entry decoded from the server's lookup reply, used by the buy options menu and by
 * purchaseSong.
 */
private Song currentSong;

private BaseScreen resultsScreen = null;

/**
 * Set by stopRecording and checked once per second by the recording loop, so a cancel takes effect
 * within about one second.
 */
private boolean recordCancelled = false;
/**
 * Set by the abort action and cleared when identifySong starts. While it is true, each session and
 * lookup callback returns at once.
 */
private boolean ignoreResults = false;
/**
 * Milliseconds at which identification started. Reports use the whole seconds elapsed since then.
 */
private long startTime;
    
public SongIdentifyScreen() {
        super(LocalizedStrings.getInstance().getString("mfrmi"), 
                MobilBoom.getInstance().getMainScreen().getTopBackground(),
                MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground());
        initCommands();
    }

/**
 * Capture player during a recording. It is closed and set to null when the recording completes.
 */
private Player recorder;
    

private void initCommands() {
    recordCommand = new Command(LocalizedStrings.getInstance().getString("rccmd"), Command.OK, 1);
    backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
    loadFileCommand = new Command("Test", Command.ITEM, 3);
    identifyCommand = new Command(LocalizedStrings.getInstance().getString("idcm"), Command.ITEM, 4);
    addToCatalogCommand = new Command(LocalizedStrings.getInstance().getString("awhc"), Command.ITEM, 5);
    shareCommand = new Command(LocalizedStrings.getInstance().getString("gesm"), Command.ITEM, 5);
    stopCommand = new Command(LocalizedStrings.getInstance().getString("cncl"), Command.CANCEL, 1);
    buyCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.ITEM, 1);
    backToResultsCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
    returnCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
    
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    addCommand(recordCommand);
    addCommand(backCommand);
    addCommand(MobilBoom.getInstance().getHelpCommand());
    // The primary key starts recording on first display.
    setDefaultCommand(recordCommand);
    setCommandListener(this);
    
    try {
        microphoneImage = Image.createImage("/microphone.png");
    }
    catch (final IOException ex) {
        DebugLog.log("Can't load micropone image : " + ex.toString());
    }
    
    // The last argument is derived from the microphone image width plus 15, so this label's layout
    // depends on the image loaded above.
    addElement(null, LocalizedStrings.getInstance().getString("idtit"), 10, 10, labelFont, true, microphoneImage.getWidth() + 15);
    
}

public void commandAction(Command cmd, Displayable dsp) 
{
    if (cmd == backCommand) {
        MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
    }
    else if (cmd == recordCommand) {
        startRecordingAsync();
    }
    else if (cmd == loadFileCommand) {
        loadTestFile();
    }
    else if (cmd == identifyCommand) {
        identifySong();
    }
    else if (cmd == addToCatalogCommand) {
        addSongToCatalog();
    }
    else if (cmd == shareCommand) {
        shareSong();
    }
    else if (cmd == returnCommand) {
        // Back from the buy options menu returns to this screen.
        MobilBoom.getInstance().show(SongIdentifyScreen.this);
    }
    else if (cmd == backToResultsCommand) {
        MobilBoom.getInstance().show(resultsScreen);
    }
    else if (cmd == playCommand) {
        playRecording();
    }
    else if (cmd == stopCommand) {
        stopRecording();
    }
    else if (cmd == buyCommand) {
        buySong();
    }  
    // Checked with separate ifs after the chain, so these two commands are tested even when an
    // earlier branch already ran.
    if (cmd == showOptionsCommand) {
        showBuyOptions();
    }
    if (cmd == MobilBoom.getInstance().getHelpCommand()) {
        MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("idnhp"), this);
    } 
    
  }

/**
 * recordSound sleeps for the whole sample time, so it runs on its own thread rather than blocking
 * the callback that delivered the command.
 */
private void startRecordingAsync() {
    new Thread(
            new Runnable() {
                public void run() {
                    recordSound();
                }
            })
            .start();
}
    
/**
 * Shows the menu of a FileItem built from currentSong, offering buy and back. currentSong must
 * already be set by requestMatch.
 */
private void showBuyOptions() {
    
    FileItem fi = new FileItem(currentSong);
    fi.showMenu(new Command[] {buyCommand, returnCommand }, this);
}

private void recordSound() {
    DebugLog.log("Going to record a sound");
    recordCancelled = false;
    clearElements();
    try {
        RecordingForm form = new RecordingForm();
        MobilBoom.getInstance().show(form);
        // Only the stop command is left on this canvas while recording, so no second recording or
        // identification can start from it.
        removeCommand(recordCommand);
        removeCommand(backCommand);
        removeCommand(playCommand);
        removeCommand(buyCommand);
        removeCommand(addToCatalogCommand);
        removeCommand(shareCommand);
        removeCommand(showOptionsCommand);
        addCommand(stopCommand);
        setDefaultCommand(null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();     
        // Captures AMR audio, which is the same format playRecording hands to playback as
        // audio/amr.
        recorder = Manager.createPlayer("capture://audio?encoding=amr");
        recorder.realize();
        RecordControl rc = (RecordControl)recorder.getControl("RecordControl");
        // The captured audio goes to an in-memory stream; it is read only after commit below.
        rc.setRecordStream(baos);     
        rc.startRecord();
        DebugLog.log("Start recording");
        recorder.start();
        // Each pass sleeps 1 s, checks for cancel, then advances the gauge. For example, after i =
        // 4 the gauge shows 5000 of 20000.
        for (int i = 0; i < SAMPLE_TIME; i++) {
            Thread.currentThread();
            Thread.sleep(1000);
            DebugLog.log("Updating gauge");
            if (recordCancelled == true) {
                // Returns without commit or close, because stopRecording has already restored the
                // screen.
                return;
            }
            form.setProgress(1000 * (i + 1));
        }
        DebugLog.log("Stop recording");
        // commit finishes writing the data into baos, so toByteArray afterwards sees the whole
        // clip.
        rc.commit();
        recorder.close();
        recorder = null;
        recordedData = baos.toByteArray();
        DebugLog.log("Converted to bytes");
        // Identify is offered only here, after recordedData has been filled.
        addCommand(identifyCommand);
        setDefaultCommand(identifyCommand);
        clearElements();
        DebugLog.log("Screen cleared");
        addElement(null, LocalizedStrings.getInstance().getString("sngr"), 10, 10, labelFont, true, microphoneImage.getWidth() + 15);
        playCommand = new Command(LocalizedStrings.getInstance().getString("plcmd"), Command.ITEM, 5);
        addCommand(playCommand);
        addCommand(recordCommand);
        addCommand(backCommand);
        removeCommand(stopCommand);            
        // shown after its commands are set: MicroEmulator's command list is not safe to change while it shows a screen
        MobilBoom.getInstance().show(SongIdentifyScreen.this);
    }
    catch (final Exception ex) {
        DebugLog.log("Record sound error : " + ex.toString());
        addCommand(recordCommand);
        setDefaultCommand(recordCommand);
        addCommand(backCommand);
        removeCommand(stopCommand);
        addElement(null, LocalizedStrings.getInstance().getString("idtit"), 10, 10, labelFont, true, microphoneImage.getWidth() + 15);
        MobilBoom.getInstance().show(this);
    }
}      

/**
 * Starts an identification of recordedData. It shows a progress form with abort, drops the
 * previous match and results, records the start time and starts the session that will call back
 * into this screen.
 */
private void identifySong() 
{
    ignoreResults = false;
    Action onAbort = new Action() {
        public void run() {
            // Set before cancelling, so any callback still in flight is ignored.
            ignoreResults = true;
            cancelIdentify();
        }
    };
    
    ProgressForm form = new ProgressForm(onAbort, LocalizedStrings.getInstance().getString("idcm"));
    MobilBoom.getInstance().show(form);
    matchedSong = null;
    if (resultsScreen != null) {
       resultsScreen = null;
       // Drops the previous results screen and requests garbage collection before the new session
       // allocates.
       System.gc();
    }
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    startTime = c.getTime().getTime();
    matchRequest = new FingerprintSession(recordedData, this);
    matchRequest.start();
    
}

private void cancelIdentify() {
    // Aborting before any session exists does nothing.
    if (matchRequest == null) {
        return;
    }
    matchRequest.cancel();
    MobilBoom.getInstance().show(SongIdentifyScreen.this);
}

/**
 * Asks for confirmation before a purchase. If SettingsManager.enabled is false, a different
 * confirm is shown and nothing is bought.
 */
private void buySong() 
{
    if (SettingsManager.enabled == false) {
        EntryListForm.showConfirm();
        return;
    }
    
    // Captured before the confirm form is shown, so both confirm answers and billing return to the
    // screen from which buy was chosen.
    final Displayable returnScreen = MobilBoom.getDisplay().getCurrent();
    Song s = currentSong;
    
    String infoString = new StringBuffer()
    .append(LocalizedStrings.getInstance().getString("cnfpr1")).append(LocalizedStrings.getInstance().getString("cnfpr2"))
    .toString();
    
    ConfirmForm cf = new ConfirmForm(
            infoString, 
            new BooleanCallback() {
                public void onToggled(boolean value) {
                    if (value == true) {
                        purchaseSong(returnScreen);
                    }
                    else {
                        MobilBoom.getInstance().show(returnScreen);
                    }
                }
            },
            returnScreen);     
    String title = new StringBuffer().append(s.getName()).append(" - ").append(s.getArtistName()).toString();
    cf.showDetails(title, new StringBuffer().append(LocalizedStrings.getInstance().getString("prc")).append(": ").append(s.getPriceStr()).toString());
    MobilBoom.getInstance().show(cf);
}

/**
 * A purchase goes ahead only if the download queue has capacity. A successful purchase queues the
 * download and shows its alert. Billing error code 7 still queues the download, but shows only the
 * already-purchased message.
 */
private void purchaseSong(final Displayable returnScreen) {
    if (PurchaseManager.getInstance().hasCapacity() == false) {
        Alert a = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
        MobilBoom.getInstance().show(a);
        return;
    }

    try {
        if (BillingManager.purchase(catalogId, BaseItem.mapTypeCode(100), currentSong.getPriceStr(), returnScreen) == true) {
            addToCatalog(currentSong, true);
        }

    }
    catch (final BillingException ex) {
        String error = null;
        if (ex.getCode() == 7) {
            // Passes false so the queue alert is not shown on top of the error form below.
            addToCatalog(currentSong, false);
            error = LocalizedStrings.getInstance().getString("alrdp");
        }
        else {
            error = "Unknown error in billing";
        }
        // Either answer on this form returns to the captured screen.
        ConfirmForm cf = new ConfirmForm(error, new BooleanCallback() {
            public void onToggled(boolean value) {
                MobilBoom.getInstance().show(returnScreen);
            }
            
        }, this, false);
        MobilBoom.getInstance().show(cf);
    }
}

    
/**
 * Session ended with no song results; the report uses code 2.
 */
public void onDone() {
    finishIdentify(true);
}

/**
 * Shows the failure label and clears any match state. done is true only when called from onDone,
 * which still needs its report; onRequestResult reports before calling this with false.
 */
private void finishIdentify(boolean done) {
    if (ignoreResults == true) {
        return;
    }
    clearElements();
    removeCommand(shareCommand);
    removeCommand(addToCatalogCommand);
    matchedSong = null;
    resultsScreen = null;
    if (done == true) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        // Whole seconds elapsed. For example, a start at 1000 ms and now at 13500 ms gives 12.
        long seconds = (c.getTime().getTime() - startTime) / 1000;
        ServerRequests.reportLogIdentify(2, 
                SettingsManager.getInstance().getProtocolClient().currentProxy().getHost() + 
                ":" + SettingsManager.getInstance().getProtocolClient().currentProxy().getPort(), SettingsManager.getInstance().getProtocolClient().currentProxy().getName(), 
                "", "", "", "" + seconds);
    }
    addElement(null, LocalizedStrings.getInstance().getString("idfl"), 10, 10, labelFont, true, microphoneImage.getWidth() + 15);
    MobilBoom.getInstance().show(this);
}

/**
 * Server returned a result code. The session is cancelled and that code is reported, then the
 * failure screen is shown without a second report.
 */
public void onRequestResult(int resultCode) {
    if (ignoreResults == true) {
        return;
    }
    clearElements();
    removeCommand(shareCommand);
    removeCommand(addToCatalogCommand);
    matchedSong = null;
    resultsScreen = null;
    matchRequest.cancel();
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    long seconds = (c.getTime().getTime() - startTime) / 1000;
    ServerRequests.reportLogIdentify(resultCode, 
            SettingsManager.getInstance().getProtocolClient().currentProxy().getHost() + 
            ":" + SettingsManager.getInstance().getProtocolClient().currentProxy().getPort(), SettingsManager.getInstance().getProtocolClient().currentProxy().getName(), 
            "", "", "", "" + seconds);
    finishIdentify(false);
}

/**
 * An empty vector returns without changing the display. Otherwise only the first song is used: it
 * is reported with code 1 and then looked up in the catalog.
 */
public void onSongsFound(Vector songs) {
   if (ignoreResults == true) {
       return;
   }
    if (songs.size() == 0) {
        return;
    }
    Song s = (Song)songs.firstElement();
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    long seconds = (c.getTime().getTime() - startTime) / 1000;
    ServerRequests.reportLogIdentify(1, 
            SettingsManager.getInstance().getProtocolClient().currentProxy().getHost() + 
            ":" + SettingsManager.getInstance().getProtocolClient().currentProxy().getPort(), SettingsManager.getInstance().getProtocolClient().currentProxy().getName(), 
                        s.getArtistName(), s.getName(), "" + (int) s.getIndex(), "" + seconds);
    matchedSong = s;
    requestMatch(matchedSong);  
}

/**
 * Reads a fixed file into memory in 256-byte chunks and starts a session on it the same way
 * identifySong does. It does not clear the previous match first.
 */
private void loadTestFile() {
        try {
            final FileConnection conn = (FileConnection)Connector.open("file:///e:/Boom/1.amr", Connector.READ);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();     
            final InputStream is = conn.openDataInputStream();
            
            int read;
            byte buff [] = new byte[256];
            // read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buff)) >= 0) { 
                baos.write(buff, 0, read);
            }
            is.close();
            conn.close();
            DebugLog.log("File loaded and its size is " + baos.size());

            Action onAbort = new Action() {
                public void run() {
                    ignoreResults = false;
                     cancelIdentify();
                }
            };
            ProgressForm form = new ProgressForm(onAbort, LocalizedStrings.getInstance().getString("idcm"));
            MobilBoom.getInstance().show(form);
            matchRequest = new FingerprintSession(baos.toByteArray(), this);
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            startTime = c.getTime().getTime();
            matchRequest.start();
        }
        catch (final IOException ex) {
            DebugLog.log(ex.toString());
        }
}

/**
 * Asks the server for the catalog entry matching the song's metadata. A null reply, a null decode
 * or an empty decode all lead to onNoMatch. Otherwise the first decoded song becomes currentSong,
 * and its index becomes the catalog id.
 */
private void requestMatch(final Song selectedSong) {
   ByteCallback songCallback = new ByteCallback() {
        public void onData(byte[] data) {
            if (ignoreResults == true) {
                return;
            }
            if (data == null) {
                onNoMatch(selectedSong);
                return;
            }
            Song songs[];
            songs = (Song [])PacketParser.decode(data);
            if (songs == null) {
                onNoMatch(selectedSong);
            }
            else if (songs.length == 0) {
                onNoMatch(selectedSong);
            }
            else {
                currentSong = songs[0];
                onCatalogMatch(currentSong.getIndex());
            }
        }
    };

    ServerRequests.requestSongByMetaInfo(songCallback, selectedSong);
}

/**
 * Keeps the catalog id for billing, adds a command to reopen the buy options, and opens the
 * options menu at once.
 */
public void onCatalogMatch(long catalogId) {
    DebugLog.log("We have that song in catalog ! ( " + catalogId + " )");
    this.catalogId = catalogId;
    showOptionsCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.OK, 1);
    addCommand(showOptionsCommand);
    showBuyOptions();
}

/**
 * Shows the recognized artist and title at y = 25 and 65, and offers the wish-list and share
 * commands, both of which act on matchedSong.
 */
public void onNoMatch(Song selectedSong) {
    DebugLog.log("There is no such song in our catalog");
    clearElements();
    addElement(null, LocalizedStrings.getInstance().getString("detart") + " " + selectedSong.getArtistName(), 10, 25, labelFont, true, microphoneImage.getWidth() + 15);
    addElement(null, selectedSong.getName(), 10, 65, labelFont, true, microphoneImage.getWidth() + 15); 
    
    addCommand(addToCatalogCommand);
    addCommand(shareCommand);
    MobilBoom.getInstance().show(this);
}

private void addSongToCatalog() {
    if (matchedSong == null) {
        return;
    }
    ServerRequests.addToWishList(matchedSong);
    Alert a = new Alert(LocalizedStrings.getInstance().getString("cfrmt"), LocalizedStrings.getInstance().getString("atws"), null, AlertType.INFO);
    MobilBoom.getInstance().show(a);
}

private void shareSong() {
    if (matchedSong == null) {
        return;
    }
    FileRecord f = new FileRecord();
    f.setHash("");
    SearchResult res = new SearchResult(f, matchedSong);
    
    // The share screen gets this screen as a second argument, alongside the search result built
    // from matchedSong.
    SimilarSongsScreen screen = new SimilarSongsScreen(res, this);
    screen.show();
 
}
    
/**
 * Plays back recordedData as audio/amr. Failures are only logged.
 */
private void playRecording() {
    try {      
        MediaPlaybackController controller = new MediaPlaybackController(this, recordedData, "Playback", "audio/amr");
        controller.start();
    }
    catch (final Exception ex) {
        DebugLog.log("Play error : " + ex.toString());
    }
}


/**
 * Called from the stop command and from RecordingForm's cancel. It sets the flag the recording
 * loop polls and restores the initial prompt before stopping the player.
 */
private void stopRecording() {
    recordCancelled = true;
    clearElements();
    addCommand(recordCommand);
    addCommand(backCommand);
    setDefaultCommand(recordCommand);
    removeCommand(stopCommand);
    addElement(null, LocalizedStrings.getInstance().getString("idtit"), 10, 10, labelFont, true, microphoneImage.getWidth() + 15);
    MobilBoom.getInstance().show(this);
    if (recorder != null) {
        try {
            recorder.stop();
        }
        catch (final MediaException ex) {
            DebugLog.log("Error stoppping record : " + ex.toString());
        }
    }
}

/**
 * Draws the microphone flush with the right edge, centred vertically and shifted down 20 px. For
 * example, a height of 300 and an image 100 tall gives top = 120. Anchor 0 means top-left.
 */
public void paint(final Graphics g) {
    super.paint(g);
    int left = getWidth() - microphoneImage.getWidth();
    int top = (getHeight() - microphoneImage.getHeight()) / 2 + 20;
    g.drawImage(microphoneImage, left, top, 0);
}

/**
 * Queues a download of the song unless it is already present, in which case a fixed alert is
 * always shown. Queue results 0 to 3 each choose a message, which is shown only when backOnCancel
 * is true.
 */
private static void addToCatalog(Song currentSong, boolean backOnCancel) {
    Alert a = null;
    FileItem fi = new FileItem(currentSong);
    if (PurchaseManager.getInstance().contains(fi)) {
        a = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
        MobilBoom.getInstance().show(a);
        return;
    }

    DownloadTask t = new DownloadTask(fi);
    int res = PurchaseManager.getInstance().enqueue(t, true);
    switch (res) {
        case 0 :
            a = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
        break;
        case 1 :
            a = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"), null, AlertType.INFO);
        break;
        case 2 :
            a = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
        break;
        case 3 :
            a = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"), null, AlertType.INFO);
        break;      
    }
    if (backOnCancel == true) {
        MobilBoom.getInstance().show(a);
    }

}
 
/**
 * Form shown while recording, with a non-interactive gauge from 0 to SAMPLE_TIME * 1000. Its
 * cancel delegates to the enclosing screen's stopRecording.
 */
private final class RecordingForm extends Form implements CommandListener {
    
    private Gauge gauge;
    private Command cancelCommand;
    private final SongIdentifyScreen owner;
    
    public RecordingForm() {
        super(LocalizedStrings.getInstance().getString("idcm"));
        this.owner = SongIdentifyScreen.this;
        
        gauge = new Gauge(LocalizedStrings.getInstance().getString("idtm"), false, SAMPLE_TIME * 1000, 0);
        cancelCommand = new Command(LocalizedStrings.getInstance().getString("cncl"), Command.CANCEL, 1);
        addCommand(cancelCommand);
        append(gauge);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            owner.stopRecording();
        }
    }
    
    public void setProgress(int value) {
        gauge.setValue(value);
    }
    
}   

    
}
