/*
 * Presents the user's favorites in a ChannelListForm and handles removing one. show reuses the
 * list when it exists and otherwise builds it from a request URL; either way it attaches the
 * remove and help commands and this object as item listener before reloading. Removal goes through
 * a confirm dialog, then a progress screen on its own thread alongside the server request, then a
 * result dialog whose closing refreshes the list. The cancelled flag links a cancel on the
 * progress screen to the result handler, and the static call methods give the anonymous callbacks
 * and package classes access to private members.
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
import com.dalnotia.peerbox.visual.UserProfile.MyProfileForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the server-side favorites as a list, lets the user
 * remove an item, and handles the network call plus error handling.
 */
public final class FavoritesController implements CommandListener {

    private ChannelListForm favoritesList;
    /**
     * Index 0 is the remove command and index 1 the shared help command; commandAction matches
     * them by identity.
     */
    private Command[] commands;
    /** Set when the removal is cancelled; suppresses the result dialog. */
    private boolean cancelled;
    /**
     * Handed to the list form when it is first built.
     */
    private Displayable parentScreen;

    public FavoritesController(Displayable parentScreen) {
        this.parentScreen = parentScreen;

        commands = new Command[2];
        commands[0] = new Command(LocalizedStrings.getInstance().getString("favrm"), Command.SCREEN, 1);
        // Help is the application-wide command object, so the identity check against commands[1]
        // matches it.
        commands[1] = MobilBoom.getInstance().getHelpCommand();
    }

    /**
     * Shows the in-memory list if it exists; otherwise creates it.
     */
    public final void show() {
        // Both branches apply the same settings and reload; only the first call builds the form.
        if (favoritesList != null) {
            favoritesList.setExtraCommands(commands);
            favoritesList.enableFullView();
            favoritesList.setItemListener(this);
            favoritesList.reload();
        } else {
            requestFavorites();
        }
    }

    private void requestFavorites() {
        // The request URL carries the output directory value as the vimei parameter.
        favoritesList = new ChannelListForm(
                "upload/FavoritesGet.ashx?vimei=" + SettingsManager.getInstance().getOutputDirectory(),
                parentScreen,
                LocalizedStrings.getInstance().getString("favor"));
        favoritesList.setExtraCommands(commands);
        favoritesList.enableFullView();
        favoritesList.setItemListener(this);
        favoritesList.reload();
    }

    /** Called when the removal result dialog is closed: the list is fetched again without the item. */
    private void cancelRequest() {
        // Without a list there is nothing to refresh.
        if (favoritesList == null) {
            return;
        }
        favoritesList.refresh();
    }

    public final void commandAction(Command c, Displayable screen) {
        if (c == commands[0]) {
            showRemoveConfirm();
        } else if (c == commands[1]) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("favhp"), screen);
        }
    }

    /** Asks the user to confirm removal of the currently-selected favorite. */
    private void showRemoveConfirm() {
        // Captured before the dialog replaces it, so Yes uses it as the return screen for the
        // result and No shows it again.
        final Displayable current = MobilBoom.getDisplay().getCurrent();
        MobilBoom.getInstance().show(new ConfirmForm(
                LocalizedStrings.getInstance().getString("fvrmc"),
                new BooleanCallback() {
                    public final void onToggled(boolean v) {
                        if (v) {
                            callRemoveFavorite(FavoritesController.this, current);
                        } else {
                            MobilBoom.getInstance().show(current);
                        }
                    }
                },
                current));
    }

    private void removeFavorite(final Displayable returnScreen) {
        // Cleared first, so a cancel from an earlier removal does not hide this result.
        cancelled = false;
        // The selected item is read now, before another screen becomes current.
        final MediaItem item = (MediaItem) favoritesList.getCurrentItem();

        // Progress form with cancel button, shown from its own thread.
        new Thread(new FavoritesLoadTask(this, returnScreen)).start();

        // The reply is routed through callHandleResult to handleRemoveResult.
        ServerRequests.removeFavorite(new ByteCallback() {
            public final void onData(byte[] data) {
                callHandleResult(FavoritesController.this, data, returnScreen);
            }
        }, item.getId());
    }

    private void handleRemoveResult(byte[] data, Displayable returnScreen) {
        // Set when the progress screen was cancelled; the reply is then dropped and no dialog
        // appears.
        if (cancelled) {
            return;
        }

        String message;

        // For a null reply the localized text is only logged, and a fixed English message is
        // shown.
        if (data == null) {
            DebugLog.log(LocalizedStrings.getInstance().getString("unker"));
            message = "Unknown error";
        } else {
            ErrorResponse response = (ErrorResponse) PacketParser.decode(data);

            DebugLog.log("Server answer Code : " + response.getCode() + "  Message: " + response.getMessage());

            if (response.getCode() == 0) {
                message = LocalizedStrings.getInstance().getString("frrsu");

                // After a successful removal the profile form is refreshed only when an output
                // directory is set.
                if (SettingsManager.getInstance().getOutputDirectory() != null) {
                    MyProfileForm.getInstance().refreshIfVisible();
                }
            } else {
                message = response.getMessage();
            }
        }

        // Whatever the outcome, closing the dialog refreshes the list.
        MobilBoom.getInstance().show(new ConfirmForm(message, new BooleanCallback() {
            public final void onToggled(boolean v) {
                callCancelRequest(FavoritesController.this);
            }
        }, returnScreen, false));
    }

    /**
     * Static bridges for the anonymous callbacks; setCancelled is package-level and returns the
     * stored value.
     */
    static void callRemoveFavorite(FavoritesController controller, Displayable returnScreen) {
        controller.removeFavorite(returnScreen);
    }

    static boolean setCancelled(FavoritesController controller, boolean cancelled) {
        return controller.cancelled = cancelled;
    }

    static void callHandleResult(FavoritesController controller, byte[] data, Displayable returnScreen) {
        controller.handleRemoveResult(data, returnScreen);
    }

    static void callCancelRequest(FavoritesController controller) {
        controller.cancelRequest();
    }
}
