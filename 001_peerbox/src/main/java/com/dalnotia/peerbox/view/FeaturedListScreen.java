/*
 * Shows the featured albums from the catalog client, with image data where it was supplied, and
 * opens the chosen album's details. If the fetch returns null, the constructor shows the
 * unavailable notice over the remembered screen and returns early, so no rows or commands exist
 * and loaded stays false. commandAction handles home, back and downloads directly. For play it
 * checks the selected entry's type flags and calls showAlbumDetails on a new thread with media
 * type 2.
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

public final class FeaturedListScreen extends BaseScreen implements CommandListener
{
    private Navigator owner;
    private Command downloadCommand, backCommand, playCommand, homeCommand;
    /**
     * Set true only after a non-null album array is received, so callers can tell whether the
     * screen was filled.
     */
    public boolean loaded = false;
    private PromoItem[] albums;
    private int mediaType = 2;

    public FeaturedListScreen(CatalogClient c,Navigator o, Image logo,Image background,Image crown) {

        super(LocalizedStrings.getInstance().getString("ftral"),
              logo,background,crown,
              false,
              o.showingAltList);

        this.owner = (Navigator)o;
        albums = c.getFeaturedAlbums();

        if (albums == null) {
            EntryListForm.showUnavailable(o.getRememberedScreen());
            return;
        }

        this.loaded = true;

        DebugLog.log("featuredAlbums.length = " + albums.length);

        for (int i = 0; i < albums.length; i++) {
            // Entries without image data are added with null as the third argument, the others
            // with their image data; either way row i corresponds to albums[i].
            if (albums[i].getImageData() == null)
                this.add(albums[i].getName(), albums[i].getName2(), null);
            else this.add(albums[i].getName(), albums[i].getName2(),
                                  albums[i].getImageData());
        }

        playCommand = new Command(LocalizedStrings.getInstance().getString("mssl"),
                                  Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                                  Command.BACK, 2);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK,
                                  1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM,
                                      1);

        addCommand(playCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);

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

        if (cmd == backCommand) {

            // Back passes null to showSection instead of a parent node, since this screen keeps
            // none.
            this.owner.showSection(null);
            return;
        } else if (cmd == downloadCommand) {

            MobilBoom.getInstance().show(PurchaseManager.getInstance());
            return;
        }

        // Guards the array lookups below; with no rows there is nothing selected.
        if (getCount() == 0) {
            return;
        }

        DebugLog.log("Name of album is : " + albums[i.intValue()].getName());

        // Here the flag is taken from the first name, compared exactly against "Various Artists".
        final boolean isVariousArtists = albums[i.intValue()].getName().equals(
                "Various Artists");

        DebugLog.log("index=" + i);

        DebugLog.log("type " + albums[i.intValue()].getType());
        DebugLog.log("type2 " + albums[i.intValue()].getType2());

        // Type 1 selects getId; otherwise type2 equal to 1 selects getId2; an entry with neither
        // flag set opens nothing. The navigator remembers the current screen before the details
        // thread starts.
        if (albums[i.intValue()].getType() == 1) {
            this.owner.rememberCurrent();
            new Thread() {
                public final void run() {
                    owner.showAlbumDetails(albums[i.intValue()].getId(),
                                           mediaType,
                                           isVariousArtists);
                }
            }.start();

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
