/*
 * Builds and dispatches the command menus for the currently selected search result, acting as the
 * CommandListener for both the result list and per-item menus. Each item kind (with kind 5
 * replaced by its content type) maps to a lazily built group of shared Command instances.
 * refreshCommands swaps one kind's group for another on the owner's result list. Chosen commands
 * route to screens, to a confirmation flow (confirmAndRun, then openItem) and to showResult, which
 * queues a DownloadTask and reports the outcome in an alert.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.view.TrackDetailScreen;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.Channels.ChannelList;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.visual.RingTones.RingtoneMenu;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandMenu
implements CommandListener {
    
    private SearchManager owner;
    
    private Command[] mainCommands;
    private Command[] extraCommands;
    // lazily built command sets, one per item kind
    private Command[][] commandGroups;

    
    private Command listCommand;
    private Command closeCommand;
    private Command streamCommand;
    private Command startCommand;
    private Command previewCommand;
    
    /**
     * Kind whose group is currently on the result list; -1 matches no group, so nothing is removed
     * the next time refreshCommands runs.
     */
    private int currentState;
    

    public CommandMenu(SearchManager owner) {
        this.owner = owner;
        currentState = -1;
        mainCommands = new Command[3];
        mainCommands[0] = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        mainCommands[1] = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.OK, 4);
        mainCommands[2] = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 5);
        
        extraCommands = new Command[2];
        extraCommands[0] = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.OK, 1);
        extraCommands[1] = new Command(LocalizedStrings.getInstance().getString("rcmd"), Command.OK, 3);
        
        commandGroups = new Command[5][];
    }
    
    /**
     * Dispatches by object identity, which works because every lazy getter returns one cached
     * instance. Calling a getter here may create a command that was never shown, which simply
     * fails the comparison. Casts assume the selected result is of the type the command was
     * offered for.
     */
    public final void commandAction(final Command cmd, final Displayable scr) {
        if (cmd == mainCommands[0]) {
            owner.goBack();
        } else if (cmd == mainCommands[1]) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else if (cmd == mainCommands[2]) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else if (cmd == extraCommands[0]) {
            showCommands(owner.getSelectedResult()); 
        } else if (cmd == extraCommands[1]) {
            ChannelListScreen.showItemDetails(owner.getSelectedResult(), scr);
        } else if (cmd == getStreamCommand()) {
            ChannelListScreen.getInstance().openItem(scr, (MediaItem) owner.getSelectedResult());
        } else if (cmd == getCloseCommand() || (cmd == getListCommand())) {
            // The close and list commands both lead into the same confirmation flow; confirmAndRun
            // tells items apart by kind and type code.
            confirmAndRun(owner.getSelectedResult(), scr);
        } else if (cmd == getStartCommand()) {
            ChannelList.setAvatar((MediaItem) owner.getSelectedResult(), scr);
        } else if (cmd == getPreviewCommand()) {
            TrackDetailScreen.previewTrack(((FileItem)owner.getSelectedResult()).getSource(), scr);
        }
    }

    public final Command[] getMainCommands() {
        return mainCommands;
    }

    public final Command[] getExtraCommands() {
        return extraCommands;
    }
    
    /**
     * Puts the kind-specific commands first and the three main commands after them. For kind 1,
     * for example, the menu is [preview, close, back, ...] with five entries. Passing this as
     * listener sends every choice back to commandAction.
     */
    private void showCommands(BaseItem value) {
    	int tp = owner.getSelectedResult().getKind();
    	if (tp == 5) {
    		tp = ((MediaItem)owner.getSelectedResult()).getContentType();
    	}
        Command[] lvc = getCommandsFor(tp);
        int len = lvc == null ? 0 : lvc.length;
        Command[] cmds = new Command[mainCommands.length + len];
        if (len > 0) {
        	System.arraycopy(lvc, 0, cmds, 0, len);
        }
        System.arraycopy(mainCommands, 0, cmds, len, mainCommands.length);
        value.showMenu(cmds, this);
    }
    
    /**
     * Returns null for any unmapped value, including the -1 reset state. Case 5 is reached only
     * through a content type of 5, because callers replace kind 5 by the content type first.
     */
    private Command[] getCommandsFor(final int tp) {
        switch (tp) {
            case 0:
                return getBackGroup();

            case 1:
            case 6:
                return getPreviewGroup();

            case 5:
                return getSingleGroup();

            case 10:
                return getSaveGroup();

            case 11:
                return getStreamGroup();
            
            default:
                return null;
        }
    }
    
    private Command[] getStreamGroup() {
        if (commandGroups[4] == null) {
            commandGroups[4] = new Command[2];
            commandGroups[4][0] = getCloseCommand();
            commandGroups[4][1] = getStreamCommand();
        }
        return commandGroups[4];
    }
    
    private Command[] getSaveGroup() {
        // Filled out of index order but ends as [stream, start, list].
        if (commandGroups[3] == null) {
            commandGroups[3] = new Command[3];

            commandGroups[3][0] = getStreamCommand();
            commandGroups[3][2] = getListCommand();
            commandGroups[3][1] = getStartCommand();
        }
        return commandGroups[3];
    }

    private Command[] getSingleGroup() {
        if (commandGroups[2] == null) {
            commandGroups[2] = new Command[1];
            commandGroups[2][0] = getListCommand();
        }
        return commandGroups[2];
    }

    private Command[] getBackGroup() {
        if (commandGroups[0] == null) {
            commandGroups[0] = new Command[1];
            commandGroups[0][0] = getListCommand();
        }
        return commandGroups[0];
    }

    /**
     * All lazily created commands use type OK and priority 2, sitting between the extra commands
     * (priorities 1 and 3) and the main ones (4 and 5).
     */
    private Command getListCommand() {
        if (listCommand == null) {
            listCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.OK, 2);
        }
        return listCommand;
    }

    private Command getStartCommand() {
        if (startCommand == null) {
            startCommand = new Command(LocalizedStrings.getInstance().getString("stavt"), Command.OK, 2);
        }
        return startCommand;
    }

    private Command getPreviewCommand() {
        if (previewCommand == null) {
            previewCommand = new Command(LocalizedStrings.getInstance().getString("prvw"), Command.OK, 2);
        }
        return previewCommand;
    }

    private Command getStreamCommand() {
        if (streamCommand == null) {
            streamCommand = new Command(LocalizedStrings.getInstance().getString("strm"), Command.OK, 2);
        }
        return streamCommand;
    }

    private Command getCloseCommand() {
        if (closeCommand == null) {
            closeCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.OK, 2);
        }
        return closeCommand;
    }

    private Command[] getPreviewGroup() {
        if (commandGroups[1] == null) {
            commandGroups[1] = new Command[2];
            commandGroups[1][0] = getPreviewCommand();
            commandGroups[1][1] = getCloseCommand();
        }
        return commandGroups[1];
    }

    /**
     * Returns early when the kind is unchanged, so repeated calls for one selection do not touch
     * the form.
     */
    public final void refreshCommands() {
    	int tp = owner.getSelectedResult().getKind();
    	if (tp == 5) {
    		tp = ((MediaItem)owner.getSelectedResult()).getContentType();
    	}
        
        if (currentState == tp) {
            return;
        }
        
        // swap the previous kind's commands for the current kind's
        Command[] cmds = getCommandsFor(currentState);
        BaseForm form = owner.getResultList();
        if (cmds != null) {
            for (int i = 0; i < cmds.length; i++) {
                form.removeCommand(cmds[i]);
            }
        }
        
        if ((cmds = getCommandsFor(tp)) != null) {
            for (int i = 0; i < cmds.length; i++) {
                form.addCommand(cmds[i]);
            }
        }

        // Recorded only after both loops, so the next call removes exactly the group that was
        // added here.
        currentState = tp;
    }
    
    /**
     * Checks run in a fixed order, and the first match returns. Type code 11 and kind 6 go to
     * their own purchase screens. When the setting is off, anything but kind 1 is refused. Items
     * already held by PurchaseManager get an alert. Kind 0 items with type code 102 or 101 go to a
     * ContentChecker in mode 1 or 2. All others get a yes/no form.
     */
    private void confirmAndRun(final BaseItem item, final Displayable scr) {
        if (item.getTypeCode() == 11) {
            ChannelListScreen.getInstance().confirmDownload((MediaItem) item, scr);
            return;
        }

        if (item.getKind() == 6) {
            RingtoneMenu.confirmPurchase((TrackRecord) item, scr);
            return;
        }

        if (!SettingsManager.enabled && item.getKind() != 1) {
            EntryListForm.showConfirm();
            return;
        }
        

        if (PurchaseManager.getInstance().contains(item)) {
            MobilBoom.getInstance().show(new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO));
            return;
        }

        if (item.getKind() == 0) {
            if (item.getTypeCode() == 102) {
                new ContentChecker((FileRecord) item, 1, scr, this).checkContent();
                return;
            } else if (item.getTypeCode() == 101) {
                new ContentChecker((FileRecord) item, 2, scr, this).checkContent();
                return;
            }
        }

        String title = LocalizedStrings.getInstance().getString("cnfpr1") + 
        (item.getKind() == 1 ? 
                LocalizedStrings.getInstance().getString("cnfpr2") : 
                    LocalizedStrings.getInstance().getString("cnfpr3"));
        // Answering yes continues in openItem; answering no returns to the screen that raised the
        // command.
        ConfirmForm form = new ConfirmForm(title, new BooleanCallback() {
            public final void onToggled(final boolean toggled) {
                if (toggled) {
                    openItem(item, scr);
                } else {
                    MobilBoom.getInstance().show(scr);
                }
            }
        }, scr);
        
        if (item.getKind() != 1) {
            form.showDetails(item.getDisplayName(), null);
        } else {
            // Only kind 1 items get a second detail line, built from the "prc" string and the
            // item's note.
            form.showDetails(item.getDisplayName(), LocalizedStrings.getInstance().getString("prc") + ": " + ((FileItem)item).getNote());
        }
        MobilBoom.getInstance().show(form);
    }
    
    /**
     * Kind 1 items always return inside this block: through an alert, after a billing attempt, or
     * with an error form. So only other kinds reach the background thread.
     */
    public final void openItem(final BaseItem item, Displayable scr) {
        if (item.getKind() == 1) {
            FileItem fi = (FileItem) item;
            long pillid = fi.getId();
            if (PurchaseManager.getInstance().contains(item)) {
            	Alert al = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
                MobilBoom.getInstance().show(al);
                return;
            }

            if (!PurchaseManager.getInstance().hasCapacity()) {
            	Alert al = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
                MobilBoom.getInstance().show(al);
                return;
            }

            boolean isPurchaseInitiated;
            try {
                // A false result shows nothing and does not queue the download; only true queues
                // it and shows the outcome alert.
                isPurchaseInitiated = BillingManager.purchase(pillid, item.getFormattedSize(), ((FileItem)item).getNote(), scr);
                
                if (isPurchaseInitiated) {
                    showResult(item, true);
                }
                return;
            } catch (BillingException e) {
                final String title;
                // Code 7 still queues the download, but silently, so the form below is the only
                // message shown.
                if (e.getCode() == 7) {
                    showResult(item, false);
                    title = LocalizedStrings.getInstance().getString("alrdp");
                }
                
                else {
                    title = "Unknown error in billing";
                }
                

                // Both answers lead back to the result list, so the form only acknowledges the
                // message.
                ConfirmForm form = new ConfirmForm(title, new BooleanCallback() {
                    public final void onToggled(final boolean toggled) {
                        MobilBoom.getInstance().show(owner.getResultList());
                    }
                }, owner.getResultList(), false);

                MobilBoom.getInstance().show(form);
                return;
            }
        }
        // Queueing runs on a minimum-priority thread so the command handler returns at once.
        final Thread w = new Thread(new Runnable() {
            public final void run() {
                showResult(item, true);
            }
        });
        w.setPriority(Thread.MIN_PRIORITY);
        w.start();
    }
    
    // queues the download and picks the alert for the queue's result code
    private static void showResult(final BaseItem item, final boolean showActionInfo) {
        Alert form = null;

        int result = PurchaseManager.getInstance().enqueue(new DownloadTask(item), true);
        switch (result) {
            case 1:
                form = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"), null, AlertType.INFO);
                if (item.getKind() == 0) {
                    ServerRequests.reportEd2kDownloadStart(item.getDisplayName(), ((FileRecord)item).getHash(), item.getTypeCode(), 
                            new StringBuffer().append(SettingsManager.getInstance().getProtocolClient().currentOtaServer().getHost())
                            .append(":")
                            .append(SettingsManager.getInstance().getProtocolClient().currentOtaServer().getPort())
                            .toString(), 
                            SettingsManager.getInstance().getProtocolClient().currentOtaServer().getName());
                }
                break;

            case 3:
                form = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"), null, AlertType.INFO);
                break;

            case 2:
                form = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
                break;

            case 0:
                form = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
                break;

            default:
                break;
        }
        if (showActionInfo) {
            MobilBoom.getInstance().show(form);
        }
    }
    
    /**
     * Makes the next refreshCommands remove nothing and add the current kind's group even if the
     * kind has not changed.
     */
    public final void resetCommandState() {
        this.currentState = -1;
    }
}
