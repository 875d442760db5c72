/*
 * Builds a list of promotional picks fetched from the catalog client. On select, it opens a promo
 * on a new thread when the chosen pick's first or second type equals 3. If the client returns no
 * picks, the constructor shows the unavailable screen instead and exits early, leaving hasItems
 * false. Home, back and download work like the album list, except that back always goes to the
 * genre section with a null section.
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

public final class TypeMenuForm extends BaseScreen implements CommandListener {

    private Command mainCommand, backCommand, downloadCommand;
    private Command homeCommand;
    private Navigator owner;
    private PromoItem[] items;
    /**
     * Stays false when getHotPicks returns null, so callers can tell whether a usable list was
     * built.
     */
    public boolean hasItems = false;

    public TypeMenuForm(CatalogClient client, Navigator owner,
            Image inactiveArrow, Image activeTopArrow,
            Image activeBottomArrow) {
        super(LocalizedStrings.getInstance().getString("htpcs"),
                inactiveArrow, activeTopArrow, activeBottomArrow, false,
                owner.showingAltList);
        this.owner = owner;
        items = client.getHotPicks();
        if (items == null) {
            // The unavailable screen returns to the navigator's remembered screen. Because the
            // constructor exits here, no commands or listener are attached to this form.
            EntryListForm.showUnavailable(owner.getRememberedScreen());
            return;
        } else {
            hasItems = true;
        }
        for (int i = 0; i < items.length; i++) {
            // Each row shows both names. Image data is passed only when present, and a null is
            // given otherwise.
            if (items[i].getImageData() == null) {
                add(items[i].getName(),items[i].getName2(), null);
            } else {
                add(items[i].getName(),items[i].getName2(),
                        items[i].getImageData());
            }
        }
        mainCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 1);
	downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM, 1);

        addCommand(mainCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);
        setCommandListener(this);
        defaultCommand = mainCommand;
    }

    public final void commandAction(Command c, Displayable d) {
        // The id is boxed into a final Integer before clearSearch so the thread below sees the
        // selection as it was when the command fired.
        final Integer index = new Integer(getSelectedId());
        clearSearch();
        if (c == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        } else if (c == backCommand) {
            owner.showGenreSection(null);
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
        DebugLog.log("type " + items[index.intValue()].getType());
        DebugLog.log("type2 " + items[index.intValue()].getType2());
        // The first type is tested before the second. A pick with type 3 opens by getId, one with
        // only type2 equal to 3 opens by getId2, and any other pick does nothing.
        if (items[index.intValue()].getType() == 3) {
            owner.rememberCurrent();
            new Thread() {

                public final void run() {
                    // items is read inside the thread when it runs, using the index captured
                    // above.
                    owner.showPromo(
                            items[index.intValue()].getId(), 18);
                }
            }.start();
        } else if (items[index.intValue()].getType2() == 3) {
            owner.rememberCurrent();
            new Thread() {

                public final void run() {
                    owner.showPromo(
                            items[index.intValue()].getId2(), 18);
                }
            }.start();
        }
    }
}
