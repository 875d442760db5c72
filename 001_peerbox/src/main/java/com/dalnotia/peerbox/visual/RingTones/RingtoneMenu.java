/*
 * Builds the top-level ringtone screen: two fixed rows for the top and new lists, followed by
 * categories fetched from the server. It also holds the static purchase flow that the list form
 * calls. The constructor registers the singleton, creates the commands, adds the fixed rows and
 * starts an asynchronous request. That request's callback appends the fetched categories, keeps
 * them for lookup and marks loading as done. The browse command opens a category loader for rows 0
 * and 1, and for later rows a search loader on the fetched entry at row minus two. A purchase goes
 * confirmPurchase, then buy, then sendPurchaseRequest, and billing parameter 6 supplies both the
 * price shown and the value passed to purchase.
 */
package com.dalnotia.peerbox.visual.RingTones;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.IconEntry;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.util.InternalContainers.VectorPair;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.PurchaseManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class RingtoneMenu extends BaseForm implements CommandListener {
    private Command backCommand;
    private Command browseCommand;
    
    /**
     * Set by the fetch callback whether or not the packet decoded.
     */
    private boolean loaded = false;
    /**
     * Stays null if the fetch fails. Otherwise its elements line up with rows 2 and beyond.
     */
    private Vector ringtones;
    
    /**
     * Holds the most recently constructed menu, and is null until the first one is built.
     */
    private static RingtoneMenu instance;
    
	public RingtoneMenu() {
		super(LocalizedStrings.getInstance().getString("rfrn"),
			  MobilBoom.getInstance().getMainScreen().getTopBackground(),
			  MobilBoom.getInstance().getMainScreen().getBottomBackground(),
			  MobilBoom.getInstance().getMainScreen().getTitleBackground(),
			  false);
		
		// Assigned before anything else so that getInstance works for the loaders, which use this
		// menu as their back target.
		instance = this;
		
		updateCommands();
		
		setCommandListener(this);
		
		// The fixed rows go in before the fetch starts, so they keep indexes 0 and 1, which
		// openList relies on.
		addTabs(); //Add default ringtone categories
		
		requestRingtones(); //Fetch ringtone categories
	}
	
	public void updateCommands() {
		this.setTitle(LocalizedStrings.getInstance().getString("rfrn"));
		
        // On a later call, removes the previous command objects because commandAction matches
        // commands by identity.
        if (backCommand != null) {
            removeCommand(backCommand);
            removeCommand(browseCommand);
        }
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                                    Command.BACK,
                                    1);
        browseCommand = new Command(LocalizedStrings.getInstance().getString("mssl"),
                                    Command.OK,
                                    1);
        this.addCommand(backCommand);
        this.addCommand(browseCommand);
        this.addCommand(MobilBoom.getInstance().getHelpCommand());
        setDefaultCommand(browseCommand);
	}
	
    private void addTabs() {
        // Both images load before any row is added, so if either one fails, neither fixed row is
        // added.
        try {
            Image topR = Image.createImage("/top_ringtone.png");
            Image newR = Image.createImage("/new_ringtone.png");

            this.addItem(LocalizedStrings.getInstance().getString("top"),
                         null, topR);
            this.addItem(LocalizedStrings.getInstance().getString("new"),
                         null, newR);
        } catch (IOException e) {
            DebugLog.log("Can't load image " + e.toString());
        }	
    }

    public static RingtoneMenu getInstance() {
        return instance;
    }
    
    public void commandAction(Command cmd, Displayable dsbl) {
        if (cmd == backCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance()
                                               .getMainScreen());
        }
        
        else if (cmd == browseCommand) {
        	openList(this.getSelectedIndex());
        }
        
        else if (cmd == MobilBoom.getInstance().getHelpCommand()) {
        	MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("srchl"),
        			this);
        }
    }
    
    public boolean isLoaded() {
    	return loaded;
    }
    
    private void requestRingtones() {
    	ServerRequests.getRingtones(new ByteCallback() {
    		
			public void onData(byte[] data) {
				VectorPair rats;
				// A null response or a packet that fails to decode is only logged. Either way
				// loading is marked done and the waiting state is cleared.
				if (data == null) {
					DebugLog.log("Error in Ringtone Root packet");
				} else if ((rats = (VectorPair)PacketParser.decode(data)) == null) {
    				DebugLog.log("Error in Ringtone Root packet");
    			} else {
    				// Rows are appended in vector order, so fetched element i appears at row i +
    				// 2.
    				addRingtones(rats.values);
    				ringtones = rats.values;
    			}
				
				DebugLog.log("Ringtone form initialization complete");
				loaded = true;
				MobilBoom.getInstance().setWaiting(false);
			}

		}, MobilBoom.getInstance().getMainScreen().computeItemHeight() - 4);
    }
    
    private void addRingtones(Vector rats) {
    	for (int i = 0; i < rats.size(); i++) {
    		IconEntry r = (IconEntry)rats.elementAt(i);
    		this.addItem(r.getName(), "", r.getIcon());
    	}
    }
    
    private void openList(int cat) {
    	// Builds a new loader, and therefore a new list form, on every browse. Example: row 3
    	// opens a search on ringtones.elementAt(1).
    	if (cat < 2) {
    		RingtoneCategoryLoader rcl = new RingtoneCategoryLoader(cat);
    		rcl.open();
    	} else {
    		RingtoneSearchLoader rsl = new RingtoneSearchLoader((IconEntry)ringtones.elementAt(this.getSelectedIndex() - 2));
    		rsl.open();
    	}
    }
    
    public static void confirmPurchase(TrackRecord record, final Displayable returnTo) {
    	// With parameter 6 empty, the confirmation goes to EntryListForm and this record is not
    	// used.
    	if (BillingManager.getPurchaseParam(6).equals("")) {
	    	EntryListForm.showConfirm();
	    } else {
	    	// Copied into a final local so the anonymous callback can capture it.
	    	final TrackRecord track = record;
	    	String msg = LocalizedStrings.getInstance().getString("cnfpr1") +
            			 LocalizedStrings.getInstance().getString("cnfpr2");
	    	ConfirmForm cf = new ConfirmForm(msg, new BooleanCallback() {
	        		// Accepting buys the track; declining returns to the caller's screen.
	        		public void onToggled(boolean b) {
	        			if (b) {
	        				buy(track, returnTo);
	        			} else {
	        				MobilBoom.getInstance().show(returnTo);
	        			}
	        		}
	    		}, returnTo);
	    	String desc = track.getDisplayTitle() + " - " + track.getArtist();
	    	cf.showDetails(desc, LocalizedStrings.getInstance().getString("prc") + ": " + BillingManager.getPurchaseParam(6));
    		MobilBoom.getInstance().show(cf);
	    }
    }
    
    private static void buy(TrackRecord track, final Displayable returnTo) {
    	// The duplicate and capacity checks run before any billing call, and each ends the
    	// purchase with an informational alert.
    	if (PurchaseManager.getInstance().contains(track)) {
    		Alert alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
    				null, AlertType.INFO);
    		MobilBoom.getInstance().show(alert);
    		return;
    	} else if (!PurchaseManager.getInstance().hasCapacity()) {
    		Alert alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"),
    				null, AlertType.INFO);
    		MobilBoom.getInstance().show(alert);
    		return;
    	}
    	try {
    		// Queues the download with its result alert only when purchase returns true.
    		if (BillingManager.purchase(track.getId(), 6, 
    				BillingManager.getPurchaseParam(6), 
    				returnTo)) {
    			sendPurchaseRequest(track, true);
    		}
    	} catch (BillingException e) {
    		String msg = "Unknown error in billing" ;
    		// For error code 7 the download is still queued without its own alert, and the message
    		// changes to the localized alrdp text. Any other code shows the generic text.
    		if (e.getCode() == 7) {
    			sendPurchaseRequest(track, false);
    			msg = LocalizedStrings.getInstance().getString("alrdp");
    		}
    		// Either answer on this form returns to the caller's screen.
    		ConfirmForm cf = new ConfirmForm(msg, new BooleanCallback() {
    			
    			public void onToggled(boolean b) {	            				
    				MobilBoom.getInstance().show(returnTo);
    			}					
    		}, returnTo, false);
    		MobilBoom.getInstance().show(cf);
    	}
    }
    
    private static void sendPurchaseRequest(TrackRecord track, boolean showDialog) {
    	Alert alert = null;
    	DownloadTask dt = new DownloadTask(track);
    	dt.setSource(track);
    	// Maps the enqueue result to a localized alert. A result outside 0 to 3 leaves alert null.
    	switch (PurchaseManager.getInstance().enqueue(dt, true)) {
    		case 0:
    			alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"),
    					null, AlertType.INFO);
    			break;
    		case 1:
    			alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"),
    					null, AlertType.INFO);
    			break;
    		case 2:
    			alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
    					null, AlertType.INFO);
    			break;
    		case 3:
    			alert = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"),
    					null, AlertType.INFO);
    			break;
    	}
    	// showDialog is false on the billing-error path, where the error form is shown instead.
    	if (showDialog) {
    		MobilBoom.getInstance().show(alert);
    	}
    }
}
