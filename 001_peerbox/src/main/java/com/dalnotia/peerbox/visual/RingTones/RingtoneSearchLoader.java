package com.dalnotia.peerbox.visual.RingTones;

import com.dalnotia.peerbox.util.InternalContainers.IconEntry;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;

/**
 * Opens a paged ringtone list for a category fetched from the server, titled with the entry's
 * name, and reuses its list form if open is called again on this instance.
 */
public final class RingtoneSearchLoader {
    
	private IconEntry category;
	
	private ChannelListForm loader;
	
	public RingtoneSearchLoader(IconEntry cat) {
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
		String title = category.getName();
        // The entry's value is appended directly after the query mark and used as the query string
        // unchanged.
        String url = "Ringtones/Search.ashx?" + category.getValue();
		
		loader = new ChannelListForm(url, RingtoneMenu.getInstance(), title, 50);
		loader.enableFullView();
		loader.reload();
	}
}
