/*
 * Shows the user's inbox of text, file and other messages as a list, and handles the commands of
 * the screens opened from it. Messages are kept newest first in one Vector, saved through
 * FileInfoStore after each add, read or delete, and restored at construction. When a connection is
 * allowed, reloadFromServer fetches new messages, puts them on top and caps the inbox at 30. List
 * rows match the Vector index for index, and unreadCount starts or stops the main screen's mailbox
 * timer, while openContent sends items through confirmation, billing and the download queue.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MessageRecord;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;
import com.dalnotia.peerbox.visual.RingTones.RingtoneMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class MessageInbox extends BaseForm implements CommandListener
{
	/**
	 * MessageRecord objects, newest first; element i is shown as row i, and showDetails relies on
	 * this to update a row's icon.
	 */
	private Vector messages;
	/**
	 * False while a server reply is awaited; isLoading returns it, so true means the list is
	 * ready.
	 */
	private boolean loading = false;
	private Command deleteCommand;
	private Command backCommand;
	private Command detailsCommand;
	private Command returnCommand;
	private Command purchaseCommand;
	private Command downloadCommand;
	
	private Image newFileIcon;
	private Image oldFileIcon;
	private Image newMessageIcon;
	private Image oldMessageIcon;
	private FileInfoStore fstore;
	
	/**
	 * Number of messages still flagged new; the mailbox timer is started when it is nonzero and
	 * stopped when it drops below 1.
	 */
	private int unreadCount = 0;
	
	private Command prevCommand;
	private Command nextCommand;
	private Command forwardCommand;
	/**
	 * Written only through this class's setSelectedIndex and read only by hasUnread; the list's
	 * own selection belongs to the base form.
	 */
	private int selectedIndex = 0;

	/**
	 * Constructor.
	 **/
	public MessageInbox()
	{
		super(LocalizedStrings.getInstance().getString("msgbx"), 
				MobilBoom.getInstance().getMainScreen().getTopBackground(), 
				MobilBoom.getInstance().getMainScreen().getBottomBackground(),
				MobilBoom.getInstance().getMainScreen().getTitleBackground(), false);

		// Must exist before initialize runs, because rebuildCommands reads its size.
		messages = new Vector();
		setCommandListener(this);

		initialize();
	}

	private void initialize()
	{
		// Runs while the Vector is still empty, so only back and help are added; details and
		// delete come once the list is rebuilt with messages.
		rebuildCommands();
		// loading start
		loadMessages();

		// Offline no server reply will come, so the stored messages are shown and marked loaded at
		// once; online this waits for reloadFromServer.
		if (!SettingsManager.getInstance().isConnectionAllowed())
		{
			loading = true;
			rebuildList();
			if (unreadCount != 0)
			{
				MobilBoom.getInstance().getMainScreen().startMailboxTimer();
			}
		}
	}

	/**
	 * Sets selected item index
	 * @param index the value to set;
	 */
	public void setSelectedIndex(int index)
	{
		// Only records the value for hasUnread; showNextMessage and showPreviousMessage call
		// super.setSelectedIndex to move the list selection itself.
		selectedIndex = index;
	}

	/**
	 * refreshes title
	 */
	public void refreshTitle()
	{
		setTitle(LocalizedStrings.getInstance().getString("msgbx"));
	}

	public void clearCommands()
	{
		// Dropping these makes the getters create them again, for example with labels in a newly
		// applied language.
		prevCommand = null;
		nextCommand = null;
		downloadCommand = null;
		purchaseCommand = null;
		returnCommand = null;
	}

	public void rebuildCommands()
	{
		// The old commands are removed before new ones are made from current strings, so a rebuild
		// doesn't leave duplicates on screen.
		removeCommand(backCommand);
		removeCommand(detailsCommand);
		removeCommand(deleteCommand);
		backCommand = null;
		detailsCommand = null;
		deleteCommand = null;
		backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		detailsCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.OK, 1);
		deleteCommand = new Command(LocalizedStrings.getInstance().getString("delcmd"), Command.OK, 3);
		
		// Details and delete act on an element of the Vector, so they are offered only when
		// messages exist.
		if (this.messages.size() != 0)
		{
			addCommand(detailsCommand);
			addCommand(deleteCommand);
		}
		addCommand(backCommand);
		addCommand(MobilBoom.getInstance().getHelpCommand());
		setDefaultCommand(detailsCommand);
	}

	/**
	 * Sends getMessages to server.
	 */
	public void reloadFromServer()
	{
		// sending getMessages command to server
		if (!SettingsManager.getInstance().isConnectionAllowed())
		{
			return;
		}
		// Reset to false until the server reply is handled; the callback sets it back to true even
		// when data is null. Offline it stays true, so the stored list shows at once.
		loading = false;

		// On null data or a failed decode the stored list is still rebuilt and the timer checked;
		// on success addDownloadedMessages does the rebuild.
		ServerRequests.getMessages(new ByteCallback() {
			public void onData(byte[] data)
			{
				boolean added = false;
				if (data != null)
				{
					try
					{
						DebugLog.log("Message bytes: " + ByteUtil.toHexString(data));
						// A reply that decodes to something other than a Vector throws
						// ClassCastException, and a null result throws on size(); the
						// RuntimeException handler catches both.
						addDownloadedMessages((Vector) PacketParser.decode(data));
						added = true;
					}
					catch (RuntimeException e)
					{
						DebugLog.log("Can't read messages : " + e.toString());
					}
				}
				if (!added)
				{
					rebuildList();
					if (unreadCount != 0)
					{
						MobilBoom.getInstance().getMainScreen().startMailboxTimer();
					}
				}
				loading = true;
				// Resets only the field hasUnread reads, not the list selection.
				setSelectedIndex(0);
			}
		});
	}

	/**
	 * Called then new messages received
	 * @param newMessages new messages;
	 */
	private void addDownloadedMessages(Vector newMessages)
	{

		DebugLog.log("Messages were downloaded from the server. " + newMessages.size() + " messages");

		/*
		 * Checking for maximum number of messages
		 */
		if (newMessages.size() + this.messages.size() > 30)
		{
			trimOldMessages(newMessages.size());
		}

		// new messages go to the top of the list, keeping their order
		for (int i = newMessages.size() - 1; i > -1; i--)
		{
			// Inserting c, then b, then a at index 0 turns a received batch a, b, c into the first
			// three rows in that same order.
			messages.insertElementAt(newMessages.elementAt(i), 0);
			// Every downloaded message is counted as unread, without checking isNew.
			unreadCount++;
		}


		if (unreadCount != 0)
		{
			MobilBoom.getInstance().getMainScreen().startMailboxTimer();
		}

		DebugLog.log("Saving messages after receiving");
		saveMessages();

		rebuildList();
	}

	private void trimOldMessages(int count)
	{
		DebugLog.log("Maximum number of messages in inbox reached." 
					 + "Going to delete old messages");
		// Removes stored plus incoming minus 30 messages, taken from the end of the Vector, where
		// the oldest sit.
		int delete = messages.size() + count - 30;
		DebugLog.log("" + delete + " messages will be deleted");
		for (int i = 0; i < delete; i++)
		{
			MessageRecord message = (MessageRecord) messages.lastElement();
			messages.removeElement(message);
		}
	}

	/**
	 * Tells whether the message list has been loaded.
	 *
	 * @return true once the message list is loaded, otherwise false.
	 */
	public boolean isLoading()
	{
		return loading;
	}

	/**
	 * Rebuilds the list rows from the messages
	 */
	private void rebuildList()
	{
		DebugLog.log("Rebuilding list of messages in Inbox");
		// Rows are rebuilt from scratch in Vector order, which keeps row and message indexes
		// aligned.
		clearElements();
		Image icon = null;
		String shortText = "";
		for (int i = 0; i < messages.size(); i++)
		{
			icon = getIconFor((MessageRecord) messages.elementAt(i));
			// TODO: remove this hardcode
			if (((MessageRecord) messages.elementAt(i)).getType() == 2)
			{
				// Type 2 rows show this fixed label instead of a sender name.
				shortText = "PeerBox";
			}
			else
			{
				shortText = ((MessageRecord) messages.elementAt(i)).getSenderName();
			}
			String text = ((MessageRecord) messages.elementAt(i)).getText();
			// A leading '>' is dropped only from the displayed text; the stored message keeps it.
			if (text.startsWith(">"))
			{
				text = text.substring(1);
			}
			addItem(shortText, text, icon);
		}
		// Runs after the rebuild so that details and delete match the new message count.
		updateCommands();
		repaint();
	}

	private Image getIconFor(MessageRecord message)
	{
		Image result = null;
		// Type 1 gets the message icons, type 5 the trivia images and every other type the file
		// icons, each in a new or read variant chosen by isNew.
		switch (message.getType())
		{
			case 1:
			{
				result = message.isNew() ? getNewMessageIcon() : getOldMessageIcon();
				break;
			}
			case 5:
			{
				result = message.isNew() ? ImageCache.getInstance().loadImage("/msg_trivia_new.png") : ImageCache.getInstance().loadImage("/msg_trivia.png");
				break;
			}
			default:
			{
				result = message.isNew() ? getNewFileIcon() : getOldFileIcon();
				break;
			}
		}
		return result;
	}

	private void updateCommands()
	{
		// Removing first keeps the commands from being added twice.
		removeCommand(detailsCommand);
		removeCommand(deleteCommand);
		if (messages.size() != 0)
		{
			addCommand(detailsCommand);
			addCommand(deleteCommand);
		}
	}

	/**
	 * Handles the commands of the inbox and of its message screens.
	 *
	 * @param c Command object.
	 * @param d Displayable object.
	 */
	public void commandAction(Command c, Displayable d)
	{
		// Commands are compared by reference; each getter below returns one cached object, so the
		// comparisons match whichever screen added that command.
		if (c == backCommand)
		{
			MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
		}
		else if (c == detailsCommand)
		{
			showDetails();
		}
		else if (c == getBackCommand())
		{
			MobilBoom.getInstance().show(this);
		}
		else if (c == getDetailsCommand() || c == getBuyCommand())
		{
			if (!SettingsManager.getInstance().isConnectionAllowed())
			{
				// Offline, pending action 6 is recorded with MobilBoom and an alert is shown
				// instead of opening content.
				MobilBoom.getInstance().setPendingAction(6);
				MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
			}
			else
			{
				openContent();
			}
		}
		else if (c == this.deleteCommand)
		{
			deleteMessage();
		}
		else if (c == this.getNextCommand())
		{
			showNextMessage();
		}
		else if (c == this.getPreviousCommand())
		{
			showPreviousMessage();
		}else if (c == getForwardCommand())
		{
			openDetailsScreen(d);
		}
		else if (c == MobilBoom.getInstance().getHelpCommand())
		{
			MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("mlbhp"), d);
		}
	}

	/**
	 * Tells whether there are unread messages.
	 *
	 * @return False if the unread count and the selected index are both 0, otherwise true.
	 */
	public boolean hasUnread()
	{
		if (unreadCount == 0 && selectedIndex == 0)
		{
			return false;
		}
		return true;
	}

	private void showDetails()
	{
		DebugLog.log("Showing message details");
		// Precondition: at least one message exists and the base form's selection lies within the
		// Vector; the details command is only offered when messages exist.
		MessageRecord message = (MessageRecord) messages.elementAt(getSelectedIndex());

		// A message with item id 0 can still be opened offline; a message blocked here stays new.
		if (!SettingsManager.getInstance().isConnectionAllowed() && message.getItemId() != 0)
		{
			MobilBoom.getInstance().setPendingAction(6);
			MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
		}
		else
		{
			// Marking read updates the row's icon in place, which works because rows and messages
			// share indexes.
			if (message.isNew())
			{
				message.setNew(false);
				//Sets new icon.
				((ListItemIcon) items.elementAt(getSelectedIndex())).setIcon(getIconFor(message));
				unreadCount--;
				if (unreadCount < 1)
				{
					MobilBoom.getInstance().getMainScreen().stopMailboxTimer();
				}
				DebugLog.log("Going to save messages, after status changing");
				saveMessages();
			}
			if (message.getType() == 3 || message.getType() == 4
					|| message.getType() == 2 || message.getType() == 5)
			{
				// Example: with 4 messages and row 3 selected, hasNext is false and hasPrevious is
				// true.
				boolean hasNext = getSelectedIndex() != messages.size() - 1;
				boolean hasPrevious = getSelectedIndex() != 0;
				message.showFor(this,hasNext, hasPrevious);
			}
			else
			{
				// Stream-only messages open a channel item list; any other type apart from 1 is
				// only marked read here.
				if (message.isStreamOnly())
				{
					loadChannelItems(message);
				}
				else
				{
					if (message.getType() == 1)
					{
						boolean hasNext = getSelectedIndex() != messages.size() - 1;
						boolean hasPrevious = getSelectedIndex() != 0;
						message.showFor(this,hasNext, hasPrevious);
					}
				}
			}
		}
	}

	/**
	 * Forms next messageDetailsScreen
	 */
	private void showNextMessage()
	{
		if (getSelectedIndex() < messages.size() - 1)
		{
			// Moves the base form's selection, since this class's own setSelectedIndex only sets
			// the hasUnread field; showDetails then reads the new index.
			super.setSelectedIndex(getSelectedIndex() + 1);
			showDetails();
		}
	}

	/**
	 * Forms previous messageDetailsScreen
	 */
	private void showPreviousMessage()
	{
		if (getSelectedIndex() > 0)
		{
			super.setSelectedIndex(getSelectedIndex() - 1);
			showDetails();
		}
	}

	/**
	 * Deletes message, after confirm
	 */
	private void deleteMessage()
	{
		DebugLog.log("Deleting message from Inbox");
		// With no messages there is nothing to confirm.
		if (messages.size() == 0)
		{
			return;
		}
		String confirmMessage = LocalizedStrings.getInstance().getString("msdc");
		ConfirmForm f = new ConfirmForm(confirmMessage, new BooleanCallback() {
			public void onToggled(boolean toggled)
			{
				if (toggled)
				{
					// The index is read when the user confirms, so it refers to the row selected
					// at that moment.
					if (((MessageRecord) messages.elementAt(getSelectedIndex())).isNew())
					{
						unreadCount--;
						if (unreadCount < 1)
						{
							MobilBoom.getInstance().getMainScreen().stopMailboxTimer();
						}
					}
					messages.removeElement(messages.elementAt(getSelectedIndex()));
					rebuildList();
					DebugLog.log("Saving messages after delete");
					saveMessages();
				}
				// Either answer returns to the inbox.
				MobilBoom.getInstance().show(MessageInbox.this);
			}
		}, this, true);
		MobilBoom.getInstance().show(f);
	}

	private Image getNewFileIcon()
	{
		// Loaded once and cached; if loading fails the getter returns null and tries again on the
		// next call, as do the three icon getters below.
		if (newFileIcon == null)
		{
			try
			{
				newFileIcon = Image.createImage("/new_file_mes.png");
			}
			catch (IOException exc)
			{
				DebugLog.log("Can't load : new_file_mes.png");
			}
		}
		return newFileIcon;
	}

	private Image getOldFileIcon()
	{
		if (oldFileIcon == null)
		{
			try
			{
				oldFileIcon = Image.createImage("/old_file_mes.png");
			}
			catch (IOException exc)
			{
				DebugLog.log("Can't load : old_file_mes.png");
			}
		}
		return oldFileIcon;
	}

	private Image getNewMessageIcon()
	{
		if (newMessageIcon == null)
		{
			try
			{
				newMessageIcon = Image.createImage("/new_mes.png");
			}
			catch (IOException exc)
			{
				DebugLog.log("Can't load : new_mes.png");
			}
		}
		return newMessageIcon;
	}

	private Image getOldMessageIcon()
	{
		if (oldMessageIcon == null)
		{
			try
			{
				oldMessageIcon = Image.createImage("/old_mes.png");
			}
			catch (IOException exc)
			{
				DebugLog.log("Can't load : old_mes.png");
			}
		}
		return oldMessageIcon;
	}

	private void openContent()
	{
		// Kept so that a declined confirmation returns to the screen that was showing.
		final Displayable current = MobilBoom.getDisplay().getCurrent();

		// Ringtone tracks and media with type code 11 each use their own purchase or download
		// flow.
		if (((MessageRecord) messages.elementAt(getSelectedIndex())).getContent() instanceof TrackRecord)
		{
			RingtoneMenu.confirmPurchase((TrackRecord) ((MessageRecord) messages.elementAt(getSelectedIndex())).getContent(), current);
		}
		else if (((MessageRecord) messages.elementAt(getSelectedIndex())).getContent().getTypeCode() == 11)
		{
			ChannelListScreen.getInstance().confirmDownload(
				(MediaItem) ((MessageRecord) messages.elementAt(getSelectedIndex())).getContent(), this);
		}
		else
		{
			// While SettingsManager.enabled is false, items with an item id go to
			// EntryListForm.showConfirm instead.
			if (((MessageRecord) messages.elementAt(getSelectedIndex())).getItemId() != 0
					&& !SettingsManager.enabled)
			{
				EntryListForm.showConfirm();

			}
			else
			{
				MessageRecord m = (MessageRecord) messages.elementAt(getSelectedIndex());
				// Content is free when it has no item id or its content type is 5 or 10; only paid
				// content goes through purchaseItem.
				final boolean isFree = (m.getItemId() == 0) || (m.getContentType() == 5) || (m.getContentType() == 10);
				String confirmationMessage = LocalizedStrings.getInstance().getString("cnfpr1");
				// The prompt is string cnfpr1 followed by cnfpr3 when free or by cnfpr2 when paid.
				confirmationMessage += isFree ? LocalizedStrings.getInstance().getString("cnfpr3") : LocalizedStrings.getInstance().getString("cnfpr2") ;

				ConfirmForm f = new ConfirmForm(confirmationMessage, new BooleanCallback() {
					public void onToggled(boolean toggled)
					{
						if (toggled)
						{
							if (!isFree)
							{
								purchaseItem(current);
							}
							else
							{
								downloadItem(((MessageRecord) messages.elementAt(getSelectedIndex())).getContent(), true);
							}
						}
						else
						{
							MobilBoom.getInstance().show(current);
						}
					}
				}, this);

				if (!isFree)
				{
					// Paid content is expected to be a FileItem, whose song supplies the name -
					// artist title and the price line.
					Song song = ((FileItem) ((MessageRecord) messages.elementAt(getSelectedIndex())).getContent()).getSource();
					String title = song.getName() + " - " + song.getArtistName();
					f.showDetails(title, "" + LocalizedStrings.getInstance().getString("prc") + ": " + song.getPriceStr());
				}

				MobilBoom.getInstance().show(f);
			}
		}
	}

	private void purchaseItem(Displayable current)
	{
		// Checks run in order: already owned by song index, then queue capacity, then direct
		// queuing or billing.
		Song song = ((FileItem) ((MessageRecord) messages.elementAt(getSelectedIndex())).getContent()).getSource();
		// Aleady purchased alert.
		if (PurchaseManager.getInstance().contains(song.getIndex()))
		{
			
			Alert alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
			MobilBoom.getInstance().show(alert);
		}
		else if (!PurchaseManager.getInstance().hasCapacity())
		{
			Alert alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
			MobilBoom.getInstance().show(alert);
		}
		else
		{
			// A message without an item id skips billing and is queued directly.
			if (((MessageRecord) messages.elementAt(getSelectedIndex())).getItemId() == 0)
			{

				FileItem download = new FileItem(song);
				DownloadTask task = new DownloadTask(download);

				int result = PurchaseManager.getInstance().enqueue(task, true);
				Alert alert = null;
				// Enqueue results: 0 shows fsfl2, 1 fsfl1, 2 rerm2, 3 cmpwar; any other value
				// leaves the alert null.
				switch (result)
				{
					case 0:
					{
						alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
						break;
					}
					case 1:
					{
						alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"), null, AlertType.INFO);
						break;
					}
					case 2:
					{
						alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
						break;
					}
					case 3:
					{
						alert = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"), null, AlertType.INFO);
						break;
					}
					default:
					{
					}
				}
				MobilBoom.getInstance().show(alert);
			}
			else
			{
				// BillingManager.purchase gets the item id, formatted size, price and the current
				// screen; a true result starts the download and shows its result alert.
				try
				{
					// success alert
					if (BillingManager.purchase(
							((MessageRecord) messages.elementAt(getSelectedIndex())).getItemId(),
							((MessageRecord) messages.elementAt(getSelectedIndex())).getContent().getFormattedSize(),
							song.getPriceStr(),
							current))
					{
						downloadItem(((MessageRecord) messages.elementAt(getSelectedIndex())).getContent(), true);
					}
				}
				catch (BillingException e)
				{
					String confirmationMessage = "Unknown error in billing";
					// Code 7 still queues the download, without its alert, and swaps the generic
					// text for string alrdp; any other code shows the fixed English text.
					if (e.getCode() == 7)
					{
						downloadItem(((MessageRecord) messages.elementAt(getSelectedIndex())).getContent(), false);
						confirmationMessage = LocalizedStrings.getInstance().getString("alrdp");
					}
					ConfirmForm f = new ConfirmForm(confirmationMessage, new BooleanCallback() {
						public void onToggled(boolean toggled)
						{
							// Whatever the answer, the form leads back to the inbox.
							MobilBoom.getInstance().show(MessageInbox.this);
						}
					}, this, false);
					MobilBoom.getInstance().show(f);
				}
			}
		}
	}

	/**
	 * 
	 * @param source item to download
	 */
	private static void downloadItem(BaseItem source, boolean showResult)
	{
		// Uses no instance state; with showResult false the task is still queued, and a start
		// still reported, but no alert is shown.
		DownloadTask task = new DownloadTask(source);
		task.setSource(source);

		int result = PurchaseManager.
			getInstance().enqueue(task, true);

		Alert alert = null;
		switch (result)
		{
			case 0:
			{
				alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
				break;
			}
			case 1:
			{
				alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"), null, AlertType.INFO);
				// Only kind-0 sources are reported, cast to FileRecord for their hash and sent
				// with the current OTA server's host:port and name.
				if (source.getKind() == 0)
				{
					ServerRequests.reportEd2kDownloadStart(source.getDisplayName(), ((FileRecord) source).getHash(),
						source.getTypeCode(), SettingsManager.getInstance().getProtocolClient().currentOtaServer().getHost() + ":"
						+ SettingsManager.getInstance().getProtocolClient().currentOtaServer().getPort(),
						SettingsManager.getInstance().getProtocolClient().currentOtaServer().getName());
				}
				break;
			}
			case 2:
			{
				alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
				break;
			}
			case 3:
			{
				alert = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"), null, AlertType.INFO);
				break;
			}
			default:
			{
			}
		}
		if (showResult)
		{
			MobilBoom.getInstance().show(alert);
		}
	}

	private void saveMessages()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			for (int i = 0; i < messages.size(); i++)
			{
				// Each message's toString() form is written as UTF-8, back to back; loadMessages
				// reads the bytes back as blocks, each with a size header ending in '>'.
				dos.write(messages.elementAt(i).toString().getBytes("UTF-8"));
			}
			if (fstore == null)
			{
				// The store is fetched on first use by either save or load and kept after that.
				fstore = FileInfoStore.getInstance();
			}
			DebugLog.log("Messages line to save " + new String(bos.toByteArray(), "UTF-8"));
			fstore.saveSecondary(bos.toByteArray());
		}
		catch (IOException e)
		{
			DebugLog.log("Error in saving messages : " + e.toString());
		}
	}

	private void loadMessages()
	{
		if (fstore == null)
		{
			fstore = FileInfoStore.getInstance();
		}

		byte[] tmp = fstore.loadSecondary();
		if (tmp == null)
		{
			return;
		}
		try
		{
			DebugLog.log("Messages line to load " + new String(tmp, "UTF-8"));
		} catch (Exception e){ };
		
		int pos = 0;
		int blockSize = 0;
		// Each block skips 3 bytes, reads decimal size digits up to '>', then the block, then 4
		// more bytes. Example: pos 0, '>' at 6, digits 3..5 read 120, block bytes 7..126, next pos
		// 131. The loop stops when fewer than two bytes remain.
		while (pos < tmp.length - 1)
		{
			// each block has a size header that ends with '>'
			int last = pos;
			while (tmp[last] != 62)
			{
				last++;
			}
			try
			{
				blockSize = Integer.parseInt(new String(tmp, pos + 3, last - pos - 3, "UTF-8"));
				byte[] block = new byte[blockSize];
				System.arraycopy(tmp, last + 1, block, 0, blockSize);
				pos = last + 1 + blockSize + 4;
				MessageRecord message = new MessageRecord(block);
				messages.addElement(message);
				if (message.isNew())
				{
					unreadCount++;
				}
			}
			catch (Exception de)
			{
				// If the record fails after pos has moved past the header, that block is skipped
				// and parsing goes on with the next one.
				DebugLog.log("Can't load message : " + de.toString());
				// Without a usable size header the next block cannot be located.
				if (pos <= last)
				{
					break;
				}
			}
		}
		DebugLog.log("Message loading completed. " + messages.size() + " messages were loaded.");
	}

	private void loadChannelItems(MessageRecord message)
	{
		// The request path carries the message's item id; the form gets this path, this inbox and
		// string rcmdd, then reloads.
		String command = "upload/GetChannelItems.ashx?ChannelId=" + message.getItemId();
		ChannelListForm form = new ChannelListForm(command, this, LocalizedStrings.getInstance().getString("rcmdd"));
		form.reload();
	}

	public Command getBackCommand()
	{
		// Each getter creates its command once with the current localized label and returns that
		// same object afterwards, until clearCommands drops it.
		if (returnCommand == null)
		{
			returnCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		}
		return returnCommand;
	}

	public Command getDetailsCommand()
	{
		// Returns purchaseCommand, labelled with string bycm; commandAction treats it the same as
		// the command from getBuyCommand.
		if (purchaseCommand == null)
		{
			purchaseCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.OK, 1);
		}
		return purchaseCommand;
	}

	public Command getBuyCommand()
	{
		if (downloadCommand == null)
		{
			downloadCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.OK, 1);
		}
		return downloadCommand;
	}

	public Command getNextCommand()
	{
		if (nextCommand == null)
		{
			nextCommand = new Command(LocalizedStrings.getInstance().getString("nxtms"),Command.OK,4);
		}
		return nextCommand;
	}

	public Command getPreviousCommand()
	{
		if (prevCommand == null)
		{
			prevCommand = new Command(LocalizedStrings.getInstance().getString("prvms"),Command.OK,4);
		}
		return prevCommand;
	}

	public Command getForwardCommand()
	{
		if (forwardCommand == null)
		{
			forwardCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt") ,Command.OK,4);
		}
		return forwardCommand;
	}

	private void openDetailsScreen(Displayable d)
	{
		// Builds the screen for the selected message and gives it d, the screen the forward
		// command came from.
		MessageRecord messageToShow = (MessageRecord) messages.elementAt(getSelectedIndex());
		MessageDetailsScreen mds = new MessageDetailsScreen(messageToShow, d);
		MobilBoom.getInstance().show(mds);
	}
}
