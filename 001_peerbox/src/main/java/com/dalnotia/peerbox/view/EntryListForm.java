/*
 * Builds a catalog menu whose rows are the category names of a section's entries followed by those
 * of its alternate entries, and routes the OK command by matching the focused row's title against
 * fixed resource keys. Each match hands the section and the looked-up entry to the Navigator,
 * mostly on a new thread after the Navigator remembers the current screen. Two static helpers show
 * one-button message canvases. One returns to whatever was on screen before it. The other returns
 * to a given screen and keeps MobilBoom's unavailableShown flag set while it is visible.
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Catalog menu listing the entries and alternate entries of a section.
 */
public final class EntryListForm extends BaseScreen implements CommandListener {

    private Command mainCommand, backCommand;
    private Navigator host;
    private Section entry;

    public EntryListForm(CatalogClient client,
                         Section entry,
                         Navigator host,
                         Image inactiveArrow,
                         Image activeTopArrow,
                         Image activeBottomArrow) {
        // The list-mode flag comes from the host's showingAltList, so this screen opens in the
        // same list style the navigator is using.
        super(LocalizedStrings.getInstance().getString("ctlrt"),
                inactiveArrow, activeTopArrow, activeBottomArrow, true,
                host.showingAltList);
        this.host = host;
        this.entry = entry;
        final Vector entries = entry.getEntries();
        String entity = null;
        // Rows are titled by the category name of each id rather than a display string.
        // commandAction relies on this, because it decides what to open by comparing the title
        // with ResourceKeys constants.
        for (int i = 0; i < entries.size(); i++) {
            entity = CatalogClient.getCategoryName(((Category) entries.elementAt(i)).getId());
            add(entity, null,null);
        }
        final Vector altEntries = entry.getAltEntries();
        entity = null;
        // Alternate entries are appended after the regular ones, so their rows always follow every
        // Category row in cursor order.
        for (int i = 0; i < altEntries.size(); i++) {
            entity = CatalogClient.getCategoryName(((Artist) altEntries.elementAt(i)).getId());
            add(entity, null, null);
        }
        mainCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);

        addCommand(mainCommand);
        addCommand(backCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());
        setCommandListener(this);
        // Setting defaultCommand to the select command means the base screen's default action
        // lands in the title-matching branch of commandAction.
        defaultCommand = mainCommand;
    }

    /**
     * Help and back are checked before the count test, so they work on an empty list. Any other
     * command, normally the select command, falls through to the title match. A title matching no
     * key does nothing.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("ctlhp"), this);
            return;
        } else if (c == backCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        } else if (getCount() == 0) {
            return;
        }
        final int index = getCursor();
        DebugLog.log("index=" + index);
        // The title is held in a final local so the anonymous threads below can use it for the
        // entry lookup after commandAction has returned.
        final String key = getItemTitle(index);
        // keyOne and keyTwo resolve through findEntry, while keyThree and keyFour resolve through
        // findAltEntry, matching the two lists the rows were built from.
        if (ResourceKeys.keyOne.equals(key)) {
            host.rememberCurrent();
            // The navigation call runs on a new thread, so commandAction returns without waiting
            // for the next screen to be produced. rememberCurrent is called first, on the calling
            // thread.
            new Thread() {

                public final void run() {
                    host.showAlbumList(
                            entry.findEntry(key), entry);
                }
            }.start();
        } else if (ResourceKeys.keyTwo.equals(getItemTitle(index))) {
            host.rememberCurrent();
            new Thread() {

                public final void run() {
                    host.showNewAlbumList(
                            entry.findEntry(key), entry);
                }
            }.start();
        } else if (ResourceKeys.keyThree.equals(getItemTitle(index))) {
            host.rememberCurrent();
            new Thread() {

                public final void run() {
                    host.showArtistBrowse(
                            entry.findAltEntry(key), entry);
                }

            }.start();
        } else if (ResourceKeys.keyFour.equals(getItemTitle(index))){
            // Unlike the other branches, this one calls the host on the calling thread and does
            // not call rememberCurrent first.
            final Artist artist = entry.findAltEntry(key);
            host.showGenreBrowse(artist, entry);
        }
        else if (ResourceKeys.keyEight.equals(getItemTitle(index))) {
            host.rememberCurrent();
            new Thread() {
                public final void run() {
                    host.showNewReleases();
                }
            }.start();
        }
        else if (ResourceKeys.keySeven.equals(getItemTitle(index))) {
            host.rememberCurrent();
            new Thread() {
                public final void run() {
                    host.showFeatured();
                }
            }.start();
        }
    }

    public static void showConfirm() {
        // The screen is captured before the canvas is shown, so OK returns to the screen that was
        // current when showConfirm was called.
        final Displayable current = MobilBoom.getDisplay().getCurrent();
        final TitledCanvas canvas = new TitledCanvas(LocalizedStrings.getInstance().getString("msgtl"), MobilBoom
                .getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance()
                .getMainScreen().getTitleBackground());
        final Font font = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        canvas.addElementIfPresent(null, LocalizedStrings.getInstance().getString("cnsp"), 5, 20, font, true);
        final Command okCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
        canvas.addCommand(okCommand);
        canvas.setCommandListener(new CommandListener() {

            // Only the OK command is handled. Any other command leaves the canvas on screen.
            public final void commandAction(Command c, Displayable d) {
                if (c == okCommand) {
                    MobilBoom.getInstance().show(current);
                }
            }
        });
        MobilBoom.getInstance().show(canvas);
    }

    public static void showUnavailable(final Displayable previous) {
        final TitledCanvas canvas = new TitledCanvas(LocalizedStrings.getInstance().getString("ntavl"), MobilBoom
                .getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen()
                .getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
        final Font font = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        canvas.addElementIfPresent(null, LocalizedStrings.getInstance().getString("ctlna"), 5, 20, font, true);
        final Command okCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
        canvas.addCommand(okCommand);
        canvas.setCommandListener(new CommandListener() {

            public final void commandAction(Command c, Displayable d) {
                if (c == okCommand) {
                    // The flag is cleared before returning to the previous screen, which ends the
                    // period that started when the canvas was shown.
                    MobilBoom.getInstance().unavailableShown = false;
                    MobilBoom.getInstance().show(previous);
                    return;
                }
            }
        });
        MobilBoom.getInstance().show(canvas);
        // The flag is set after show is called, so it stays true for as long as this canvas waits
        // for OK.
        MobilBoom.getInstance().unavailableShown = true;
    }
}
