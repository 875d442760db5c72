package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

import javax.microedition.lcdui.Displayable;

/**
 * Marks the channel list as cancelled, restores its last state and returns to the
 * list view, or to the parent screen when there is none.
 */
final class ContentLoadResultTask extends Action {

    private final ChannelListLoadTask owner;

    ContentLoadResultTask(ChannelListLoadTask owner) {
        this.owner = owner;
    }

    /**
     * The form is marked cancelled first so a late result is ignored, then its previous state is
     * restored before the screen changes.
     */
    public final void run() {
        ChannelListForm.setCancelled(ChannelListLoadTask.getOwner(owner), true);
        ChannelListForm.setState(ChannelListLoadTask.getOwner(owner),
                ChannelListForm.getLastState(ChannelListLoadTask.getOwner(owner)));

        // Without a built list view the user goes back to the parent screen instead.
        if (ChannelListForm.getListView(ChannelListLoadTask.getOwner(owner)) != null) {
            MobilBoom.getInstance().show((Displayable) ChannelListForm.getListView(ChannelListLoadTask.getOwner(owner)));
        } else {
            MobilBoom.getInstance().show(ChannelListForm.getParentScreen(ChannelListLoadTask.getOwner(owner)));
        }
    }
}
