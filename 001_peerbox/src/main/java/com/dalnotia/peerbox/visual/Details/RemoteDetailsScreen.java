/*
 * Shows song details for a file item, using the Song already attached to it when there is one and
 * otherwise fetching it from the server. open lays out and shows an attached Song directly. With
 * none, it shows a progress form, requests details by id and stores the first result back on the
 * item. It then shows the screen unless the user cancelled. layout places the title first, then
 * the image with artist, album and year beside it, and below them the wrapped name and the price,
 * size, duration and bitrate lines.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.FileListController;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Font;

   
public final class RemoteDetailsScreen extends DetailsScreenBase
{
    private Song item;
    private FileItem entry;
    /**
     * loading is set when the progress form is cancelled and stops applyResults from showing the
     * screen.
     */
    private boolean loading, freeAccess;
    private Font font;
    
    public RemoteDetailsScreen(FileItem d)
    {
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        
        entry = d;
                setDetailsTitle(entry.getDisplayName());
        // Without a source Song, item stays null and open has to fetch before anything is laid
        // out.
        if (d.hasSource())
        {
            item = d.getSource();
            
            if (item.getImageData() == null)
            {
                // A missing image is filled with the shared placeholder here, so layout's own
                // default icon applies only to Songs fetched later.
                item.setImageData(FileListController.placeholderImage);
                item.setUseIcon(1);
            }
                        
            layout();
        }
    }
    
    
    

    
    public final void open()
    {
        if (item != null)
        {
            layout();
            MobilBoom.getInstance().show(this);
            return;
        }
        
        // An item with id 0 is neither shown nor fetched.
        if (entry.getId() == 0)
            return;
        loading = false;
		Action actionloading= new Action()	
			{
			public void run()
				{
					// Cancel returns to the main screen but lets the request finish; its result is
					// still stored and laid out, just not shown.
					loading = true;
					MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
				}
			};
		LocalizedStrings string= LocalizedStrings.getInstance(); 
		ProgressForm progressForm = new ProgressForm(actionloading,string.getString("prgt")); 
		MobilBoom.getInstance().show(progressForm);
            
        // The id is sent together with the screen returned by PurchaseManager.getReturnScreen.
        ServerRequests.requestSongDetails(new ByteCallback()
        {
            public void onData(byte[] data)
            {
                
                Song[] results=(Song[])PacketParser.decode(data);
                applyResults(results);
            }
        }, entry.getId(), PurchaseManager.getReturnScreen());
    }
    
    private void applyResults(Song[] results)
	{
		// An empty result changes nothing, so item stays null and the next open requests again.
		if (results.length == 0)
			return;
	
		
	
		item = results[0];
		
		// Stored back on the entry, whose source the constructor reads through hasSource and
		// getSource.
		entry.setSource(item);
	
		layout();
	
		if (!loading)
			MobilBoom.getInstance().show(this);
	
		return;
	}

    private void layout()
    {
        clearElements();
   // size in Kb below one megabyte, otherwise in mb, with one decimal
   String TEXT_KB="";
    boolean low=item.getFileSize()<(1024*1024);
    String size=""+((low)?(item.getFileSize()/1024.0):
                                  (item.getFileSize()/(1024.0*1024)));
    int index=size.indexOf('.');
    index=(index==-1)?4:index;
    if (index+2<size.length())
        size=size.substring(0,index+2);
    if (low)
    {
    	LocalizedStrings string= LocalizedStrings.getInstance();
		TEXT_KB=string.getString("Kb");
        size=size+" "+TEXT_KB;
    }
    else 
    {
    	LocalizedStrings string= LocalizedStrings.getInstance();
		TEXT_KB=string.getString("mb");
        size=size+" "+TEXT_KB;
    }
   
    
    
    int ypos=0;
    String dutyTime2 = null ;
	String dutyTime3 = null;
	
    if (item.getImageData() == null)
    	{
    	item.setImageData(ImageCache.getInstance().loadImage("/default_music.png"));
    	item.setUseIcon(1);
    	}
    // The returned title height becomes the y offset for the image and for the three lines beside
    // it.
    ypos= addElementIfPresent(null,getDetailsTitle(),5,5,font,true);
		
		int imgwidth=item.getImageData().getWidth();
	       addElementIfPresent(item.getImageData(), null,5, ypos + 5,null,false);
	     
	       
	       long time = item.getDuration();
		   	if (time > 0)
					{ 
			  		long sec = (time % 60);
		    		long min= time / 60;

		    		dutyTime2 ="" + min;
		    		dutyTime3 = (sec < 10 ?  ("0" + sec): ("" + sec));
		    	
					}
	        
      
       int height2=0;
        
            if (item.getImageData().getHeight() > (3 * plainFont.getHeight()))
            {
            	height2 = item.getImageData().getHeight();
            }
            else
            {
            	height2 = 3 * plainFont.getHeight();
            }
            
       
       // ytmp marks the bottom of the image block: the taller of the image and three plain lines,
       // plus the title height. A 40-pixel image, a 12-pixel font and a title of 15 give max(40,
       // 36) + 15 = 55.
       int ytmp=height2+ypos;

           addElementIfPresent(null, item.getArtistName(),
           	        imgwidth + 10,
           	        5+ypos,
           	        plainFont,false);
           
           ypos+=plainFont.getHeight();
           
           addElementIfPresent(null, item.getAlbumName(),
           	        imgwidth + 10,
           	        5+ypos,
           	        plainFont,false);
           
           ypos+=plainFont.getHeight();
           
           addElementIfPresent(null, "" + item.getYear(),
           	        imgwidth + 10,
           	        5+ypos,
           	        plainFont,false);
           
                
          // ypos now holds the name's line count; the lines below sit at ytmp + 5 + count × header
          // height, each further one a plainFont height lower.
          ypos=addWrappedElement(null,item.getName(),5, 5 +ytmp,headerFont,true,0,2);
          
    	String priceStr;

    
    if (freeAccess)
    {
    	LocalizedStrings string= LocalizedStrings.getInstance();
		priceStr=string.getString("frlb");
    }
    else
    {
        priceStr = item.getPriceStr();

        // When SettingsManager.enabled is false, any price other than the "frlb" string is
        // replaced by the "ntavl" string.
        if (!SettingsManager.enabled && 
                !priceStr.equals(LocalizedStrings.getString("frlb")))
        {
        	LocalizedStrings string= LocalizedStrings.getInstance();
    		priceStr= string.getString("ntavl");
        }
    }
    
    LocalizedStrings string= LocalizedStrings.getInstance();
    addElementIfPresent(null,string.getString("prc")+": "+priceStr,
        5 ,
        ytmp+5+headerFont.getHeight()*ypos,
        plainFont,
        false);      
      
    LocalizedStrings string2= LocalizedStrings.getInstance();
    
    addElementIfPresent(null,string2.getString("sizlbl") +" " +size,
    		5 ,
	        ytmp+5+headerFont.getHeight()*ypos+plainFont.getHeight() ,
	        plainFont,
	        false);
   
    LocalizedStrings string3= LocalizedStrings.getInstance();
	addElementIfPresent(null,string3.getString("detdr") +" "+dutyTime2+":" + dutyTime3 +" " + string3.getString("minut")  ,
    		5 ,
	        ytmp+5+headerFont.getHeight()*ypos+2*plainFont.getHeight() ,
	        plainFont,
	        false);
  addElementIfPresent(null,string2.getString("detbr") +" "+item.getBitrate() +" " + string2.getString("kbs")  ,
	        5 ,
	        ytmp+5+headerFont.getHeight()*ypos+3*plainFont.getHeight() ,
	        plainFont,
	        false);
    
	
          

        repaint();
    }
}
