package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Page;
import com.dalnotia.peerbox.domain.Section;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Lists the sections of the root catalog page.
public final class MainMenuScreen extends BaseScreen implements
		CommandListener {

	private Command selectCommand; // The SELECT command...

	private Command backCommand; // The BACK command...

	private Navigator navigator;

	private Page menu;

	public final Page getMenu() {
		return menu;
	}

	public MainMenuScreen(CatalogClient c,
			Navigator nav, Image bkgImg,
			Image footImg, Image logoImg) {
		super("Main menu", bkgImg, footImg,
				logoImg, true, nav
						.showingAltList);
		navigator = nav;

		// Root entry 0; on null the catalog-unavailable notice is shown over the main screen, and
		// this screen keeps only its title, with no items, commands or listener.
		menu = c.getCatalogEntry(0L);
		if (menu == null) {
			EntryListForm.showUnavailable(MobilBoom.getInstance().getMainScreen());
			return;

		}

		// The root page id is recorded as the catalog's root version.
		c.setRootVersion(menu.getId());
		Vector items = menu.getItems();

		for (int i = 0; i < items.size(); i++) {
			Section s = (Section) (items
					.elementAt(i));

			// Sections are listed in the order they come, with id 1 and id 0 each given a
			// localized label; any other id adds no row.
			if (s.getSectionId() == 1) {
				LocalizedStrings strings = LocalizedStrings
						.getInstance();
				add(strings
						.getString("ctgtl"),
						null, null);
			}
			if (s.getSectionId() == 0) {
				LocalizedStrings strings = LocalizedStrings
						.getInstance();
				add(strings
						.getString("bnscl"),
						null, null);
			}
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

		// Set up the screen...
		addCommand(selectCommand);
		addCommand(backCommand);
		addCommand(MobilBoom.getInstance().getHelpCommand());

		// Set both before and after the listener; the second assignment repeats the first.
		super.defaultCommand = selectCommand;
		setCommandListener(this);
		super.defaultCommand = selectCommand;
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		if (command == MobilBoom.getInstance().getHelpCommand()) {
			// Help required, so show the help screen for this...
			MobilBoom
					.getInstance()
					.showHelp(LocalizedStrings.getInstance()
							.getString("ctlhp"),
							this);
			return;
		}

		// Ok, other buttons...
		clearSearch();
		if (command == backCommand) {
			MobilBoom.getInstance().show(
					MobilBoom.getInstance().getMainScreen());
			return;
		}

		int index = getSelectedId();

		DebugLog.log("index=" + index);

		int choice = index;

		// Row 0 opens the first section and row 1 the second, as genre; this assumes rows match
		// menu items one to one.
		switch (choice) {
		case 0:
			navigator.showSection((Section) (menu
					.getItems().elementAt(0)));
			return;
		case 1:
			navigator.showGenreSection((Section) (menu
					.getItems().elementAt(1)));
			break;
		}
	} // End of commandAction
} // End of MainMenuScreen class
