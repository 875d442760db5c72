/*
 * Lists albums and artists fetched for a catalog id and opens the details of the chosen one. The
 * constructor asks the catalog client for the entries. When none come back it shows the
 * unavailable notice over the navigator's remembered screen and returns before any row or command
 * is added, leaving loaded false and catalogId at -1. Otherwise each entry becomes a row with its
 * two names. commandAction maps the play command to an album-details lookup run on a new thread.
 */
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

public final class FeaturedAlbumsScreen extends BaseScreen implements CommandListener
{
    private Navigator owner;
    private Command downloadCommand, backCommand, playCommand, homeCommand;
    /**
     * Callers can read this to tell whether the fetch succeeded; it turns true only after a
     * non-null result.
     */
    public boolean loaded = false;
    private PromoItem[] albums;
    /**
     * Passed unchanged as the media type to every showAlbumDetails call from this screen.
     */
    private int mediaType = 3;
    public long catalogId = -1;

    public FeaturedAlbumsScreen(CatalogClient c,Navigator o, long catalogId, Image logo,Image background,Image crown) {

        super(LocalizedStrings.getInstance().getString("alar"), logo,background,crown,false,o.
              showingAltList);

        this.owner = (Navigator)o;
        albums = c.getAlbumsAndArtists(catalogId);

        if (albums == null) {
            EntryListForm.showUnavailable(o.getRememberedScreen());
            return;
        }

        DebugLog.log("featuredAlbums.length = " + albums.length);

        this.loaded = true;
        this.catalogId = catalogId;

        // Row i shows albums[i], so the selected index doubles as an index into albums.
        for (int i = 0; i < albums.length; i++) {
            add(albums[i].getName(), albums[i].getName2(), null);
        }

        playCommand = new Command(LocalizedStrings.getInstance().getString("mssl"),
                                  Command.OK, 1);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"),
                                  Command.ITEM, 1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"),
                                      Command.ITEM, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                                  Command.BACK, 2);

        addCommand(homeCommand);
        addCommand(downloadCommand);
        addCommand(playCommand);
        addCommand(backCommand);

        setCommandListener(this);
        ((BaseScreen)this).defaultCommand = playCommand;
    }

    public final void commandAction(final Command cmd, Displayable dbl) {

        final Integer i = new Integer(getSelectedId());

        clearSearch();

        if (cmd == homeCommand) {

            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());

            return;
        }

        if (cmd == downloadCommand) {

            MobilBoom.getInstance().show(PurchaseManager.getInstance());

            return;
        } else if (cmd == backCommand) {

            // Back hands the navigator command 6 rather than naming a screen directly.
            this.owner.handleCommand(6);

            return;
        } else if (cmd == downloadCommand) {

            DebugLog.log("Go to Downloads");
            MobilBoom.getInstance().show(PurchaseManager.getInstance());

            return;
        } else if (cmd == playCommand) {

            // Guards the array lookups below; with no rows there is nothing selected.
            if (getCount() == 0) {
                return;
            }

            DebugLog.log("index=" + i);

            // True only when the second name equals "Various Artists" exactly, compared
            // case-sensitively.
            final boolean isVariousArtists = albums[i.intValue()].getName2().
                                             equals("Various Artists");

            // An entry with type 1 opens details for its first id; otherwise, with type2 equal to
            // 1, it opens details for its second id; an entry with neither does nothing. For
            // example, an entry of type 0 and type2 1 uses getId2. The current screen is
            // remembered before the thread starts.
            if (albums[i.intValue()].getType() == 1) {
                this.owner.rememberCurrent();
                new Thread() {
                    public final void run() {
                        owner.showAlbumDetails(albums[i.intValue()].getId(),
                                               mediaType,
                                               isVariousArtists);
                    }
                }.start();
                return;
            } else if (albums[i.intValue()].getType2() == 1) {
                this.owner.rememberCurrent();

                new Thread() {

                    public final void run() {
                        owner.showAlbumDetails(albums[i.intValue()].getId2(),
                                               mediaType,
                                               isVariousArtists);
                    }
                }.start();
            }
        }
    }


}
