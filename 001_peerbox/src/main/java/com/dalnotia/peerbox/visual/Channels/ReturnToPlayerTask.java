/*
 * Action that, when run, shows the parent screen of the BrowseForm that owns the
 * BrowseChannelsLoader it was built with.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class ReturnToPlayerTask extends Action {

    private final BrowseChannelsLoader owner;

    ReturnToPlayerTask(final BrowseChannelsLoader owner_) {
        this.owner = owner_;
    }

    public void run() {
        MobilBoom.getInstance().show(BrowseForm.getParentScreen(BrowseChannelsLoader.getOwner(this.owner)));
    }
}
