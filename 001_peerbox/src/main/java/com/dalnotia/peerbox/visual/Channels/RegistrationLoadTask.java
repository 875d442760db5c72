/*
 * Shows the wait progress form while registration runs; RegistrationForm starts it on its own
 * thread.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

/**
 * Background runnable that shows the progress form while the registration request runs.
 */
final class RegistrationLoadTask implements Runnable {

    /**
     * Exposed through getOwner so the ReturnToChannelsTask built with this task can reach the
     * form.
     */
    private final RegistrationForm owner;

    RegistrationLoadTask(RegistrationForm owner) {
        this.owner = owner;
    }

    public final void run() {
        ProgressForm progress = new ProgressForm(new ReturnToChannelsTask(this),
                LocalizedStrings.getInstance().getString("wfrmm"));
        MobilBoom.getInstance().show(progress);
    }

    static RegistrationForm getOwner(RegistrationLoadTask task) {
        return task.owner;
    }
}
