/*
 * Action that marks the owner of a WaitFormTask as cancelled through OwnedVideosScreen, then shows
 * the task's screen; both are read through WaitFormTask's static accessors.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class ReturnToMenuAction extends Action {
    ReturnToMenuAction(WaitFormTask owner) {
        super();
        this.owner = owner;
    }

    private final WaitFormTask owner;

    public final void run() {
        OwnedVideosScreen.setCancelled(WaitFormTask.getOwner(owner), true);
        MobilBoom.getInstance().show(WaitFormTask.getScreen(owner));
    }
}
