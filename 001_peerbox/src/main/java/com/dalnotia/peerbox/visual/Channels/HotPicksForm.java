/*
 * Shows the hot-picks feed as a full-view ChannelListForm, created on the first show and reloaded
 * on later ones, with the help command as its only extra command. This object is the list's item
 * listener, so it receives every command the list does not handle itself.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class will show Hot Picks channel as a channel list.
 * 
 */
public final class HotPicksForm implements CommandListener {

	private ChannelListForm hotPicsList;
	private Displayable parent;
	private Command[] commands;

	public HotPicksForm(final Displayable parent) {
		this.parent = parent;
		commands = new Command[1];
		commands[0] = MobilBoom.getInstance().getHelpCommand();
	}

	/**
	 * This method will show Hot Picks list.
	 */
	public final void show() {
		// Both branches apply the same setup before reload, so the list always has full view, the
		// help command and this listener.
		if(hotPicsList != null) {
			hotPicsList.enableFullView();
			hotPicsList.setExtraCommands(commands);
			hotPicsList.setItemListener(this);
			hotPicsList.reload();
		} else {
			loadHotPics();
		}
	}

	/**
	 * This method loads Hot picks into channel list.
	 */
	private void loadHotPics() {
		hotPicsList = new ChannelListForm("upload/GetHotPics.ashx?", parent, LocalizedStrings.getString("htpks"));
		hotPicsList.enableFullView();
		hotPicsList.setExtraCommands(commands);
		hotPicsList.setItemListener(this);
		hotPicsList.reload();
    }

	public final void commandAction(
            final Command c,final Displayable d) {
		// Every forwarded command shows the hot-picks help, passing the screen the command came
		// from.
		MobilBoom.getInstance().showHelp(LocalizedStrings.getString("htpcsh"), d);
    }
}
