package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Commands of the eD2k search results (ItemListCanvas): the selected item is downloaded, back
 * returns to the search form.
 */
public final class FileListController implements CommandListener {

	/**
	 * Picture of a song that has none of its own.
	 */
	public static Image placeholderImage = ImageCache.getInstance().loadImage("/default_music.png");

	private static FileListController instance;

	private Command downloadCommand;
	private Command backCommand;
	private BaseItem current;

	private FileListController() {
		downloadCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.OK, 1);
		backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		ItemListCanvas.getInstance().setCommandListener(this);
	}

	public static FileListController getInstance() {
		if (instance == null) {
			instance = new FileListController();
		}
		return instance;
	}

	/**
	 * The selection moved to item; the canvas gets the commands again (clear() drops them).
	 */
	public void updateCommands(BaseItem item) {
		current = item;
		ItemListCanvas canvas = ItemListCanvas.getInstance();
		canvas.removeCommand(downloadCommand);
		canvas.removeCommand(backCommand);
		canvas.addCommand(downloadCommand);
		canvas.addCommand(backCommand);
	}

	/**
	 * Downloads the selected item and tells the result.
	 */
	public void confirmAction() {
		if (current == null) {
			return;
		}
		String[] texts = { "fsfl2", "fsfl1", "rerm2", "cmpwar" };
		int result = PurchaseManager.getInstance().enqueue(new DownloadTask(current), true);
		MobilBoom.getInstance().show(new Alert("", LocalizedStrings.getInstance().getString(texts[result]), null, AlertType.INFO));
	}

	public void commandAction(Command c, Displayable d) {
		if (c == downloadCommand) {
			confirmAction();
		} else if (c == backCommand) {
			MobilBoom.getInstance().show(SearchForm.getInstance());
		}
	}
}
