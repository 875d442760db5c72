/*
 * Shows one page of ringtone records as list rows, with optional previous-page and next-page rows
 * at either end, and handles the soft-key commands for the selected record. The paging commands
 * come in through setBackCommand and setDefaultCommand, which store them as prevCommand and
 * nextCommand. Whether they are set decides if the edge rows exist, and so the offset between a
 * list position and an array index. Choosing an edge row with the details command sends the stored
 * paging command back through commandAction. Commands this form does not handle go to the listener
 * given to setCommandListener. clearItems and keyPressed show the record commands only while a
 * record row is selected.
 */
package com.dalnotia.peerbox.visual.RingTones;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.DetailsView;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class RingtoneListForm extends BaseForm implements CommandListener,
DetailsView {

    private TrackRecord[] ringtones;
    
    private Command backCommand;
    private Command detailsCommand;
    private Command itemBackCommand;
    private Command buyCommand;
    private Command homeCommand;
    private Command downloadsCommand;
    private Command recommendCommand;
    private Displayable returnTo;
    private CommandListener listener;
    private Command prevCommand;
    private Command nextCommand;

    public RingtoneListForm(String caption, Displayable parent, boolean hideHome) {
        super(caption, 
        	  MobilBoom.getInstance().getMainScreen().getTopBackground(),
        	  MobilBoom.getInstance().getMainScreen().getBottomBackground(),
        	  MobilBoom.getInstance().getMainScreen().getTitleBackground(),
        	  false);
        returnTo = parent;
        
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
									Command.BACK,
									1);
        detailsCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"),
										Command.OK,
										1);
        itemBackCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK,
                1);

        new Command(LocalizedStrings.getInstance().getString("fsfdl"),
								  Command.OK,
								  1);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"),
									Command.OK,
									4);
        downloadsCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"),
        		Command.OK,
        		3);
        recommendCommand = new Command(LocalizedStrings.getInstance().getString("rcmd"),
        		Command.OK,
        		5);
        buyCommand = new Command(LocalizedStrings.getInstance().getString("bycm"),
        		Command.OK,
        		1);

        addCommand(backCommand);
        addCommand(downloadsCommand);
        if (!hideHome) {
        	addCommand(homeCommand);
        }

        // Calls super because this class's own setCommandListener only stores a delegate, and the
        // form itself must receive every command.
        super.setCommandListener(this);
    }

    /**
     * Keeps this form as the registered listener and only records c as the fallback for commands
     * that commandAction does not handle.
     */
    public void setCommandListener(CommandListener c) {
        listener = c;
    }

    public void addCommands(Command[] mi) {
    }

    /**
     * films must really be a TrackRecord array or the cast throws. The rows are rebuilt before
     * clearItems runs because clearItems reads the new item count and selection.
     */
    public void setItems(Object[] films) {
        ringtones = (TrackRecord[]) films;
        showItems();
        clearItems();
    }

    public void clearItems() {
        removeCommand(detailsCommand);
        removeCommand(buyCommand);
        removeCommand(recommendCommand);

        // ringtones must already have been set through setItems.
        if (ringtones.length > 0) {
        	// Adds the record commands only when the selected row is not an edge paging row.
        	// Example: with both paging commands and 3 records there are 5 rows, rows 0 and 4 are
        	// paging rows, and only rows 1 to 3 get the commands.
        	if ((getSelectedIndex() != 0 || prevCommand == null) && 
            (getSelectedIndex() != getItemCount() - 1 || nextCommand == null)) {
        		addCommand(detailsCommand);
            	addCommand(buyCommand);
            	addCommand(recommendCommand);
            	// Calls super directly because this class's override would overwrite nextCommand
            	// with the details command.
            	super.setDefaultCommand(detailsCommand);
        	}
        }
    }

    private void showItems() {
        clearElements();
        // An empty page leaves the list with no rows at all, not even paging rows.
        if (ringtones.length == 0) {
            return;
        }
        if (prevCommand != null) {
            addItem(LocalizedStrings.getInstance().getString("prvpg"), "", ImageCache
                    .getInstance().loadImage("/back.png"));
        }
        for (int i = 0; i < ringtones.length; i++) {
            addItem(ringtones[i].getArtist(), ringtones[i].getDisplayName(),
                    ImageCache.getInstance().loadImage("/ringtone_com.png"));
        }
        // Moves the selection past the previous-page row so the first record is highlighted.
        if (prevCommand != null) {
            setSelectedIndex(1);
        }
        if (nextCommand != null) {
            addItem(LocalizedStrings.getInstance().getString("nxtpg"), "", ImageCache
                    .getInstance().loadImage("/forward_paging.png"));
        }
    }

    public void commandAction(Command c, Displayable d) {
        // the previous-page entry, when shown, takes the first list position
        int offset = (prevCommand == null) ? 0 : 1;
        if (c == backCommand) {
            MobilBoom.getInstance().show(returnTo);
        }

        else if (c == itemBackCommand) {
            MobilBoom.getInstance().show(this);
        }

        else if (c == detailsCommand) {
        	// Uses the same edge-row test as clearItems. On a record row this opens the item menu,
        	// and on a paging row it runs that row's paging command.
        	if (!((getSelectedIndex() == 0 && prevCommand != null) || (getSelectedIndex() == getItemCount() - 1 && nextCommand != null))) {
        		showItemOptions();
        	} else {
        		triggerEdgeCommand();
        	}
        } else if (c == buyCommand) {
        	// offset turns the list position into an array index. Example: with a previous-page
        	// row, selecting row 2 buys ringtones[1].
        	RingtoneMenu.confirmPurchase(ringtones[getSelectedIndex() - offset], d);
        }
        
        else if (c == homeCommand) {
        	MobilBoom.getInstance().show(RingtoneMenu.getInstance());
        }
        
        else if (c == downloadsCommand) {
        	MobilBoom.getInstance().show(PurchaseManager
    				.getInstance());
        } else if (c == recommendCommand) {
        	ChannelListScreen.showItemDetails(ringtones[getSelectedIndex() - offset], this);
        }
        
        else if (listener != null) {
            // Forwards the paging commands and anything else unhandled to the delegate.
            listener.commandAction(c, d);
        }
    }

    private void showItemOptions() {
    	Command[] cmds = new Command[2];
        cmds[0] = buyCommand;
        cmds[1] = itemBackCommand;
        int offset = (prevCommand == null) ? 0 : 1;
        ringtones[getSelectedIndex() - offset].showMenu(cmds, this);
    }

    /**
     * Every call through this override is recorded as the next-page command.
     */
    public void setDefaultCommand(Command c) {
        super.setDefaultCommand(c);
        nextCommand = c;
    }

    public void setBackCommand(Command c) {
        super.setBackCommand(c);
        prevCommand = c;
    }
    
    protected synchronized void keyPressed(int keyCode) {
    	int index = getSelectedIndex();
    	super.keyPressed(keyCode);
    	// Checks both the index before and the index after the move, so commands refresh when the
    	// selection leaves an edge row and when it lands on one.
    	if (index == 0 || index == getItemCount() - 1 || 
    			getSelectedIndex() == getItemCount() - 1 || 
    			getSelectedIndex() == 0) {
    		this.clearItems();
    	}
    	
    }
    
    private void triggerEdgeCommand() {
    	// Only reached for an edge row, so any index other than 0 is the last row and maps to the
    	// next-page command.
    	this.commandAction(getSelectedIndex() == 0 ? prevCommand : nextCommand, this);
    }
}
