/*
 * Shows a progress form with the wait message while a favorite removal runs; FavoritesController
 * starts it on its own thread.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

import javax.microedition.lcdui.Displayable;

/**
 * Shows the progress form while a favorite is being removed.
 */
final class FavoritesLoadTask implements Runnable {

    /**
     * Exposed through getOwner and getScreen so the cancel action built with this task can reach
     * the controller and the return screen.
     */
    private final FavoritesController owner;
    private final Displayable screen;

    FavoritesLoadTask(FavoritesController owner, Displayable screen) {
        this.owner = owner;
        this.screen = screen;
    }

    public final void run() {
        // The cancel action receives this task rather than the controller.
        MobilBoom.getInstance().show(new ProgressForm(new ReturnToListAction(this),
                LocalizedStrings.getInstance().getString("wfrmm")));
    }

    static FavoritesController getOwner(FavoritesLoadTask task) {
        return task.owner;
    }

    static Displayable getScreen(FavoritesLoadTask task) {
        return task.screen;
    }
}
