/*
 * Shows a waiting screen while a password reminder request is pending; LoginForm starts it on a
 * new thread, and the progress form is given a ReturnToHomeAction holding this task.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

final class ForgotPasswordWaitTask implements Runnable
{
    final LoginForm owner;

    ForgotPasswordWaitTask(LoginForm owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        ReturnToHomeAction action = new ReturnToHomeAction(this);
        ProgressForm pf = new ProgressForm(
                action, LocalizedStrings.getInstance().getString("wfrmm"));
        MobilBoom.getInstance().show(pf);
    }
}
