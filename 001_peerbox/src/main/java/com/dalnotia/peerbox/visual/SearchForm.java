/*
 * Keeps one search screen: a query field, the chosen category with its description, and a status
 * line for the ed2k connection. buildForm lays it out and must run before the status and category
 * methods. showConnecting, showSearchMode and showUnavailable swap the status line as the
 * connection changes. The search command shows a cancellable progress screen and hands the query
 * and category to SearchManager. onSearchDone shows the results only if cancelSearch has not set
 * the cancelled flag and a progress screen is still on display.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerConnector;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.SearchManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * FORM FOR CREATING AND MANAGING SEARCH REQUESTS ON P2P NETWORKS
 */

public final class SearchForm
extends Form
implements CommandListener
{
	
	/**
	 * Command fields stay null until buildForm creates them, so commandAction matches nothing
	 * before that; disconnectCommand and infoCommand are created once connected (showSearchMode).
	 */
	Command searchCommand, backCommand,
	disconnectCommand, infoCommand,addDownloadCommand, categoryCommand;
	
	
	TextField searchField;
	/**
	 * Index of the status item. It is always the last item, so deleting and re-appending it keeps
	 * the same index (4 after buildForm).
	 */
	private int statusIndex=-1;
	/**
	 * Set by every constructor call, so getInstance returns the most recently built form.
	 */
	private static SearchForm instance;
	/**
	 * True means buildForm has not run yet; buildForm sets it false, so each later call first
	 * strips the old items and commands.
	 */
	private boolean initialized;
	private int category=0;//0 - all, 1 - video, 2 - pictures 3 - ringtones 4 - games 5 - applications 
	
	
	
	private boolean cancelled=false;
	
	/**
	 * Index of the category label; its description sits at infoIndex+1.
	 */
	private int infoIndex=-1;
	private StringItem connectingItem, connectedItem, failedItem; 
	
	public SearchForm()
	{
		super("");
		instance=this;
		initialized=true;
		setCommandListener(this);
	}
	
	public static SearchForm getInstance()
	{
		if(instance==null)
		{
			instance= new SearchForm();
		}
		return instance;
	}
	
	
	public final void commandAction(Command c, Displayable d)
	{
		
		if(c==searchCommand)
		{
			//categories above ringtones are not supported yet
			if(category>3)
			{
				// Categories 4 and 5 get only an info alert and start no search.
				Alert comingAlert=new Alert("", LocalizedStrings.getInstance().getString("frfw1"), null, AlertType.INFO);
				MobilBoom.getInstance().show(comingAlert);
			}
			else
			{
				// An empty query is ignored, and no progress screen is shown.
				if(searchField.getString().equals(""))
				{
					return;
				}
				
				
					Action action= new Action()
					{
 		 		   public void run()
 		 		   {
 		 			   // Cancelling the progress screen stops the search and returns to this form.
 		 			   restartForm();
 		 		   }
					};
					
					ProgressForm pf = new ProgressForm(action, LocalizedStrings.getInstance().getString("wfrmt"));
					
					final ProgressForm pff=pf;
					// The progress screen is shown from its own thread while runSearch starts on
					// this one.
					Thread progressDrawer = new Thread(new Runnable()
					{
						public void run()
						{
							MobilBoom.getInstance().show(pff);
						}
					});
					progressDrawer.start();
				
 		  runSearch();
			}
			return;
 		   }
		

		if(c==backCommand)
		{
			
			MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
			return;
		}

		if(c==disconnectCommand)
		{
			
			ServerConnector.getInstance().disconnect();
			return;
		}

		if(c==infoCommand)
		{
			// Keeps this text if there is no connection or describe throws.
			String info="No connection";
			try
	   		{
				info=ServerConnector.getInstance().getConnection().describe();
				//check for word "users"
				int usersIndex;
				// Cuts the description at the first "users" in any case: "Server A 120 Users"
				// becomes "Server A 120 ".
				if((usersIndex=info.toLowerCase().indexOf("users"))!=-1)
				{
					info=info.substring(0, usersIndex);
				}
	   		}
			catch(Exception err)
			{
				
			}
			Alert infoAlert=new Alert("", info, null, AlertType.INFO);
			
			MobilBoom.getInstance().show(infoAlert);
			return;
		}

		if(c==categoryCommand)
		{
			OptionListScreen oscr= new OptionListScreen();
			// The option list opens with the current category selected.
			oscr.setSelection(category);
			MobilBoom.getInstance().show(oscr);
			return;
		}
		
		if(c==addDownloadCommand)
		{
			addTestDownload();
			return;
		}

		// The help command is shared from MobilBoom and, like the others, matched by identity.
		if(c==MobilBoom.getInstance().getHelpCommand())
		{
			MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("srhhp"), this);
			return;
		}
	}

	private void restartForm()
	{
		cancelSearch();
		MobilBoom.getInstance().show(this);
	}
	
	public final void startSearch()
	{
		runSearch();
	}

	public final void clearCancel()
	{
		DebugLog.log("Switching cancel to off");
		cancelled=false;
	}

	public final void cancelSearch()
	{
		DebugLog.log("Cancelling search");
		SearchManager.stopTimer();
		// Stops SearchManager's timer, then sets the flag, which stays true until clearCancel.
		cancelled=true;
	}
	
	public final boolean isCancelled()
	{
		DebugLog.log("Request for search status. Status : "+cancelled);
		return cancelled;
	}
	
	private void runSearch()
	{
		SearchManager.startSearch(searchField.getString(), category);

	}
	
	/**
	 * Detaches the connector listener, then shows the results only if the search was not
	 * cancelled and a progress screen is still on display; with none it says so over this form.
	 */
	public final void onSearchDone()
	{
		DebugLog.log("+++ searching done +++");
		// The connector listener is detached whether or not results are shown.
		ServerConnector.getInstance().setListener(null);
		
		if(!cancelled&&(MobilBoom.getDisplay().getCurrent() instanceof com.dalnotia.peerbox.visual.ProgressForm 
				||MobilBoom.getDisplay().getCurrent() instanceof com.dalnotia.peerbox.visual.ProgressForm2 ))
		{
			ItemListCanvas results=SearchManager.buildResults();
			// With no added results, an info alert is shown, and the display then returns to this
			// form.
			if(SearchManager.getAddedResults()==0)
			{
				MobilBoom.getDisplay().setCurrent(new Alert("", LocalizedStrings.getInstance().getString("nres"), null, AlertType.INFO), this);
				return;
			}
			// Commands are set up for the first displayed result before the list is shown.
			FileListController.getInstance().updateCommands((BaseItem)SearchManager.getDisplayedResults().firstElement());
			MobilBoom.getInstance().show(results);
		}

	}
	
	
	
    public final void showSearchForm()
    {
    	
    	
	   // statusIndex stays -1 until buildForm appends the status item, so this branch runs only
	   // after the form has been built.
	   if(statusIndex!=-1)
	   {
		   
		   // setCurrentItem also makes this form current and moves focus to the query field.
		   MobilBoom.getDisplay().setCurrentItem(searchField);
	   }
	   else
	   {
		   MobilBoom.getDisplay().setCurrent(this);
	   }
    }
	
    public final void showSearchMode()
    {
		DebugLog.log("-----------------------------switching to search mode------------------------------------");
		// Skipped when no status item exists yet.
		if(statusIndex!=-1)
		{
			this.delete(statusIndex);
		}
		statusIndex=append(connectedItem);
		// Connected: disconnect, and the server's description
		if(infoCommand==null)
		{
			disconnectCommand=new Command("Disconnect", Command.SCREEN, 4);
			infoCommand=new Command(LocalizedStrings.getInstance().getString("inf"), Command.SCREEN, 5);
		}
		// Both commands are made once and reused; in MIDP, adding a command that is already
		// present has no effect.
		addCommand(disconnectCommand);
		addCommand(infoCommand);
    }

	public final void showConnecting()
	{
		// Expects buildForm to have appended a status item, so that statusIndex is valid.
		this.delete(statusIndex);
		statusIndex=append(connectingItem);
		
	}
	
	public final void showUnavailable()
	{
		this.delete(statusIndex);
		statusIndex=append(failedItem);
		// The screen on display is captured before the dialog replaces it, and the dialog's one
		// command returns to it.
		final Displayable current=MobilBoom.getDisplay().getCurrent();
		ConfirmForm cf= new ConfirmForm("Ed2k network is unavailable", new BooleanCallback()
		{
			public void onToggled(boolean state)
			{
				MobilBoom.getInstance().show(current);
			}
		}, current, false);
		MobilBoom.getInstance().show(cf);
	}
	
	
	public final void buildForm()
	{
		DebugLog.log("65");
		if(!initialized)
		{
			// A rebuild clears every item and the fixed commands, plus disconnect and info if they
			// were ever created.
			this.deleteAll();
			removeCommand(backCommand);
			removeCommand(searchCommand);
			removeCommand(MobilBoom.getInstance().getHelpCommand());
			removeCommand(categoryCommand);
			
			//dynamically instanciated commands
			if(disconnectCommand!=null)
			{
				removeCommand(disconnectCommand);
				removeCommand(infoCommand);
			}



		}
    	DebugLog.log("70");
    	setTitle(LocalizedStrings.getInstance().getString("rfttl"));//search files
		// A new field is made on each build, so any earlier query is lost.
		searchField= new TextField(LocalizedStrings.getInstance().getString("rffd"), "", 50, TextField.ANY);
    	DebugLog.log("73");
    	DebugLog.log("74");
    	append(searchField);
       	
    	append("\n"+LocalizedStrings.getInstance().getString("rfch")+" :\n");
    	connectingItem=new StringItem("", "Connecting to ed2k...");
    	connectedItem=new StringItem("", "Connected to ed2k");
    	failedItem=new StringItem("", "Failed to connect");
    	
    	// Item order: field 0, header 1, label 2 (infoIndex), description 3, status 4.
    	infoIndex=append(getCategoryLabels()[0]+"\n");
    	append(getCategoryLabels()[1]);
    	searchCommand = new Command(LocalizedStrings.getInstance().getString("rfsch"), Command.OK, 1);
    	backCommand= new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
     	categoryCommand= new Command(LocalizedStrings.getInstance().getString("rfch"), Command.SCREEN, 3);
    	
    	
    	addCommand(backCommand);
    	addCommand(searchCommand);
     	addCommand(MobilBoom.getInstance().getHelpCommand());
     	addCommand(categoryCommand);
    	set(infoIndex, new StringItem("", getCategoryLabels()[0]+"\n"));
    	set(infoIndex+1,new StringItem("", getCategoryLabels()[1]));
    	// From here on, buildForm rebuilds instead of appending to an already built form.
    	initialized=false;
    	statusIndex=this.append(connectingItem);
       	
       	

	}
    
    
    /**
     * Replaces the two category items in place; needs buildForm first so that infoIndex is valid.
     */
    public final void setCategory(int c)
    {
    	category=c;
        set(infoIndex, new StringItem("", getCategoryLabels()[0]+"\n"));
        set(infoIndex+1,new StringItem("", getCategoryLabels()[1]));
       	
    }
    
    
    private String[] getCategoryLabels()
    {
    	String[] labels= new String[2];
		String label=null;
		String description=null;
    	// Categories 4 and 5 reuse the video description, and any value outside 0-5 yields two
    	// nulls.
    	switch(category)
    	{
    	case 0:
    		label=LocalizedStrings.getInstance().getString("rftr");
    		description=LocalizedStrings.getInstance().getString("muslm");
    		break;
    	case 1:
    		label=LocalizedStrings.getInstance().getString("rfv");
    		description=LocalizedStrings.getInstance().getString("vilm");
    		break;
    	case 2:
    		label=LocalizedStrings.getInstance().getString("rfp");
    		description=LocalizedStrings.getInstance().getString("piclm");
    		break;
    	case 3:
    		label=LocalizedStrings.getInstance().getString("rfrn");
    		description=LocalizedStrings.getInstance().getString("rnglm");
    		break;
    	case 4:
    		label=LocalizedStrings.getInstance().getString("rfg");
    		description=LocalizedStrings.getInstance().getString("vilm");
    		break;
    	case 5:
    		label=LocalizedStrings.getInstance().getString("rfa");
    		description=LocalizedStrings.getInstance().getString("vilm");
    		break;
    	}
    	labels[0]=label;
    	labels[1]=description;
    	return labels;
    	
    }
    
    
    /**
     * Adds a hard-coded test download
     *
     */
    private static void addTestDownload()
    {
    	
    
			// Enqueues a fixed 177920-byte file record with PurchaseManager, then confirms with an
			// alert.
			FileRecord testFileRecord= new FileRecord();
			testFileRecord.setHash("46E81D83872FE20CEA2703A200161D5B");
			testFileRecord.setFileName("dummy.bmp ");
			testFileRecord.setSize(177920L);
			DownloadTask testDownload= new DownloadTask(testFileRecord);
			PurchaseManager.getInstance().enqueue(testDownload, true);
			Alert a= new Alert("New download added", "new download added", null, AlertType.CONFIRMATION);
			MobilBoom.getInstance().show(a);
    }
	
}
