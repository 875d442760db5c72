/*
 * Shows the albums of one artist as a list. The constructor fetches them from CatalogClient by the
 * artist's id, adds one row per album name, and attaches select, back, home and downloads
 * commands, with select as the default. If the fetch returns null, the constructor passes the
 * remembered screen to EntryListForm.showUnavailable and returns early, which leaves loaded false
 * and attaches no commands. commandAction then sends each command to MobilBoom or the Navigator,
 * and choosing a row opens that album's details on a new thread.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.NamedItem;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AlbumsScreen extends BaseScreen
    implements CommandListener
{
    private Command selectCommand;
    private Command downloadCommand;
    private Command homeCommand;
    private Command backCommand;
    private Navigator navigator;
    /**
     * Albums in the same order as the list rows, so a selected row index is also an index into
     * this array; it stays null when the fetch fails.
     */
    private NamedItem[] items;

    /**
     * Set true only after a non-null fetch; it stays false when the constructor returns early.
     */
    public boolean loaded = false;
    public long catalogId;
    /**
     * Passed unchanged to navigator.handleCommand when back is chosen.
     */
    private int returnState;


    public AlbumsScreen(CatalogClient client, Navigator navigator,
            NamedItem artistItem, int returnState,
            Image closedFolderIcon,
            Image openFolderIcon,
            Image fileIcon)
    {
        super (LocalizedStrings.getInstance ().getString ("albms"),
                closedFolderIcon, openFolderIcon,
                fileIcon, true, navigator.showingAltList);
        this.navigator = navigator;
        items = client.getAlbumsByArtist (artistItem.getId ());

        if (null == items) {
            EntryListForm.showUnavailable (navigator.getRememberedScreen ());
            return;
        }

        loaded = true;
        // catalogId and returnState are stored only on the success path, so after a failed fetch
        // both keep their default of 0.
        catalogId = artistItem.getId ();
        this.returnState = returnState;
        DebugLog.log ("featuredAlbums.length = " + items.length);
        // Rows are added in array order: for example, three albums give rows 0, 1 and 2, which
        // match items[0], items[1] and items[2].
        for (int i = 0; i < items.length; i++) {
            add (items [i].getName (), null, null);
        }
        
        selectCommand      = new Command (LocalizedStrings.getInstance ().getString ("mssl"),
                                       Command.OK, 1);
        homeCommand        = new Command (LocalizedStrings.getInstance ().getString ("bckh"),
                                       Command.OK, 1);

        downloadCommand    = new Command (LocalizedStrings.getInstance ().getString ("gtdwn"),
                                       Command.ITEM, 1);
        backCommand        = new Command (LocalizedStrings.getInstance ().getString ("back"),
                                       Command.BACK, 2);

        addCommand (selectCommand);
        addCommand (backCommand);
        addCommand (homeCommand);
        addCommand (downloadCommand);
        setCommandListener (this);
        defaultCommand = selectCommand;
    }

    public void commandAction (Command command, Displayable screen) {
        // The index is captured before clearSearch and made final so the thread below reads the
        // row the user chose.
        final Integer index = new Integer (getSelectedId ());
        clearSearch ();
        if (command == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else
        if (command == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else
        if (command == backCommand) {
            navigator.handleCommand (returnState);
        } else
        if (command == downloadCommand) {
            DebugLog.log("Go to Downloads");
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else
        if (command == homeCommand) {
            navigator.restoreMain ();
        } else
        if (command == selectCommand) {
            // With no rows there is no item to open, so select does nothing.
            if (getCount () == 0) {
                return;
            }
            DebugLog.log ("index=" + index);
            // This runs on the calling thread before the worker starts, so the current screen is
            // recorded before showAlbumDetailsById is called.
            navigator.rememberCurrent ();
            (new Thread () {
                public void run () {
                    // The row index goes straight into items, which relies on rows and items
                    // sharing the same order.
                    navigator.showAlbumDetailsById (items [index.intValue ()].getId (), 4);
                }
            }).start ();
        }
    }
}
