package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

/**
 * Shows a progress form while the login request is running.
 */
final class LoginWaitTask implements Runnable
{
    /**
     * Held but not read in run().
     */
    private final LoginForm owner;

    LoginWaitTask(LoginForm owner)
    {
        this.owner = owner;
    }

    /**
     * Called to start execution. Will show a progress form.
     */
    public final void run()
    {
        // The action is given this task, not the login form, when the user cancels the wait.
        ResumeHostAction action = new ResumeHostAction(this);
        ProgressForm pf = new ProgressForm(
                action, LocalizedStrings.getInstance().getString("wfrmm"));
        MobilBoom.getInstance().show(pf);
    }

    LoginForm getOwner()
    {
        return owner;
    }
}
