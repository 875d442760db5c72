/*
 * Action that flags the LoginForm reached through its ForgotPasswordWaitTask as having its
 * reminder aborted, then shows that same LoginForm again.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class ReturnToHomeAction extends Action {
    private final ForgotPasswordWaitTask owner;

    ReturnToHomeAction(ForgotPasswordWaitTask task) {
        super();
        this.owner = task;
    }

    public final void run() {
        LoginForm.setReminderAborted(this.owner.owner, true);
        MobilBoom.getInstance().show(this.owner.owner);
    }
}
