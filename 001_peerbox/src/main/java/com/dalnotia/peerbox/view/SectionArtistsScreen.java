/*
 * Lists the artists of one category for a given page. The constructor asks
 * CatalogClient.getArtists for the category's id with a fixed criterion of 1, adds a row per
 * artist name, and attaches select, back, home and downloads commands. On a null result the
 * remembered screen goes to EntryListForm.showUnavailable and construction stops, which leaves
 * loaded false and page and catalogId at -1. In commandAction, back hands returnState to the
 * navigator, and select chooses one of three navigator calls by returnState, each run on a new
 * thread after rememberCurrent.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Category;
import com.dalnotia.peerbox.domain.NamedItem;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class SectionArtistsScreen extends BaseScreen
    implements CommandListener
{
    private Command selectCommand;
    private Command downloadCommand;
    private Command homeCommand;
    private Command backCommand;

    private Navigator navigator;
    private NamedItem[] items;
    /**
     * Decides both where back returns and which detail view select opens.
     */
    private int returnState;

    /**
     * True only once the fetch has succeeded.
     */
    public boolean loaded = false;
    /**
     * page and catalogId stay -1 until a successful fetch stores the real page and category id.
     */
    public long page = -1;
    public long catalogId = -1;

    public SectionArtistsScreen(CatalogClient client, Navigator navigator,
            Category section, long page, int returnState,
            Image closedFolderIcon, Image openFolderIcon,
            Image fileIcon)
    {
        super (LocalizedStrings.getInstance ().getString ("arts"),
                closedFolderIcon, openFolderIcon, fileIcon,
                true, navigator.showingAltList);
        this.navigator = navigator;
        this.returnState = returnState;

        DebugLog.log ("section.getCatalogId() = " + section.getId () +
                "; critId = " + 1 + "; page = " + page);
        // The criterion id is fixed at 1 here, unlike RootArtistsScreen, where it is passed in;
        // the log line above prints the same 1.
        items = client.getArtists (section.getId (), 1,
                page);
        if (null == items) {
            EntryListForm.showUnavailable (navigator.getRememberedScreen ());
            return;
        }
        loaded = true;
        this.page = page;
        this.catalogId = section.getId ();
        DebugLog.log ("featuredAlbums.length = " + items.length);
        // Rows follow array order, so row i names items[i].
        for (int i = 0; i < items.length; i++) {
            add (items [i].getName (), null, null);
            // The index and name are joined with no separator: for example, index 2 and name Abc
            // log as 2Abc.
            DebugLog.log  (i + items[i].getName ());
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
        // The selection is read before clearSearch, which may change it. It is boxed as a final
        // Integer so the worker threads below can use it.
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
        if (command == selectCommand) {
            // With no rows there is nothing to open, so select returns at once.
            if (getCount () == 0) {
                return;
            }
            DebugLog.log ("index=" + index);
            // For example, returnState 17 calls showBonusByArtist with the artist id and 8, and 7
            // calls showPromoDetails with the item and 8. Any other value, such as 3, is passed
            // through unchanged to showPromoDetails.
            if (returnState == 17) {
                // Each branch records the current screen on the calling thread before its worker
                // starts.
                navigator.rememberCurrent ();
                (new Thread () {
                    public void run () {
                        // Only the artist's id is passed here, whereas the promo branches pass the
                        // whole NamedItem.
                        navigator.showBonusByArtist (items [index.intValue ()].getId (), 8);
                    }
                }).start();
            } else
            if (returnState == 7) {
                navigator.rememberCurrent ();
                (new Thread () {
                    public void run () {
                        navigator.showPromoDetails (items [index.intValue ()], 8);
                    }
                }).start();
            } else {
                navigator.rememberCurrent ();
                (new Thread () {
                    public void run () {
                        // returnState is a field, so the thread reads it when it runs; the
                        // constructor is its only writer in this class, so the value matches the
                        // one tested above.
                        navigator.showPromoDetails (items [index.intValue ()], returnState);
                    }
                }).start();
            }
        }
    }
}
