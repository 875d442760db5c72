/*
 * Lists the server's channels by name and icon, and for the selected channel opens its item list
 * or a recommend screen. On the first show, loadChannels puts up a progress screen from a separate
 * thread and requests the channel list. The callback fills the rows and sets loaded; after that,
 * onShow only redisplays the form. The channels array and itemLists share their indices with the
 * list rows.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.RecommendForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class BrowseForm extends BaseForm implements CommandListener {

	private ChannelItem[] channels;
	private Command backCommand;
	private Command subscribeCommand;
	private Command recommendCommand;
	/**
	 * Set only after a successful decode, so a failed load leaves it false and the next onShow
	 * retries.
	 */
	private boolean loaded = false;
	/**
	 * Holds one item list per channel, created lazily on the first subscribe and reused after
	 * that.
	 */
	private ChannelListForm[] itemLists;
	/**
	 * Selection seen on the previous UP/DOWN press; recommendCommand is present only while this is
	 * not row 0.
	 */
	private int lastSelected = 0;
	private Displayable parent;

	public BrowseForm(final Displayable parent) {
		super(LocalizedStrings.getString("brws"), false);
		subscribeCommand = new Command(LocalizedStrings.getString("mssl"), Command.OK, 1);
		backCommand = new Command(LocalizedStrings.getString("back"),Command.BACK, 1);
		recommendCommand = new Command(LocalizedStrings.getString("rcmd"), Command.OK, 2);
		this.parent = parent;
		addCommand(subscribeCommand);
		addCommand(backCommand);
		addCommand(MobilBoom.getInstance().getHelpCommand());
		setCommandListener(this);
		setDefaultCommand(subscribeCommand);
	}

	public final void onShow() {
		if(!loaded) {
			loadChannels();
		} else {
			MobilBoom.getInstance().show(this);
		}
	}

	/**
	 * This method Obtains the channel list to demonstrate to user.
	 */
	private void loadChannels() {
		(new Thread(new BrowseChannelsLoader(this))).start();
		// The reply comes back through the callback into onChannelsReceived. The main screen width
		// minus 4 goes with the request.
		ServerRequests.getChannelsBrowse(new ByteCallback() {

			public void onData(final byte[] data) {
	            onChannelsReceived(data);
            }
						   }, MobilBoom.getInstance().getMainScreen().getWidth()-4);
	}

	/**
	 * Updates recommend action related with selection change events.
	 */
	private void updateRecommendCommand() {
		// Commands change only when the selection crosses row 0. Moving from 0 to 1 adds the
		// command, 2 to 0 removes it, and 1 to 2 changes nothing, so it is never added twice.
		if(getSelectedIndex() == 0 && lastSelected != 0) {
			removeCommand(recommendCommand);
		} else if (getSelectedIndex() != 0 && lastSelected == 0) {
			addCommand(recommendCommand);
		}
		lastSelected = getSelectedIndex();
	}

	protected final synchronized void keyPressed(final int keyCode) {
		super.keyPressed(keyCode);
		if(getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN)
			updateRecommendCommand();
    }

	private void onChannelsReceived(final byte[] data) {
		Object response = PacketParser.decode(data);
		// Failure shows the not-available screen over the main screen and keeps the form unloaded.
		if(response instanceof ErrorResponse || response == null) {
			DebugLog.log("Critical error in Browsing ! ");
			ChannelListScreen.getInstance().showNotAvailable(MobilBoom.getInstance().getMainScreen());
			return;
		}
		channels = (ChannelItem[]) response;
		// Rows are added in channel order, so getSelectedIndex() indexes both channels and
		// itemLists directly.
		itemLists = new ChannelListForm[channels.length];
		Image defaultIcon = null;
		defaultIcon = ImageCache.getInstance().loadImage("/" + "channels.png");
		//Adding channel names.
		for (int i = 0; i < channels.length; i++) {
			// Any channel without an icon of its own uses the shared channels.png image.
			addItem(channels[i].getName(), "", channels[i].getIcon()==null? defaultIcon :  channels[i].getIcon());
        }
		loaded = true;
		MobilBoom.getInstance().show(this);
    }

	public final void commandAction(
            final Command c,final Displayable d) {
		if(c == backCommand) {
			MobilBoom.getInstance().show(parent);
		} else if(c == subscribeCommand)
			subscribe();
		else if(c == recommendCommand)
			openChannelDetail();
		else if(c == MobilBoom.getInstance().getHelpCommand())
			MobilBoom.getInstance().showHelp(LocalizedStrings.getString("brwhp"), this);
    }

	/**
	 * Performs subscription when user selects "Subscribe" action.
	 */
	private void subscribe() {
		final String disclaimer = FileInfoStore.getInstance().getAdultDisclaimer();
		// A channel at position 250 needs a stored disclaimer answer. If there is none, the user
		// confirms first. Accepting opens the items and stores "Yes", so later subscriptions skip
		// the prompt. Declining returns to this form.
		if (channels[getSelectedIndex()].getPosition() == 250 &&
		        disclaimer == null) {
			ConfirmForm disc = new ConfirmForm(LocalizedStrings.getString("addisc"),
			        new BooleanCallback() {
				public void onToggled(final boolean value) {
					if(value) {
						openChannelItems();
						FileInfoStore.getInstance().setAdultDisclaimer("Yes");
					} else {
						MobilBoom.getInstance().show(BrowseForm.this);
					}
				}

			}, parent, true);
			MobilBoom.getInstance().show(disc);
			return;
		}
		openChannelItems();
	}

	private void openChannelItems() {
		if(itemLists[getSelectedIndex()] == null) {
			// The channel's position becomes the ChannelId query value; the list is built once and
			// reloaded on every later subscribe.
			itemLists[getSelectedIndex()] = new ChannelListForm("upload/GetChannelItems.ashx?ChannelId="+channels[getSelectedIndex()].getPosition(),this,channels[getSelectedIndex()].getName());
		}
		itemLists[getSelectedIndex()].reload();
	}

	private void openChannelDetail() {
		// The currently displayed screen becomes the recommend form's return target.
		RecommendForm recom = new RecommendForm(MobilBoom.getDisplay().getCurrent());
		recom.setChannel(channels[getSelectedIndex()]);
		MobilBoom.getInstance().show(recom);
	}

	/**
	 * Static accessor that other classes in this package use to reach the form's return screen.
	 */
	static Displayable getParentScreen(final BrowseForm form) {
		return form.parent;
	}
}
