package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Screen listing the new releases fetched from the catalog.
public final class CollectionScreen extends BaseScreen implements
		CommandListener, Runnable {

	private CatalogClient catalog;
	private Command selectCommand; // The SELECT command...

	private Command backCommand; // The BACK command...

	private Command homeCommand; // The HOME command...

	private Command downloadsCommand; // Opens the downloads screen
	private Navigator navigator;
	private PromoItem[] releases;
	private int albumDetailsMode = 1;


	public boolean loaded = false;

	/**
	 * When getNewReleases returns null, the unavailable notice is shown, loaded stays false and
	 * the constructor returns with no items and no commands.
	 */
	public CollectionScreen(CatalogClient c, Navigator nav,
			Image bkgImg, Image footImg, Image logoImg) throws Exception {
		super(LocalizedStrings.getInstance().getString("nwrls"),
				bkgImg, footImg, logoImg, false, nav
						.showingAltList);
		navigator = nav;

		catalog = c;
		// The catalog fetch runs inside the constructor, so creating this screen blocks until the
		// releases arrive.
		releases = catalog.getNewReleases();
		if (releases == null) {
			EntryListForm.showUnavailable(nav
					.getRememberedScreen());
			return;
		}
		// Callers check loaded to tell a filled screen from one that found no releases.
		loaded = true;
		// Fill this section with new releases.

		for (int i = 0; i < releases.length; i++) {
			// Both branches pass the same values, since the image data is null in the first
			// branch; each row shows both names.
			if (releases[i].getImageData() == null)
				add(releases[i].getName(), releases[i].getName2(),
						null);
			else
				add(releases[i].getName(), releases[i].getName2(),
						releases[i].getImageData());
		}

		// Adjust the menu commands...
		LocalizedStrings strings = LocalizedStrings
				.getInstance();
		selectCommand = new Command(
				strings.getString("mssl"),
				Command.OK, 1);

		strings = LocalizedStrings
				.getInstance();
		backCommand = new Command(strings
				.getString("back"),
				Command.BACK, 2);

		// Adjust the menu commands...
		strings = LocalizedStrings
				.getInstance();
		homeCommand = new Command(strings
				.getString("bckh"),
				Command.OK, 1);
		strings = LocalizedStrings
				.getInstance();
		downloadsCommand = new Command(strings
				.getString("gtdwn"),
				Command.ITEM, 1);

		// Set up the screen...
		addCommand(selectCommand);

		addCommand(backCommand);
		addCommand(homeCommand);
		addCommand(downloadsCommand);

		setCommandListener(this);
		super.defaultCommand = selectCommand;

		// The constructor makes itself the current display once it has filled successfully.
		Navigator.getDisplay().setCurrent(this);
	}

	/**
	 * Re-fetches the releases into the array but does not rebuild the drawn items.
	 */
	public final void run() {

		releases = catalog.getNewReleases();
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		// ...pick up the selected item (if an item is selected) and
		// then reset the selection, ready for the next process...
		final Integer index = new Integer(
				getSelectedId());
		clearSearch();

		if (command == homeCommand) {
			MobilBoom.getInstance().show(
					MobilBoom.getInstance().getMainScreen());
			return;
		}
		if (command == backCommand) {
			// A null section is passed to showSection on BACK.
			navigator.showSection(null);
			return;
		}
		if (command == downloadsCommand) {
			MobilBoom
					.getInstance()
					.show(PurchaseManager.getInstance());
			return;
		}
		// Without items the releases index below would be out of range.
		if (getCount() == 0)
			return;

		DebugLog.log("index=" + index);

		DebugLog.log("type "
				+ releases[index.intValue()]
						.getType());
		DebugLog.log("type2 "
				+ releases[index.intValue()]
						.getType2());

		// Compared by exact name; the flag is captured before the thread starts.
		final boolean isVariousArtists = releases[index
				.intValue()].getName().equals(
				"Various Artists");
		// ...show the album entry...
		if (releases[index.intValue()].getType() == 1) { 
			// album
			navigator.rememberCurrent();
			// The thread reads releases when it runs, so a run() re-fetch that happens in between
			// changes which entry it sees.
			new Thread() { // Run the UI call off-thread
				public final void run() {
					navigator.showAlbumDetails(
							releases[index.intValue()
									].getId(),
							albumDetailsMode,
							isVariousArtists);
				}
			}.start();
		}
		// ...show the album entry...
		else if (releases[index.intValue()].getType2() == 1) {
			navigator.rememberCurrent();
			new Thread() { // Run the UI call off-thread
				public final void run() {
					navigator.showAlbumDetails(
							releases[index.intValue()
									].getId2(),
							albumDetailsMode,
							isVariousArtists);
				}
			}.start();
		}
	} // End of commandAction
} // End of CollectionScreen class
