/*
 * A TimerTask used as a two-minute watchdog for a DonkeyServer. Calling schedule on the long-lived
 * instance replaces its Timer and schedules a fresh ServerTimeout whose previousTask points back
 * to it. When that child fires, it cancels the parent's timer and then either switches search type
 * 3 to 2 or reports the connection as lost.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.SearchManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timeout class for eDonkey server connections
 */
public final class ServerTimeout extends TimerTask {

	private Timer timer = null;
	private DonkeyServer owner;
	private ServerTimeout previousTask = null;

	public ServerTimeout(DonkeyServer server) {
		owner = server;
	}

	public final void run() {
		// previousTask is set only by schedule, so run is meant for child tasks created there.
		previousTask.cancel();
		if (SearchManager.getSearchType() == 3) {
			SearchManager.setSearchType(2);
			return;
		}
		owner.onConnectionLost(); // this will ultimately close the socket
	}

	/** 
	 * Starts a new two-minute timeout, cancelling any timer that is still running.
	 */
	public final synchronized void schedule() {
		DebugLog.log("In ServerTimeOut class, method schedule. timer = " + timer);
		if (timer != null) {
			timer.cancel();
			timer = null;
			DebugLog.log("In ServerTimeOut class, method schedule. After canceled previouse timer = " + timer);
		}

		timer = new Timer();
		ServerTimeout task = new ServerTimeout(owner);
		task.previousTask = this;
		// 1000 * 60 * 2 = 120000 ms, two minutes.
		timer.schedule(task, 1000 * 60 * 2);
		DebugLog.log("In ServerTimeOut class, method schedule. timer = " + timer);
	}

	public final synchronized boolean cancel() {
		DebugLog.log("In ServerTimeOut class, method cancel. timer= " + timer);

		// Cancelling stops both the Timer, so no pending child fires, and this task itself.
		if (timer != null) {
			timer.cancel();
		}

		timer = null;
		DebugLog.log("In ServerTimeOut class, method cancel. After timer= " + timer);

		boolean bool = super.cancel();
		DebugLog.log("In ServerTimeOut class, method cancel. bool = " + bool);

		return bool;
	}

	public final Timer getTimer() {
		return timer;
	}
}
