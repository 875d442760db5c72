/*
 * Action that marks the owner of a FavoritesLoadTask as cancelled through FavoritesController,
 * then shows the task's screen; both come from FavoritesLoadTask's static accessors.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class ReturnToListAction extends Action {
    private final FavoritesLoadTask owner;

    ReturnToListAction(FavoritesLoadTask task) {
        this.owner = task;
    }

    public final void run() {
        FavoritesController.setCancelled(FavoritesLoadTask.getOwner(this.owner), true);
        MobilBoom.getInstance().show(FavoritesLoadTask.getScreen(this.owner));
    }
}
