/*
 * Shows a profile's friends feed as a full-view ChannelListForm, built on the first show and
 * reloaded on later ones. It registers itself as item listener but ignores every forwarded
 * command.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This form shows friends channel.<br>
 * This screen is a paged channel list.
 * 
 */
public final class InvitesScreen implements CommandListener {

	private ChannelListForm list;
	private Displayable parent;
	private ProfileInfo profile;

	public InvitesScreen(final ProfileInfo profileData,
            final Displayable prevScreen) {
		this.parent = prevScreen;
		this.profile = profileData;
	}

	public final void show() {
		if(list != null) {
			list.setItemListener(this);
			list.enableFullView();
			list.reload();
		} else {
			// The profile's user status text is placed in the vimei query parameter.
			loadFriends(profile.getUserStatusText());
		}
	}

	private void loadFriends(final String vimeis) {
		// Requests garbage collection before the list is allocated.
		System.gc();
		list = new ChannelListForm("profiles/GetFriendsItems.ashx?vimei="+vimeis,parent,"Friends channel");
		list.enableFullView();
		list.setItemListener(this);
		list.reload();
    }

	/**
	 * Empty on purpose: commands the list forwards here have no effect.
	 */
	public final void commandAction(
            final Command c,
	        final Displayable d) {
    }
}
