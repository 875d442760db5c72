/*
 * Runnable, started on its own thread by OwnedVideosScreen when a removal begins, that shows a
 * progress form whose cancel action is a ReturnToMenuAction built from this task. The static
 * getters let that action reach the owning screen and the screen to go back to.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

import javax.microedition.lcdui.Displayable;

final class WaitFormTask implements Runnable {

    private final Displayable screen;
    private final OwnedVideosScreen owner;

    WaitFormTask(final OwnedVideosScreen owner, final Displayable screen) {
        this.owner = owner;
        this.screen = screen;
    }

    public void run() {
        ReturnToMenuAction cancelAction = new ReturnToMenuAction(this);
        ProgressForm waitForm = new ProgressForm(cancelAction, LocalizedStrings.getInstance().getString("wfrmm"));
        MobilBoom.getInstance().show(waitForm);
    }

    static OwnedVideosScreen getOwner(final WaitFormTask task) {
        return task.owner;
    }

    static Displayable getScreen(final WaitFormTask task) {
        return task.screen;
    }
}
