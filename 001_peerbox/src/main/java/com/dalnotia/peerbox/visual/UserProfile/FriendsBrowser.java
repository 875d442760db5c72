/*
 * Lists a profile's friends in a ChannelListForm fed by the GetFriends.ashx request and lets the
 * user remove the highlighted one. Removal goes through a yes/no ConfirmForm, then starts a
 * FriendsLoader thread that shows a progress screen while ServerRequests.removeFriend runs on the
 * calling thread. The reply becomes a message dialog, and dismissing it refreshes the list. The
 * busy flag is shared with LoadCompleteAction: it is cleared before each request and set when the
 * progress screen's action runs, after which the reply is dropped.
 */
package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.Downloadable;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FriendsBrowser implements CommandListener {

    /**
     * Built by loadFriends on the first open() and reused afterwards; refreshList checks it for
     * null.
     */
    private ChannelListForm friendsList;
    private Displayable returnScreen;
    /**
     * Its status text is sent as the vimei key when the list is first built.
     */
    private ProfileInfo user;
    /**
     * The only extra command given to the list; commandAction matches it by identity.
     */
    private Command removeFriendCommand;
    // set when the progress screen is cancelled; the server response is then ignored
    private boolean busy;

    public FriendsBrowser(ProfileInfo user, Displayable returnScreen) {
        this.returnScreen = returnScreen;
        this.user = user;

        removeFriendCommand = new Command(LocalizedStrings.getInstance().getString("rmfrn"), Command.OK, 2);
    }

    /**
     * Later calls reuse the existing form: they re-register this listener, switch to full view and
     * reload, without building a new request URL.
     */
    public void open() {
        if (friendsList != null) {
            friendsList.setItemListener(this);
            friendsList.enableFullView();
            friendsList.reload();
        } else {
            loadFriends(user.getUserStatusText());
        }
    }

    private void loadFriends(String k) {
        System.gc();

        Command[] commands = new Command[1];
        commands[0] = removeFriendCommand;

        // Only the exact Russian setting name maps to RU; every other language value falls back to
        // EN.
        String lang = SettingsManager.getInstance().getLanguage();
        if (lang.equals("Русский")) {
            lang = "RU";
        } else {
            lang = "EN";
        }

        // Example: with the Russian setting and key k the request is
        // profiles/GetFriends.ashx?lang=RU&vimei=k. The title uses the stored nick, not the
        // profile's name.
        friendsList = new ChannelListForm("profiles/GetFriends.ashx?lang=" + lang + "&vimei=" + k,
                returnScreen, FileInfoStore.getInstance().getNick() + "'s friends");

        friendsList.setExtraCommands(commands);
        friendsList.enableFullView();
        // The listener is set after enableFullView(), unlike open(), which sets it first.
        friendsList.setItemListener(this);
        friendsList.reload();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == removeFriendCommand) {
            // Acts on whichever item the list has highlighted when the command fires; any other
            // command is ignored here.
            confirmRemove(friendsList.getCurrentItem());
        }
    }

    /**
     * Captures the screen showing now, so both answers lead back to it: no re-shows it at once,
     * and yes passes it on as the screen to return to after the request.
     */
    private void confirmRemove(final Downloadable item) {
        BooleanCallback callback;
        final Displayable current = MobilBoom.getDisplay().getCurrent();

        callback = new BooleanCallback() {
            public void onToggled(boolean result) {
                if (result) {
                    // The item is cast to ProfileInfo, so the list must hold profile entries.
                    requestFriends((ProfileInfo) item, current);
                } else {
                    MobilBoom.getInstance().show(current);
                }
            }
        };

        ConfirmForm form = new ConfirmForm(LocalizedStrings.getInstance().getString("rmfrc"),
                callback, current);

        MobilBoom.getInstance().show(form);
    }

    /**
     * Sends the remove-friend request for the given profile's user key. busy is cleared first, so
     * the reply is handled unless the progress action sets it before the reply arrives.
     */
    private void requestFriends(final ProfileInfo user, final Displayable screen) {
        setBusy(false);
        // The progress screen is shown from its own thread, while the request below is issued from
        // this one.
        Thread thread = new Thread(new FriendsLoader(this, screen));
        thread.start();

        ByteCallback callback = new ByteCallback() {
            public void onData(byte[] data) {
                handleRemoveResponse(data, screen);
            }
        };
        ServerRequests.removeFriend(callback,
                SettingsManager.getInstance().getOutputDirectory(), user.getUserKey());
    }

    /**
     * Returns the value just stored; LoadCompleteAction calls it with true.
     */
    boolean setBusy(boolean busy) {
        this.busy = busy;
        return busy;
    }

    /**
     * Null data gives the unknown-error text, code 0 gives the success text, and any other code
     * gives the server's own message.
     */
    private void handleRemoveResponse(byte[] rawData, final Displayable screen) {
        if (busy) {
            return;
        }

        String message;

        Object response;
        if (rawData == null) {
            DebugLog.log("Unknown error in removing friend");
            message = LocalizedStrings.getInstance().getString("unker");
        } else {
            response = PacketParser.decode(rawData);
            ErrorResponse errResponse = (ErrorResponse) response;
            DebugLog.log("Server answer Code : " + errResponse.getCode() + "  Message: " + errResponse.getMessage());

            if (errResponse.getCode() == 0) {
                message = LocalizedStrings.getInstance().getString("rmfrsuc");
                // A removal changes the friend count on the profile menu, so the profile reloads
                // its stats now or when it is next shown.
                MyProfileForm.getInstance().refreshIfVisible();
            } else {

                message = errResponse.getMessage();
            }
        }

        // Whatever the outcome, dismissing the dialog refreshes the friends list.
        ConfirmForm form = new ConfirmForm(
                message, new BooleanCallback() {
                    public void onToggled(boolean result) {
                        refreshList();
                    }
                }, screen, false);
        MobilBoom.getInstance().show(form);
    }

    private void refreshList() {
        if (friendsList == null) {
            return;
        }
        friendsList.refresh();
    }
}
