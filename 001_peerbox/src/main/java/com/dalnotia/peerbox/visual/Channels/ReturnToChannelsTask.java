/*
 * Action that, when run, shows the screen that RegistrationLoadTask.getOwner returns for the task
 * it was built with.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class ReturnToChannelsTask extends Action {

    private final RegistrationLoadTask owner;

    ReturnToChannelsTask(final RegistrationLoadTask owner) {
        this.owner = owner;
    }

    public void run() {
        MobilBoom.getInstance().show(RegistrationLoadTask.getOwner(this.owner));
    }
}
