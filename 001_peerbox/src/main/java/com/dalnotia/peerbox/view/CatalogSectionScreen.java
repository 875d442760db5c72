/*
 * Shows the names of one catalog category as a selectable list and routes the user's commands to
 * the navigator or the application singleton. The constructor fills the rows from the category's
 * names and registers four commands with this screen as their listener, making the play command
 * the default. commandAction handles home, back and downloads directly. For a selection it hands
 * the chosen row to the navigator on a new thread, picking the target screen by the category's id.
 * The parent node is kept so the back command can return to it.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Category;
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

public final class CatalogSectionScreen extends BaseScreen implements CommandListener
{
    private Command playCommand, backCommand, downloadCommand, homeCommand;
    private Navigator owner;
    private Category section;
    private Section parentNode;

    public CatalogSectionScreen(CatalogClient c,Category section, Section parentNode,Navigator owner,Image logo,Image background,Image crown) {

        super(CatalogClient.getCategoryName(section.getId()), logo,background,crown,true,owner.showingAltList);

        this.owner = owner;
        this.section = section;
        this.parentNode = parentNode;

        // Rows are added in the order of getNames, so a row's selected index matches the position
        // of its name in that array; a null names array leaves the list empty.
        if (section != null) {
            String[] names = section.getNames();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    add(names[i], null, null);
                    DebugLog.log(names[i]);
                }
            }
        }

        playCommand = new Command(LocalizedStrings.getInstance().getString("mssl"),
                                  Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                                  Command.BACK, 2);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK,
                                  1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM,
                                      2);

        addCommand(playCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);

        setCommandListener(this);

        ((BaseScreen)this).defaultCommand = playCommand;
    }

    public final void commandAction(final Command cmd, Displayable dbl) {

        // The selection is read before clearSearch runs and boxed in a final Integer so the
        // anonymous threads below can capture it.
        final Integer i = new Integer(getSelectedId());

        clearSearch();

        if (cmd == homeCommand) {

            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        }

        if (cmd == backCommand) {
            // Categories with id 5 or 6 go back through showGenreSection, and every other id goes
            // through showSection; both receive the stored parent node.
            if (section.getId() == 5L || section.getId() == 6L) {
                this.owner.showGenreSection(this.parentNode);
            } else {
                this.owner.showSection(this.parentNode);
            }
            return;
        } else if (cmd == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
            return;
        }

        // With no rows there is no selection to act on, so the play command does nothing.
        if (getCount() == 0) {
            return;
        }

        DebugLog.log("section.getCatalogId() = " + section.getId());

        // Each branch calls rememberCurrent and then opens the next screen on a new thread, so
        // commandAction returns without waiting for it. The row index is passed plus one, so the
        // first row (index 0) is sent as 1.
        if (section.getId() == 2L) {
            this.owner.rememberCurrent();

            new Thread() {
                public final void run() {
                    owner.showGenreScreen((long)(i.intValue() + 1));
                }
            }.start();

            return;

        } else if (section.getId() == 6L) {
            this.owner.rememberCurrent();

            new Thread() {
                public final void run() {
                    // Id 6 opens the alternate song list with 17 as the last argument; any other
                    // id falls to showSongList with 7.
                    owner.showAltSongList(section, i.intValue() + 1,
                                          17);
                }
            }.start();

        } else {
            owner.rememberCurrent();
            new Thread() {
                public final void run() {
                    owner.showSongList(section, i.intValue() + 1,
                                       7);
                }
            }.start();
        }
    }
}
