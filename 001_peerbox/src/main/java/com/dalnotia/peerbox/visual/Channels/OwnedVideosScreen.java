/*
 * Shows the list of the user's own items, fetched from the server with an id read from settings,
 * and lets the user retire the selected item. When no id is stored, show() opens a LoginForm,
 * whose result comes back through onResult and starts the same fetch. A removal goes from a
 * confirm dialog to a progress screen on its own thread while ServerRequests.retireItem runs, then
 * to a message dialog whose dismissal refreshes the list. The cancelled flag can be set by other
 * classes in the package through setCancelled, and it makes onRemoveResponse ignore a late server
 * answer.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists the user's own items and lets them retire the selected one after confirmation.
 * commands[0] removes, commands[1] is the help command.
 */
public final class OwnedVideosScreen implements ResultListener, CommandListener {

    private ChannelListForm ownerList;
    private Displayable parentScreen;
    private Command[] commands = new Command[2];
    /**
     * When true, onRemoveResponse drops the server answer; removeVideo clears it before each
     * request.
     */
    private boolean cancelled;

    public OwnedVideosScreen(final Displayable parentScreen) {

        this.commands[0] = new Command(LocalizedStrings.getInstance().getString("rmitm"), Command.OK, 1);
        this.commands[1] = MobilBoom.getInstance().getHelpCommand();
        this.parentScreen = parentScreen;
    }

    public void show() {
        // A list built earlier is reused: its listener, view mode and commands are set again and
        // it is reloaded rather than recreated.
        if (ownerList != null) {
            ownerList.setItemListener(this);
            ownerList.enableFullView();
            ownerList.setExtraCommands(this.commands);
            ownerList.reload();
        } else {
            String videoImei = SettingsManager.getInstance().getOutputDirectory();
            // No stored id means the user has not logged in, so the login form takes over and
            // reports back through onResult.
            if (videoImei == null) {
                DebugLog.log("No video imei found, need to login");
                LoginForm loginForm = new LoginForm(this);
                MobilBoom.getInstance().show(loginForm);
            } else {
                fetchVideos(videoImei);
            }
        }

    }

    public void onResult(final String requestResult) {
        // A null result from the login form sends the user back to the channel list instead of
        // fetching.
        if (requestResult == null) {
            MobilBoom.getInstance().show(ChannelListScreen.getInstance());
        } else {
            fetchVideos(requestResult);
        }

    }

    private void fetchVideos(final String videoImei) {
        System.gc();
        // The id is appended as is; for id 123 the path becomes
        // profiles/GetOwnerItems.ashx?vimei=123.
        String url = "profiles/GetOwnerItems.ashx?vimei=" + videoImei;
        ownerList = new ChannelListForm(url, this.parentScreen, LocalizedStrings.getInstance().getString("mychan"));
        ownerList.setExtraCommands(this.commands);
        ownerList.enableFullView();
        ownerList.setItemListener(this);
        ownerList.reload();
    }

    public void commandAction(Command command, Displayable displ) {
        if (command == this.commands[0]) {
            confirmRemove();
        } else if (command == this.commands[1]) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("mychhp"), displ);
        }
    }

    private void confirmRemove() {

        // The screen shown now is captured so that both answers of the dialog, and the later
        // result dialog, return to it.
        final Displayable current = MobilBoom.getDisplay().getCurrent();

        ConfirmForm confirmRemoveForm = new ConfirmForm(LocalizedStrings.getInstance().getString("rmimc"), new BooleanCallback() {

            public void onToggled(boolean confirm) {
                if (confirm) {
                    removeVideo(current);
                } else {
                    MobilBoom.getInstance().show(current);
                }
            }
        }, current);

        MobilBoom.getInstance().show(confirmRemoveForm);
    }

    private void removeVideo(final Displayable screen) {
        // Cleared before each request so that a cancel from an earlier removal does not hide this
        // answer.
        cancelled = false;
        MediaItem selectedItem = (MediaItem) ownerList.getCurrentItem();

        // The progress screen is shown from a separate thread while the request is issued;
        // WaitFormTask hands this screen on to its cancel action.
        new Thread(new WaitFormTask(this, screen)).start();
        ServerRequests.retireItem(new ByteCallback() {

            public void onData(byte[] data) {
                onRemoveResponse(data, screen);
            }
        }, selectedItem.getId());

    }

    private void onRemoveResponse(final byte[] data, final Displayable displayable) {
        if(this.cancelled) {
            return;
        }
        String message;
        // A null payload gets the generic error text; otherwise the payload is decoded as an
        // ErrorResponse, where code 0 means success and any other code shows the server's own
        // message.
        if (data == null) {
            DebugLog.log("Unknown error in removing video");
            message = LocalizedStrings.getInstance().getString("unker");
        } else {
            ErrorResponse response = (ErrorResponse) PacketParser.decode(data);
            DebugLog.log("Server answer Code : " + response.getCode() + "  Message: " + response.getMessage());
            if (response.getCode() == 0) {
                message = LocalizedStrings.getInstance().getString("rmins");
            } else {
                message = response.getMessage();
            }
        }
        // Whatever the user answers, dismissing the result dialog refreshes the list.
        ConfirmForm confirmRemoveForm = new ConfirmForm(message, new BooleanCallback() {

            public void onToggled(boolean confirm) {
                cancelRequest();
            }
        }, displayable, false);

        MobilBoom.getInstance().show(confirmRemoveForm);
    }

    private void cancelRequest() {
        if (ownerList == null) {
            return;
        }
        ownerList.refresh();
    }

    /**
     * Package-level setter that lets other classes here mark a pending removal as cancelled; it
     * returns the value it stored.
     */
    static boolean setCancelled(final OwnedVideosScreen screen, final boolean cancelled) {
        screen.cancelled = cancelled;
        return cancelled;
    }
}
