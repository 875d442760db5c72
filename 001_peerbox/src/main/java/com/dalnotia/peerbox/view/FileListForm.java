/*
 * Lists the album names of one folder and, on select, opens song details for the chosen album on a
 * new thread. The row order matches the folder's album array, so the selected id indexes straight
 * into getAlbums(). Back returns to the genre section for folder ids 5 and 6 and to the plain
 * section for any other id. Home and download jump to the main screen and the purchase manager.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Album;
import com.dalnotia.peerbox.domain.Artist;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Section;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class FileListForm extends BaseScreen implements CommandListener {

    private Command mainCommand, backCommand, downloadCommand;
    private Command homeCommand;
    private Navigator host;
    private Section entry;
    private Artist folder;
    /**
     * An opaque value received by the constructor and passed unchanged to showSongDetails.
     */
    private int position;

    public FileListForm(CatalogClient client, Artist folder, Section entry,
            Navigator host, int position, Image inactiveArrow,
            Image activeTopArrow, Image activeBottomArrow) {
        super(CatalogClient.getCategoryName(folder.getId()), inactiveArrow,
                activeTopArrow, activeBottomArrow, true,
                host.showingAltList);
        this.host = host;
        this.folder = folder;
        this.entry = entry;
        this.position = position;
        final Album[] files;
        // A folder with no album array yields an empty list; commandAction then returns early
        // because getCount() is 0.
        if (folder != null && (files = folder.getAlbums()) != null) {
            for (int i = 0; i < files.length; i++) {
                add(files[i].getName(), null, null);
            }
        }
        mainCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
        // Home shares the OK type and priority with the select command. commandAction tells them
        // apart by identity, not by type.
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 1);
	downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM, 1);

        addCommand(mainCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);
        setCommandListener(this);
        defaultCommand = mainCommand;
    }

    /**
     * Home, back and download are matched before the count check, so they work even when the
     * folder has no albums.
     */
    public final void commandAction(Command c, Displayable d) {
        // Captured before clearSearch so the index reflects the focus at the moment the command
        // fired.
        final Integer index = new Integer(getSelectedId());
        clearSearch();
        if (c == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        } else if (c == backCommand) {
            // Example: a folder with id 5 sends back to showGenreSection(entry). A folder with id
            // 7 goes to showSection(entry).
            if (folder.getId() == 5 || folder.getId() == 6) {
                host.showGenreSection(entry);
            } else {
                host.showSection(entry);
            }
            return;
        }
        else if (c == downloadCommand) {
                        MobilBoom.getInstance().show(PurchaseManager.getInstance());
                        return;

        }
        else if (getCount() == 0) {
            return;
        }
        DebugLog.log("index=" + index);
        // The selected id is used directly as the album array index, which holds because the rows
        // were added in array order.
        final Album album = folder.getAlbums()[index.intValue()];
        host.rememberCurrent();
        // rememberCurrent is called before the thread starts, so it runs while this form is still
        // the current screen.
        new Thread() {

            public final void run() {
                host.showSongDetails(folder, album, entry, position);
            }
        }.start();
    }
}
