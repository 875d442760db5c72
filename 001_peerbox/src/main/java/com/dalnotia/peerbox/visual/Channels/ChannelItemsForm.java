/*
 * Page picker for a ChannelListForm: loadItems fills the list with one numbered entry per page and
 * installs back and submit commands, and submitting jumps the channel list to the chosen page.
 * Back returns to the screen given at construction. Neither command exists until loadItems has
 * run.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.BaseForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ChannelItemsForm extends BaseForm implements CommandListener {
    private Command submitCommand;
    private Command backCommand;
    private ChannelListForm channelList;
    private Displayable returnScreen;

    public ChannelItemsForm(ChannelListForm channelList, Displayable returnScreen) {
        super(LocalizedStrings.getInstance().getString("gtpg"), true);
        this.channelList = channelList;
        this.returnScreen = returnScreen;
        super.setCommandListener(this);
    }

    public final void loadItems() {
        // Both commands are created together, so a non-null backCommand means an earlier call
        // added them; removing them first keeps repeated calls from stacking duplicates.
        if (backCommand != null) {
            removeCommand(backCommand);
            removeCommand(submitCommand);
        }

        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        submitCommand = new Command(LocalizedStrings.getInstance().getString("sbmt"), Command.OK, 1);

        addCommand(backCommand);
        addCommand(submitCommand);
        setDefaultCommand(submitCommand);

        clearElements();
        for(int i = 0; i < channelList.getPageCount(); ++i) {
            // Labels are one-based while gotoPage gets the zero-based index: with 3 pages the rows
            // read 1, 2 and 3, and picking 2 calls gotoPage(1).
            addItem(i+1 + "", null, null);
        }
    }

    public final void commandAction(Command cmd, Displayable list) {
        if (cmd == backCommand) {
            MobilBoom.getInstance().show(returnScreen);
        } else if (cmd == submitCommand) {
            channelList.gotoPage(getSelectedIndex());
        }
    }
}
