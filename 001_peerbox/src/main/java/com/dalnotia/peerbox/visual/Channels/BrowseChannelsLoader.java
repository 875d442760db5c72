/*
 * Runnable that BrowseForm starts on a new thread while channels load. It shows a progress screen
 * around a ReturnToPlayerTask, and that task reaches the waiting form through the static getOwner
 * accessor.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

final class BrowseChannelsLoader implements Runnable {
	private final BrowseForm owner;

	BrowseChannelsLoader(final BrowseForm owner)
    {
	    this.owner = owner;
    }

	public void run() {
		ReturnToPlayerTask task = new ReturnToPlayerTask(this);
		ProgressForm progress = new ProgressForm(task, LocalizedStrings.getString("wfrmm"));
		MobilBoom.getInstance().show(progress);
	}

	static BrowseForm getOwner(final BrowseChannelsLoader loader) {
		return loader.owner;
	}

}
