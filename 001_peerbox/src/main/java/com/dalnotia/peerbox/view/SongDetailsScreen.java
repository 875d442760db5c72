/*
 * Fills a BaseScreen in twoLine mode with the names in a folder, taken from the folder's own
 * artist list or, when that list is null, fetched through CatalogClient.getArtists. A failed fetch
 * shows the unavailable form and leaves the screen without commands or a listener. commandAction
 * clears any filter, handles home and back directly and otherwise opens the selected entry on a
 * new thread through the Navigator. It uses the allItems index, which lines up with the artist
 * array or the fetched entries.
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

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Lists the entries of a folder and opens the selected one on a background thread.
 */
public final class SongDetailsScreen extends BaseScreen implements CommandListener {
    
    private Command detailsCommand;
    private Command backCommand;
    private Command downloadCommand;
    
    private Command homeCommand;
    
    private Navigator navigator;
    
    private Artist catalog;
    private Album folder;
    private int screenIndex;
    
    /**
     * Set only after a successful remote fetch, together with folderId.
     */
    public boolean loaded = false;
    public long folderId = -1;
    /**
     * Fetched entries in list order; null when the names come from the folder itself.
     */
    private NamedItem[] entries;
    
    public SongDetailsScreen(CatalogClient gag, Artist catalog, Album folder, Section group, Navigator navigator, int screenIndex,
                             Image headerImage,  Image footerImage, Image logoImage) {
        
        // twoLine is true, and the bonus count appears when the navigator is showing its alternate
        // list.
        super(folder.getName(), headerImage, footerImage, logoImage, true, navigator.showingAltList);        
        this.navigator = navigator;
        
        this.catalog = catalog;
        this.folder = folder;
        this.screenIndex = screenIndex;
        
        if (folder != null) {
            String[] artists = folder.getArtists();
            
            // Local resource 
            if (artists != null) {
                for (int i = 0; i < artists.length; i++) {
                    add(artists[i], null, null);
                } 
            } else {
                 // Remote resources
                entries = gag.getArtists(catalog.getId(), folder.getId(), 1L);
                
                // A null result shows the unavailable form over the remembered screen and returns
                // before any command is added.
                if (entries == null) {
                    EntryListForm.showUnavailable(navigator.getRememberedScreen());
                    return;
                }
                loaded = true;
                folderId = folder.getId();
                DebugLog.log(new StringBuffer().append("length = ").append(entries.length).toString());
                
                for (int i = 0; i < entries.length; i++) {
                    add(entries[i].getName(), null, null);
                    DebugLog.log(new StringBuffer().append("").append(i).append(entries[i].getName()).toString());
                }
            }
        } 
        
        detailsCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM, 1);
        
        addCommand(detailsCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);

        setCommandListener(this);
        super.defaultCommand = detailsCommand;
    }
    
    public final void commandAction(Command cmd, Displayable disp) {
        // The selection is read before clearSearch, because re-filtering resets the cursor to the
        // first row. It is held in a final Integer so the anonymous threads below can use it.
        final Integer selectedIndex = new Integer(getSelectedId());
        clearSearch();
        if (cmd == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        }
        if (cmd == backCommand) {
            navigator.handleCommand(screenIndex);
            return;
        }

        // Any command other than home and back opens the selected entry, and an empty list has
        // nothing to open.
        if (getCount() == 0) return;
        
	DebugLog.log(new StringBuffer().append("index=").append(selectedIndex).toString());
	navigator.rememberCurrent();
        // A local list passes a 1-based position to showArtistScreen, so the third row sends 3; a
        // remote list passes the fetched entry itself.
        if (folder.getArtists() != null) {
	    new Thread() {
		public final void run() {
		    navigator.showArtistScreen(catalog, folder.getId(), selectedIndex.intValue() + 1, screenIndex);
		}
	    }.start();
        } else {
	    new Thread() {
		public final void run() {
		    navigator.showPromoDetails(entries[selectedIndex.intValue()], screenIndex);
		}
	    }.start();
	}
    }

    /**
     * Package-level accessors for the screen's catalog, folder, index, navigator and entries.
     */
    static Artist getCatalog(SongDetailsScreen screen) {
        return screen.catalog;
    }
    
    static Album getFolder(SongDetailsScreen screen) {
        return screen.folder;
    }
    
    static int getScreenIndex(SongDetailsScreen screen) {
        return screen.screenIndex;
    }
    
    static Navigator getNavigator(SongDetailsScreen screen) {
        return screen.navigator;
    }
    
    static NamedItem[] getEntries(SongDetailsScreen screen) {
        return screen.entries;
    }

}
