package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

/**
 * Cancel action that returns to the browse form's screen belonging to the given browse task.
 */
final class ReturnToPlayerTask extends Action {

    private final BrowseTask owner;

    ReturnToPlayerTask(final BrowseTask owner_) {
        this.owner = owner_;
    }

    public void run() {
        MobilBoom.getInstance().showScreen(BrowseForm.getScreen(BrowseTask.getOwner(this.owner)));
    }
}
