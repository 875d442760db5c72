/*
 * Marks the task's login form as aborted, then shows that same form again.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Action;

final class ResumeHostAction extends Action {
	private final LoginWaitTask host;

	ResumeHostAction(final LoginWaitTask task)
    {
		host = task;
    }

	public void run()  {
		LoginForm.setLoginAborted(host.getOwner(), true);
		MobilBoom.getInstance().show(host.getOwner());
    }

}
