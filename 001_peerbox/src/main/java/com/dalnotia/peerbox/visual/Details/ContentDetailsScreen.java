/*
 * Shows the details of a catalog media item and turns the softkey commands into actions on it.
 * open() lays out at once when the item is already marked selected. Otherwise it fetches the full
 * record behind a progress form, copies it into the item and marks it selected, so the next open
 * skips the fetch. The start command posts a vote, and the reply is mapped to a message in a
 * confirmation form that returns here. The screen registers itself as its own command listener and
 * forwards any command it does not match to the listener given through setCommandListener.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.UserProfile.CatalogVotingList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class ContentDetailsScreen extends DetailsScreenBase implements CommandListener
{
	
 Font titleFont=Font.getFont(0,0,Font.SIZE_MEDIUM);
 Font boldFont= Font.getFont(0,1,Font.SIZE_SMALL);
 Font smallFont=Font.getFont(0,0,Font.SIZE_SMALL);
	
	
	
    /**
     * The caller's object is changed in place by copyFrom, setSelected and incrementIndex, so
     * whoever passed it in sees the loaded details and new vote count.
     */
    private MediaItem entry;
    /**
     * Set by the progress form's cancel action; once true, a late details reply still updates the
     * item and layout but no longer brings this screen forward.
     */
    private boolean refreshing=false;
    
    
    private Command startCommand,addToFavoritesCommand,recommendCommand,streamCommand,authorCommand;
    private CommandListener commandListener2;
    
    private Displayable previousScreen;
    /**
     * Plays the same role for votes, but a reply that arrives after cancel is dropped entirely,
     * including the local vote-count increment.
     */
    private boolean cancelled;
    
    
    
    public ContentDetailsScreen (MediaItem e)
    {
        entry = e;
        
        // Set before layout, which reads it back through getDetailsTitle as its first element.
        setDetailsTitle(entry.getDisplayName());
       	LocalizedStrings string= LocalizedStrings.getInstance();
		// Command priorities order the softkey menu: start 1, stream 2, recommend and author 3,
		// favourites 4.
		startCommand=new Command(string.getString("strt"),Command.OK,1); 
		string= LocalizedStrings.getInstance();
		addToFavoritesCommand=new Command(string.getString("addfv"),Command.OK,4);
		string= LocalizedStrings.getInstance();
		recommendCommand=new Command(string.getString("rcmd"),Command.OK,3);
		string= LocalizedStrings.getInstance();
		streamCommand=new Command(string.getString("strm"),Command.OK,2); 
		string= LocalizedStrings.getInstance();
		authorCommand=new Command(string.getString("vwaut"),Command.OK,3);
		addCommand(startCommand);
        addCommand(recommendCommand);		
		// The author command is added only when the hint is non-empty, the same test layout uses
		// before printing the hint line.
		if(!entry.getHint().equals("")) addCommand(authorCommand);
        
        
        // Streaming is offered unless the platform type is 1 or the content type is 11; when the
        // item is already selected, open makes it the default command.
        if ((SettingsManager.getInstance().getPlatformType() != 1) && 
                (entry.getContentType() != 11))
        {
            
        	
          addCommand(streamCommand);
       }
        
        // Items that are already flagged get no favourites command.
        if (!entry.isFlagged())
    	  addCommand(addToFavoritesCommand);
        
        // Calls the superclass version directly because this class's override only stores a
        // secondary listener; going through the override would register nothing.
        super.setCommandListener(this);
    }
    
    
    
    
    /**
     * Keeps outside code from replacing this screen as the real listener; the given listener
     * receives only the commands commandAction does not match.
     */
    public final void setCommandListener(CommandListener l)
    {
        commandListener2 = l;
    }
    
    /**
     * Commands are matched by identity against the instances created in the constructor.
     */
    public final void commandAction(Command c, Displayable d)
    {
        
         if (c==startCommand)
            {
              submitVote();
        	
            }
        
            else if(c ==addToFavoritesCommand )
            {
         	  ChannelListScreen.getInstance().addToFavorites(entry);
            }
        	 else if(c ==recommendCommand )
        	 {
        		 ChannelListScreen.showItemDetails(entry,this);
        	 }
        	else if(c ==streamCommand )
        	 {
        		 ChannelListScreen.getInstance().openItem(this,entry);
        	 }
        	else if(c ==authorCommand )
       	 {
       		 ChannelListScreen.getInstance().showListDialog(this,entry.getHint());
       	 }
         else 
             if (commandListener2 != null)
               commandListener2.commandAction(c, d);       
    }
    
    private void submitVote( )
    {
        // With no output directory the vote is not sent and CatalogVotingList.showLoginRequired is
        // shown instead, since that directory is the request's first argument.
        if (SettingsManager.getInstance().getOutputDirectory() == null)
        {
          CatalogVotingList.showLoginRequired(this);
            return;
        }
        
        // Reset before each vote so a cancel from an earlier attempt does not swallow this reply.
        cancelled = false;
        
        // The registered action marks the vote cancelled and brings this screen back;
        // onVoteResponse checks the flag and shows nothing for a reply that comes afterwards.
        MobilBoom.getInstance().runAction(new Action()
        {
            public void run()
            {
                cancelled = true;
                MobilBoom.getInstance().show(ContentDetailsScreen.this);
            }
        });
        // The item id is sent as a decimal string and the reply comes back through the callback.
        ServerRequests.voteForItem(new ByteCallback()
        {
            public void onData(byte[] data)
            {
                onVoteResponse(data);
            }
        }, SettingsManager.getInstance().getOutputDirectory(), entry.getId() + "");
    }
    
    /**
     * Maps the reply to one localised message. Null data gives the "unker" string; code 0 counts
     * the vote locally; codes 9 and 8 pick their own keys; any other code falls back to "unker".
     * For example, code 8 shows the "dblvt" string.
     */
    private void onVoteResponse(byte[] data)
    {
        if (cancelled)
        return;
        
        String message;
        if (data == null)
        {
            DebugLog.log("Unknown error in voting");
            LocalizedStrings string= LocalizedStrings.getInstance();
            message =string.getString("unker");
        }
        else
        {
            // The cast expects PacketParser to decode every vote reply to an ErrorResponse, with
            // code 0 taken as success.
            ErrorResponse errorResponse=(ErrorResponse)PacketParser.decode(data);
            
            DebugLog.log("Server answer Code : " +errorResponse.getCode() + "  Message: " + errorResponse.getMessage());
            if (errorResponse.getCode() == 0 )
            {
            	LocalizedStrings string= LocalizedStrings.getInstance();
                message =string.getString("votac");
            	// Only the local counter changes; layout is rerun so the votes line shows the new
            	// index straight away.
            	entry.incrementIndex();
            	 layout();
            }
            else
            {
                if (errorResponse.getCode() == 9 )
                {
                	LocalizedStrings string= LocalizedStrings.getInstance();
                    message =string.getString("slfvt");
                }
                else 
                	if (errorResponse.getCode() == 8 )
                {
                	LocalizedStrings string= LocalizedStrings.getInstance();
                    message =string.getString("dblvt");
                }
                else
                {
                	LocalizedStrings string= LocalizedStrings.getInstance();
                    message =string.getString("unker");
                }
            }
        }
        
        // Whichever choice is made, the callback ignores the boolean and shows this screen again.
        ConfirmForm cmform =new ConfirmForm(message,new BooleanCallback()
        {
         public void onToggled(boolean c)
         {
             MobilBoom.getInstance().show(ContentDetailsScreen.this);
         }
        }, ContentDetailsScreen.this, false);                                                    
         

        MobilBoom.getInstance().show(cmform);
    }

    public final void open()
    {
    	// The selected flag marks an item whose full details are loaded; otherwise uploadItem
    	// fetches them and shows the screen when they arrive.
    	if (!entry.isSelected())
    		uploadItem();
    	else 
    	{
    		// Stream becomes the default command only on this path; after a fetch it is not set
    		// until the next open.
    		setDefaultCommand(streamCommand);
    		
    	      layout();
    	      MobilBoom.getInstance().show(this);
        
    	  
    	}
        
    }
    
    
    private void uploadItem()
    {
       refreshing = false;
       // The current screen is saved so both the cancel action and the unavailable notice can
       // return to where the user came from.
       previousScreen=MobilBoom.getDisplay().getCurrent();
		Action actionloadingUnselected= new Action()	
			{
			public void run()
			{
			    // Cancel only flips the flag and goes back; the request keeps running and its
			    // reply is still applied to the item.
			    refreshing = true;
			    MobilBoom.getInstance().show(previousScreen);
			}
			};
		LocalizedStrings string= LocalizedStrings.getInstance(); 
		ProgressForm propb= new ProgressForm(actionloadingUnselected,string.getString("prgt")); 
		MobilBoom.getInstance().show(propb);
        // Details are requested by item id with "/upload" as the path argument.
        ServerRequests.getVideoDetails(new ByteCallback()
        {
            public void onData(byte[] data)
            {
                onDetailsResponse(data);
            }
        }, entry.getId(), "/upload");
    }
    
    
    private void onDetailsResponse(byte[] data)
    {
        Object decoded=PacketParser.decode(data);
        
        // A null reply and an ErrorResponse both lead to the unavailable notice over the saved
        // previous screen.
        if (data == null || decoded instanceof ErrorResponse)
        {
            DebugLog.log("Error in details receiving ");
            EntryListForm.showUnavailable(previousScreen);
        }
        else
        {
            ItemBatch entries = (ItemBatch)decoded;
            
            // An empty batch is handled like an error; otherwise only the first entry is used.
            if ((entries.entries == null) || (entries.entries.length < 1))
            {
                DebugLog.log("Empty details is received ! ");
                EntryListForm.showUnavailable(previousScreen);
            }
            else
            {
                // Copying into the existing object rather than replacing the reference keeps the
                // caller's MediaItem in step with the loaded details.
                entry.copyFrom((com.dalnotia.peerbox.util.InternalContainers.MediaItem)entries.entries[0]);
               
               entry.setSelected(true);
                
                layout();
                
                // After a cancel the details are still stored, so the next open finds the item
                // selected and shows it without another request.
                if (!refreshing)
                	
                MobilBoom.getInstance().show(this);
            }
        }
    }
    
    
    
    
    /**
     * Rebuilds every element from scratch, top to bottom, with ypos tracking the next free row; it
     * runs again after loading and after a vote so every line reflects the current item.
     */
    private void layout()
    {
         int ypos=0,width=0;
         clearElements();
        String size2=BaseItem.formatSize(entry.getSize());
        
        // A missing thumbnail is replaced once and stored on the item for later layouts; type code
        // 5 gets "/catalog_video.png", and every other code gets "/catalog_image.png".
        if (entry.getThumbnail() == null)
        	{
        	if (entry.getTypeCode() != 5 )
	       	entry.setThumbnail(ImageCache.getInstance().loadImage("/catalog_image.png"));
        	else
        	entry.setThumbnail(ImageCache.getInstance().loadImage("/catalog_video.png"));
        	}
        
        width = entry.getThumbnail().getWidth();
       
        // The title is added first, and its return value is used as the title height that shifts
        // everything below it.
        int titleHeight=addElementIfPresent(null, getDetailsTitle(),
        		5 ,
        		5   ,
        		smallFont,
                true);
        ypos=titleHeight+5;
        
        addElementIfPresent(entry.getThumbnail(), null,5,ypos,
            null,false) ;
        
           // at most three lines of the name beside the thumbnail
           String[]strings= wrapText(entry.getDisplayName(),getWidth()-width-10,boldFont);
        
        
        
        
        
           for (int i=0; i<strings.length && i<3;i++)
           {
        	   addElementIfPresent(null,strings[i],
               width+10,
               ypos,
               boldFont,
               false);
               ypos+=boldFont.getHeight();
           }
           
           // The next block starts 5 pixels below whichever ends lower, the thumbnail or the name
           // lines. With a title of 15, a thumbnail of 40 and three 12-pixel lines from ypos 20,
           // the lines end at 56, so the block starts at max(55, 56) + 5 = 61.
           ypos=Math.max(entry.getThumbnail().getHeight()+titleHeight,ypos)+5;
           
           LocalizedStrings string= LocalizedStrings.getInstance();  
           
           addElementIfPresent(null,string.getString("date")+": " + entry.getNote(),
                5,
                ypos,
                titleFont,
                false);
           
           ypos+=titleFont.getHeight();
           
           if(!entry.getHint().equals(""))
           {
        	   string= LocalizedStrings.getInstance();  
               addElementIfPresent(null,string.getString("uplor")+": " + entry.getHint(),
                    5,
                    ypos,
                    titleFont,
                    false);
               ypos+=titleFont.getHeight();
           }
           
           string= LocalizedStrings.getInstance();  
           addElementIfPresent(null,
        		   string.getString("viwd")+": " + entry.getCount() + string.getString("tims"),
                    5,
                    ypos,
                    titleFont,
                    false);
           
           ypos+=titleFont.getHeight();
           
           string= LocalizedStrings.getInstance();  
           addElementIfPresent(null,
        		   string.getString("votes")+ entry.getIndex(),
                    5,
                    ypos,
                    titleFont,
                    false);
           
           ypos+=titleFont.getHeight();
           
    
	       // Only content type 11 gets a price line; a null or empty purchase parameter shows the
	       // "ntavl" string instead.
	       if (entry.getContentType() == 11)
	        {
	            String price = BillingManager.getPurchaseParam(11);
	            
	            if (price == null || price.equals(""))
	            {
	            	string= LocalizedStrings.getInstance();  
	            	price=string.getString("ntavl");
	            }
	            string= LocalizedStrings.getInstance();  
	      	    addElementIfPresent(null,string.getString("prc")+": " + price,
	                    5,
	                    ypos,
	                    titleFont,
	                    false);
	      	    
	      	    ypos+=titleFont.getHeight();
	      	    
	      	    
	      	    
	           
	        }
	       string= LocalizedStrings.getInstance();  
		   addElementIfPresent(null,string.getString("sizlbl")+size2,
	                5,
	                ypos,
	                titleFont,
	                false);
 
		   ypos+=titleFont.getHeight();
		   
		   string= LocalizedStrings.getInstance();  
		   String type;
		   
		   // Every type code other than 10 is labelled with the "flvid" string; only 10 gets
		   // "flpic".
		   if (entry.getTypeCode() != 10)
			   type=string.getString("flvid");
		   else
			   type=string.getString("flpic");
		   
	       string= LocalizedStrings.getInstance();  
		   addElementIfPresent(null,string.getString("dettp")+ type,
	                5,
	                ypos,
	                titleFont,
	                true);
	       
	       ypos+=titleFont.getHeight();
	       
	       string= LocalizedStrings.getInstance();  
		   addElementIfPresent(null,string.getString("tgslb")+": " + entry.getGenre(),
	                5,
	                ypos,
	                titleFont,
	                true);
        


           

    }
}
