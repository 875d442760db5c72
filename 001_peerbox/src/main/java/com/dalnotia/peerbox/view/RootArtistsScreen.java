/*
 * Lists the artists under a root catalog entry for one criterion id and page. The constructor
 * passes the root's id, crit_catalogId and page to CatalogClient.getArtists, adds a row per artist
 * name, and attaches select, back, home and downloads commands, with select as the default. A null
 * result sends the remembered screen to EntryListForm.showUnavailable and ends construction early,
 * which leaves critId, page and every command unset. In commandAction, back marks the navigator
 * dirty and calls showSongDetails with a null artist, album and section plus returnState, while
 * select opens the chosen artist's promo details on a new thread.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Album;
import com.dalnotia.peerbox.domain.Artist;
import com.dalnotia.peerbox.domain.NamedItem;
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

public final class RootArtistsScreen extends BaseScreen
    implements CommandListener
{
    private Command selectCommand;
    private Command downloadCommand;
    private Command homeCommand;
    private Command backCommand;

    private Navigator navigator;
    /**
     * Artists in row order; a row index from getSelectedId indexes this array directly.
     */
    private NamedItem[] items;

    /**
     * The -1 default is overwritten by the constructor argument before the fetch, and this value
     * is handed to showSongDetails on back.
     */
    public int returnState = -1;
    /**
     * critId and page record the query this list came from; both are set only after a successful
     * fetch, so they stay 0 when it fails.
     */
    public long critId;
    
	public long page;

    public RootArtistsScreen(CatalogClient client, Navigator navigator,
            Artist root_array, long crit_catalogId,
            long page, int returnState,
            Image closedFolderIcon, Image openFolderIcon,
            Image fileIcon)
    {
        super (LocalizedStrings.getInstance ().getString ("arts"),
                closedFolderIcon, openFolderIcon, fileIcon,
                true, navigator.showingAltList);
        this.navigator = navigator;
        this.returnState = returnState;

        DebugLog.log ("rootArray.getCatalogId() = " + root_array.getId () +
                "; critId = " + crit_catalogId + "; page = " + page);
        // Only the id of root_array is used; the criterion and page are forwarded as given.
        items = client.getArtists (root_array.getId (), crit_catalogId,
                page);
        if (null == items) {
            EntryListForm.showUnavailable (navigator.getRememberedScreen ());
            return;
        }
        this.critId = crit_catalogId;
        this.page = page;
        DebugLog.log ("featuredAlbums.length = " + items.length);
        // One row per artist, in array order, so row i names items[i].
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
        // The selection is read before clearSearch and boxed as final for use inside the thread.
        final Integer index = new Integer (getSelectedId ());
        clearSearch ();
        if (command == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else
        if (command == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else
        if (command == backCommand) {
        	// The casts on null fix the call to the showSongDetails overload whose parameters are
        	// Artist, Album and Section.
        	navigator.markDirty ();
            navigator.showSongDetails((Artist) null,
                    (Album) null, (Section) null, returnState);
        } else
        if (command == downloadCommand) {
        	DebugLog.log ("Go to Downloads");
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else
        if (command == homeCommand) {
            navigator.restoreMain ();
        } else
        if (command == selectCommand) {
            // An empty list has no artist to open, so select is ignored.
            if (getCount () == 0) {
                return;
            }
            DebugLog.log ("index=" + index);
            // The current screen is recorded on the calling thread before the worker starts.
            navigator.rememberCurrent ();
            (new Thread () {
                public void run () {
                    // The whole NamedItem is passed rather than only its id, with 16 as the state
                    // argument.
                    navigator.showPromoDetails (items [index.intValue ()], 16);
                }
            }).start ();
        }
    }
}
