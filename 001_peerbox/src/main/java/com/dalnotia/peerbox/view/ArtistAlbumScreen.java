/*
 * Builds a selectable list from a Section: first one row per Category in its entries, then one row
 * per Artist in its alternate entries, each labelled with CatalogClient.getCategoryName of the
 * item's id. Select, back and help commands are registered, with this screen as their listener. On
 * a command, help opens the help text. Otherwise the selected index is read before the selection
 * is reset, back returns to the main screen, and the selected row's title is compared with four
 * ResourceKeys values to choose a Navigator screen, which opens on a new thread after
 * navigator.rememberCurrent.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Artist;
import com.dalnotia.peerbox.domain.Category;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Section;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.ResourceKeys;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Lists the categories and the artists of a section.
public final class ArtistAlbumScreen extends BaseScreen implements
        CommandListener {
    private Command selectCommand; // The SELECT command...

    private Command backCommand; // The BACK command...

    private Navigator navigator;

    private Section section;

    public ArtistAlbumScreen(CatalogClient c, Section section, Navigator nav,
            Image bkgImg, Image footImg, Image logoImg) {
        super(LocalizedStrings.getInstance().getString("bnscl"),
                bkgImg, footImg, logoImg, true, nav.showingAltList);
        navigator = nav;
        this.section = section;

        // Category rows come first, so a row index below the entry count names a category and
        // later rows name artists.
        Vector items = section.getEntries();

        for (int i = 0; i < items.size(); i++) {
            Category cat = (Category) (items.elementAt(i));
            String name = CatalogClient
                    .getCategoryName(cat.getId());

            // Null second text and null image make a plain one-line row.
            add(name, null, null);
        }

        items = section.getAltEntries();

        for (int i = 0; i < items.size(); i++) {
            Artist artist = (Artist) (items.elementAt(i));
            String name = CatalogClient
                    .getCategoryName(artist.getId());
            add(name, null, null);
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

        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());

        setCommandListener(this);
        defaultCommand = selectCommand;
    }

    public final void commandAction(Command command,
            Displayable displayable) {
        // Help is handled before the selection is read and cleared, so asking for help leaves the
        // list as it was.
        if (command == MobilBoom.getInstance().getHelpCommand()) {
            // Help required, so show the help screen for this...
            MobilBoom.getInstance().showHelp(
                    LocalizedStrings.getInstance()
                            .getString("bnshlp"),
                    this);
            return;
        }

        // ...pick up the selected item (if an item is selected) and
        // then reset the selection, ready for the next process...
        final Integer index = new Integer(
                getSelectedId());
        clearSearch();

        if (command == backCommand) {
            MobilBoom.getInstance().show(
                    MobilBoom.getInstance().getMainScreen());
            return;
        }
        // An empty list ignores select; back has already been handled above, so it still works
        // with no rows.
        if (getCount() == 0)
            return;

        DebugLog.log("index=" + index);

        // The title is final so the worker threads can capture it; the later branches call
        // getItemTitle again with the same index and get this same title.
        final String key = getItemTitle(index.intValue());
        // This key is looked up with findEntry among the section's entries, while the keyFive
        // branch below uses findAltEntry, which searches the artist list.
        if (ResourceKeys.keySix.equals(key)) {
            // The current screen is remembered on the calling thread before the worker starts, so
            // it is recorded before navigation begins.
            navigator.rememberCurrent();
            // commandAction returns at once while the Navigator call runs on the new thread.
            new Thread() { // Run the UI call off-thread

                public final void run() {
                    navigator.showChartList(
                            section
                                    .findEntry(key),
                            section);
                }
            }.start();
            return;
        }

        if (ResourceKeys.keyFive
                .equals(getItemTitle(index.intValue()))) {
            navigator.rememberCurrent();
            new Thread() { // Run the UI call off-thread
                public final void run() {
                    navigator
                            .showPlaylistBrowse(section
                                    .findAltEntry(key),
                                    section);
                }
            }.start();
            return;
        }

        // Recent and search screens take no section, so only the title match matters here.
        if (ResourceKeys.keyNine
                .equals(getItemTitle(index.intValue()))) {
            navigator.rememberCurrent();
            new Thread() {
                public final void run() {
                    navigator.showRecent();
                }
            }.start();
            return;
        }

        if (ResourceKeys.keyTen
                .equals(getItemTitle(index.intValue()))) {
            navigator.rememberCurrent();
            new Thread() {
                public final void run() {
                    navigator.showSearch();
                }
            }.start();
            // A title matching none of the four keys falls through, and select then does nothing.
            return;
        }
    } // End of commandAction
} // End of ArtistAlbumScreen class
