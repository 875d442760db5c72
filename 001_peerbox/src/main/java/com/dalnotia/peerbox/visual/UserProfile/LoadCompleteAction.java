/*
 * Progress-screen action that marks the owning FriendsBrowser busy, so its pending reply is
 * dropped, then shows the loader's saved screen.
 */
package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class LoadCompleteAction extends Action {

    private final FriendsLoader loader;

    LoadCompleteAction(FriendsLoader loader) {
        this.loader = loader;
    }

    public void run() {
        loader.getOwner().setBusy(true);
        MobilBoom.getInstance().show(loader.getScreen());
    }
}
