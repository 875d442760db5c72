/*
 * Opens a paged ringtone list for one of the two fixed menu categories, choosing the request path
 * and the localized title by index, and reuses the same list form if open is called again on this
 * instance.
 */
package com.dalnotia.peerbox.visual.RingTones;

import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;

public final class RingtoneCategoryLoader {
    /**
     * Indexed by category: 0 is the hot list and 1 is the new list.
     */
    private String[] urls = new String[]{
        "Ringtones/GetHot.ashx?",
        "Ringtones/GetNew.ashx?",
    };
	
	private int category;
	
	private ChannelListForm loader;
	
	public RingtoneCategoryLoader(int cat) {
		this.category = cat;
	}
	
	public final void open() {
		if (loader != null) {
			loader.enableFullView();
			loader.reload();
		} else {
			fetch();
		}
	}
	
	private void fetch() {
		String title = "";
		// An index of 2 or more fails on this array lookup before the switch runs, so the default
		// branch is never reached.
		String url = urls[category];
		switch (category) {
		case 0:
			title = LocalizedStrings.getInstance().getString("top");
			break;
		case 1:
			title = LocalizedStrings.getInstance().getString("new");
			break;
		default:
			title = LocalizedStrings.getInstance().getString("new");
			break;
		}
		loader = new ChannelListForm(url, RingtoneMenu.getInstance(), title, 50);
		loader.enableFullView();
		loader.reload();
	}
}
