/*
 * Runnable that ChannelListForm starts on a new thread when a page must be fetched. It shows a
 * progress screen around a ContentLoadResultTask, which reaches the list through getOwner.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ProgressForm;

final class PagedItemListLoader implements Runnable {
	private final ChannelListForm owner;

	PagedItemListLoader(final ChannelListForm channelList)
    {
	    owner = channelList;
    }

	public void run() {
		ContentLoadResultTask task = new ContentLoadResultTask(this);
		ProgressForm progress = new ProgressForm(task, LocalizedStrings.getString("wfrmm"));
		MobilBoom.getInstance().show(progress);
	}

	static ChannelListForm getOwner(final PagedItemListLoader loader) {
		return loader.owner;
	}

}
