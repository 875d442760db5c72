package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Displays the profile of a message's sender in a separate thread
 */
final class DialogTask implements Runnable {

	/** Screen to return to */
	private final Displayable displayable;

	/** Message whose sender is shown */
	private final MessageRecord manager;

	/**
	 * Constructs a dialog task for a message
	 * @param manager Message whose sender is shown
	 * @param displayable Screen to return to
	 */
	DialogTask(final MessageRecord manager, final Displayable displayable) {
		// Saving the payload
		this.manager = manager;
		this.displayable = displayable;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Sender information
		final ProfileInfo info = new ProfileInfo();
		// The nick, not the uid, is used as the profile key; showReplyView offers this only for
		// non-anonymous senders.
		info.setUserKey(manager.getSenderNick());
		// Content
    	final Command [] menu = new Command[1];
    	menu[0] = new Command(LocalizedStrings.getInstance().getString(
		"back"), Command.BACK, 1);
    	
    	// Adding the menu and displaying the profile
    	info.showDetails(new CommandListener() {
			public void commandAction(final Command arg0, final Displayable arg1) {
				// Only the back command is handled; any other command from the profile view is
				// ignored.
				if(arg0 == menu[0]) {
					// User wants to go back
					MobilBoom.getInstance().show(displayable);
				}
	    	}
		}, menu);
	} // run

}
