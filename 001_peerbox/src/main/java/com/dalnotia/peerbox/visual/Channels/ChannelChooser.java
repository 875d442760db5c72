/*
 * Shows a fixed list of four localized choices, drawn with the main screen's backgrounds, and
 * reports the picked row back to a SearchForm. The select command copies the list's selected index
 * into the SearchForm, and the back command leaves it unchanged. Either way control returns to
 * that same SearchForm, so the chooser never leads to any other screen.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.BaseForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ChannelChooser extends BaseForm implements CommandListener {	
	
    private SearchForm selectionHandler;
    private Command backCommand;

    public ChannelChooser(SearchForm handler) {
        super(LocalizedStrings.getInstance().getString("choosc"), MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground(), true);
        selectionHandler = handler;
    	this.addItem(LocalizedStrings.getInstance().getString("rfv"), null, null);
    	this.addItem(LocalizedStrings.getInstance().getString("rftr"), null, null);
    	this.addItem(LocalizedStrings.getInstance().getString("rfp"), null, null);
    	this.addItem(LocalizedStrings.getInstance().getString("rfrn"), null, null);
    	
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        Command channelSelectCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        this.addCommand(channelSelectCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        this.setDefaultCommand(channelSelectCommand);
    }

    public final void commandAction(Command cmd, Displayable display) {
        // Any command other than back counts as a selection, so the row index is pushed to the
        // SearchForm before that form is shown again.
        if(cmd != backCommand) {
            selectionHandler.setSelectedIndex(this.getSelectedIndex());
        }

        MobilBoom.getInstance().show(selectionHandler);
    }
}
