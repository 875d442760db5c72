/*
 * Runnable started by FriendsBrowser.requestFriends that shows a ProgressForm with the waiting
 * text while the remove request runs. The form gets a LoadCompleteAction, which reads the owner
 * and the return screen back through the two getters.
 */
package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

import javax.microedition.lcdui.Displayable;

final class FriendsLoader implements Runnable {

    private final FriendsBrowser owner;
    private final Displayable screen;

    FriendsLoader(FriendsBrowser owner, Displayable screen) {
        this.owner = owner;
        this.screen = screen;
    }

    public void run() {
        Action completeAction = new LoadCompleteAction(this);

        ProgressForm pcanvas = new ProgressForm(
                completeAction,
                LocalizedStrings.getInstance().getString("wfrmm"));


        MobilBoom.getInstance().show(pcanvas);
    }

    FriendsBrowser getOwner() {
        return owner;
    }

    Displayable getScreen() {
        return screen;
    }
}
