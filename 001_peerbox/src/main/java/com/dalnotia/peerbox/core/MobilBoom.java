package com.dalnotia.peerbox.core;

import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.StringPair;
import com.dalnotia.peerbox.net.ServerConnector;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.EncodedNames;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.AboutScreen;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ErrorForm;
import com.dalnotia.peerbox.visual.HelpScreen;
import com.dalnotia.peerbox.visual.LanguageForm;
import com.dalnotia.peerbox.visual.MainScreen;
import com.dalnotia.peerbox.visual.MessageInbox;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.ProgressForm2;
import com.dalnotia.peerbox.visual.SmsSenderForm;
import com.dalnotia.peerbox.visual.Channels.SearchForm;
import com.dalnotia.peerbox.visual.RingTones.RingtoneMenu;
import com.dalnotia.peerbox.visual.UserProfile.MyProfileForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. One instance, reached through getInstance(); it owns the main screen, the help
 * screen and the other shared screens, and runs the online start-up.
 */
public class MobilBoom extends MIDlet {

    private static MobilBoom instance;

    private static SmsSenderForm smsSenderForm;

    /**
     * Set from the AppEntry reply.
     */
    public int appVersion;

    public boolean unavailableShown;

    private MainScreen mainScreen;
    private HelpScreen helpScreen;
    private Command helpCommand;
    private Navigator transfer;
    private MessageInbox connection;
    private ProgressForm2 progressForm;

    /**
     * The app starts offline; goOnline connects.
     */
    private boolean offlineMode = true;
    private int pendingAction;
    private boolean waitingForRingtones;
    private boolean started;
    private boolean connecting;
    private Displayable expiryQuestion;

    /**
     * Name of the AppEntry config file with the proxy servers, one "ip port f3 f4 name id" per
     * line.
     */
    private static final String PEERS_FILE = "peers";

    /**
     * Name of the AppEntry config file with the eDonkey servers, one
     * "name;host;port;number;proxy port;proxy host" record per line.
     */
    private static final String SERVERS_FILE = "servers";

    public MobilBoom() {
        instance = this;
    }

    public static MobilBoom getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    protected void startApp() {
        // Called again after pauseApp; everything is built once.
        if (started) {
            return;
        }
        started = true;

        DebugLog.init(this);
        SettingsManager.getInstance();
        loadStrings();

        // the main screen's search form already adds the help command
        helpCommand = new Command(LocalizedStrings.getInstance().getString("itmhlp"), Command.HELP, 6);
        mainScreen = new MainScreen();
        helpScreen = new HelpScreen();
        show(mainScreen);
        showStartChoice();

        // The inbox loads the stored messages; until it exists getConnection() returns null.
        new Thread(new Runnable() {
            public void run() {
                connection = new MessageInbox();
            }
        }).start();
    }

    /**
     * The app starts offline: going online is the user's choice, here or from the main menu.
     */
    private void showStartChoice() {
        final Alert choice = new Alert(null, LocalizedStrings.getInstance().getString("ofmsg"), null, AlertType.INFO);
        choice.setTimeout(Alert.FOREVER);
        final Command online = new Command(LocalizedStrings.getInstance().getString("cnct"), Command.OK, 1);
        choice.addCommand(online);
        choice.addCommand(new Command(LocalizedStrings.getInstance().getString("ofmod"), Command.CANCEL, 1));
        choice.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                show(mainScreen);
                if (c == online) {
                    goOnline();
                }
            }
        });
        show(choice);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SettingsManager.closeRecordStore();
        DebugLog.close();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Missing images are not fatal; ImageCache returns null for them.
     */
    public void handleError() {
        DebugLog.log("Image load failed");
    }

    public void goBack() {
        show(mainScreen);
    }

    public void show(Displayable d) {
        // Once the version has expired only its question stays on screen.
        if (expiryQuestion != null && d != expiryQuestion) {
            return;
        }
        getDisplay().setCurrent(d);
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    public Command getHelpCommand() {
        return helpCommand;
    }

    public void showHelp(String text, Displayable returnScreen) {
        helpScreen.showText(text, returnScreen);
    }

    /**
     * Shows a wait form; its Cancel runs the action.
     */
    public void runAction(Action a) {
        show(new ProgressForm(a, LocalizedStrings.getInstance().getString("wfrmm")));
    }

    // strings of the saved language; the first getInstance() creates the table
    private static void loadStrings() {
        LocalizedStrings.getInstance();
        if (SettingsManager.getInstance().getLanguage().equals("English")) {
            LocalizedStrings.loadStrings();
        } else {
            LocalizedStrings.clearStrings();
            LocalizedStrings.fillStrings();
        }
    }

    /**
     * Reloads the strings of the saved language and relabels the live screens.
     */
    public void applyLanguage() {
        loadStrings();
        mainScreen.buildMenu();
        if (getDisplay().getCurrent() instanceof LanguageForm) {
            ((LanguageForm) getDisplay().getCurrent()).buildForm();
        }
        if (connection != null) {
            connection.refreshTitle();
            connection.clearCommands();
            connection.rebuildCommands();
        }
        if (RingtoneMenu.getInstance() != null) {
            RingtoneMenu.getInstance().updateCommands();
        }
        SearchForm.resetInstance();
        MyProfileForm.clearInstance();
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * Shows text in an alert over the current screen; modal when b is set.
     */
    public void showAlert(String text, boolean b) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        if (b) {
            alert.setTimeout(Alert.FOREVER);
        }
        show(alert);
    }

    public void goOnline() {
        SettingsManager.goOnline();
        // on the display's event thread, where the screen being shown builds its command list
        getDisplay().callSerially(new Runnable() {
            public void run() {
                mainScreen.showFeedbackCommands();
            }
        });
        startConnecting();
        // the menu item that the offline alert stopped is still selected: open it now
        if (pendingAction != 0) {
            pendingAction = 0;
            mainScreen.commandAction(List.SELECT_COMMAND, mainScreen);
        }
    }

    /**
     * Online start-up, once: registration, upgrade check, then the app entry with the config
     * files. SettingsManager.isFinished() turns true at the end.
     */
    public void startConnecting() {
        if (connecting) {
            return;
        }
        connecting = true;
        if (SettingsManager.getInstance().getRegistrationId() == null) {
            ServerRequests.startBoomTask(this);
        }
        ServerRequests.startBoomTaskAlt(this);
        ServerRequests.getAppEntry(new ByteCallback() {
            public void onData(byte[] data) {
                // The config file PEERS_FILE holds the proxy list, SERVERS_FILE the eDonkey servers.
                if (data != null && PacketParser.decode(data) != null) {
                    StringPair[] files = SettingsManager.getInstance().getPeers();
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (PEERS_FILE.equals(files[i].getFirst())) {
                            SettingsManager.getInstance().parsePeers(files[i]);
                        }
                        if (SERVERS_FILE.equals(files[i].getFirst())) {
                            EncodedNames.load(files[i].getSecond());
                        }
                    }
                }
                SettingsManager.markFinished();
                // Going online ends with the eDonkey server: a random one of SERVERS_FILE.
                SettingsManager.initialised = true;
                ServerConnector.getInstance().connect();
            }
        });
    }

    public void reportRegistrationCode(String code) {
        SettingsManager.getInstance().setRegistrationId(code);
        // About shows the customer id
        AboutScreen.reset();
    }

    public void reportRegistrationResult(int result) {
        DebugLog.log("Registration failed: " + result);
        show(new ErrorForm(this, LocalizedStrings.getInstance().getString("ereg")));
    }

    /**
     * A non-empty URL means this version has expired: Yes downloads the new one, both answers
     * exit.
     */
    public void reportUpgradeUrl(final String url) {
        if (url == null || url.trim().length() == 0) {
            return;
        }
        expiryQuestion = new ConfirmForm(LocalizedStrings.getInstance().getString("bttext"), new BooleanCallback() {
            public void onToggled(boolean state) {
                if (state) {
                    try {
                        platformRequest(url.trim());
                    } catch (Exception e) {
                        DebugLog.log("Upgrade request failed " + e.toString());
                    }
                }
                exit();
            }
        }, mainScreen);
        show(expiryQuestion);
    }

    public void reportUpgradeResult(int result) {
        DebugLog.log("Upgrade check failed: " + result);
        show(new ErrorForm(this, LocalizedStrings.getInstance().getString("erup")));
    }

    public Navigator getTransfer() {
        if (transfer == null) {
            transfer = new Navigator();
        }
        return transfer;
    }

    public MessageInbox getConnection() {
        return connection;
    }

    public ProgressForm2 getProgressForm() {
        if (progressForm == null) {
            progressForm = new ProgressForm2();
        }
        return progressForm;
    }

    public void setProgressForm(ProgressForm2 form) {
        progressForm = form;
    }

    public static void openProfile() {
        MyProfileForm.getInstance().showProfile();
    }

    public static SmsSenderForm getSmsSenderForm() {
        if (smsSenderForm == null) {
            smsSenderForm = new SmsSenderForm();
        }
        return smsSenderForm;
    }

    /**
     * Opens the ringtone menu; until its categories arrive a wait form is shown when b is set.
     */
    public void showRingtones(boolean b) {
        if (RingtoneMenu.getInstance() != null && RingtoneMenu.getInstance().isLoaded()) {
            show(RingtoneMenu.getInstance());
            return;
        }
        waitingForRingtones = b;
        if (b) {
            runAction(new Action() {
                public void run() {
                    waitingForRingtones = false;
                    show(mainScreen);
                }
            });
        }
        if (RingtoneMenu.getInstance() == null) {
            new RingtoneMenu();
        }
    }

    /**
     * Called by RingtoneMenu once loaded: ends the wait that showRingtones started.
     */
    public void setWaiting(boolean waiting) {
        if (!waiting && waitingForRingtones) {
            waitingForRingtones = false;
            show(RingtoneMenu.getInstance());
        }
    }
}
