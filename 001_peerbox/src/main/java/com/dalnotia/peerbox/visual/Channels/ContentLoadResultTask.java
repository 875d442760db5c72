package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

import javax.microedition.lcdui.Displayable;

/**
 * Marks the channel list as cancelled, restores its last state and returns to the
 * list view, or to the parent screen when there is none.
 */
final class ContentLoadResultTask extends Action {

    private final PagedItemListLoader owner;

    ContentLoadResultTask(PagedItemListLoader owner) {
        this.owner = owner;
    }

    /**
     * The form is marked cancelled first so a late result is ignored, then its previous state is
     * restored before the screen changes.
     */
    public final void run() {
        ChannelListForm.setCancelled(PagedItemListLoader.getOwner(owner), true);
        ChannelListForm.setPage(PagedItemListLoader.getOwner(owner),
                ChannelListForm.getPreviousPage(PagedItemListLoader.getOwner(owner)));

        // Without a built list view the user goes back to the parent screen instead.
        if (ChannelListForm.getView(PagedItemListLoader.getOwner(owner)) != null) {
            MobilBoom.getInstance().show((Displayable) ChannelListForm.getView(PagedItemListLoader.getOwner(owner)));
        } else {
            MobilBoom.getInstance().show(ChannelListForm.getScreen(PagedItemListLoader.getOwner(owner)));
        }
    }
}
