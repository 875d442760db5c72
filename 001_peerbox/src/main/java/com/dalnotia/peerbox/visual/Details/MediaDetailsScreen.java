/*
 * Shows the details of a file record. The constructor picks an icon from the record's type code
 * and copies the name, the size and sometimes bitrate and duration into a new Song, then lays it
 * out once; open only displays the result. layout turns the byte size into a short Kb or mb figure
 * and the seconds into minutes and seconds, then stacks the text below the image.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Image;

public final class MediaDetailsScreen extends DetailsScreenBase
{
    private Song item;
    
    /**
     * True when none of the type codes 101, 102 or 103 matched; it decides whether bitrate and
     * duration are copied.
     */
    private boolean usesDefaultIcon;
    /**
     * Kept so layout can read the type code again for the type label.
     */
    private BaseItem source;
    
    /**
     * Builds the details of a file record; only the default-icon case, which covers every type
     * code other than 101, 102 and 103, also takes the preferred size as its bitrate and the length
     * as its duration.
     */
    public MediaDetailsScreen (FileRecord tag)
    {
        source = tag;
        
        Image detailThumb=null;
        int type=tag.getTypeCode();
        if  (type == 101)
        	detailThumb = ImageCache.getInstance().loadImage("/catalog_image.png");
        else if (type == 103)
        	detailThumb = ImageCache.getInstance().loadImage("/ringtone_com.png");
        else if (type== 102)
        	detailThumb = ImageCache.getInstance().loadImage("/catalog_video.png");
        else 	
        {
        	detailThumb = ImageCache.getInstance().loadImage("/default_music.png");
        	usesDefaultIcon = true;
        }
        
        Song song = new Song();
        // The display name is stored in the URL field, which layout prints as the wrapped heading.
        song.setUrl(tag.getDisplayName());

        song.setImageData(detailThumb);
        song.setUseIcon(1);
        
        if (usesDefaultIcon)
        {
        	song.setBitrate(tag.getPreferredSize());
        	song.setDuration(tag.getLength());
        }
                
        song.setFileSize(tag.getSize());
        
        this.item = song;
        
        layout();
    }
    
    private void layout()
    {
    	// size in Kb below one megabyte, otherwise in mb, with one decimal
    	String TEXT_KB="";
    	boolean low=item.getFileSize()<(1024*1024);
    	// For 1,572,864 bytes, which is not below 1,048,576, the size is divided by 1048576 to
    	// give "1.5 mb". For 3,000 bytes it gives "2.9296875", which is cut to "2.9 Kb".
    	String size=""+((low)?(item.getFileSize()/1024.0):
                                      (item.getFileSize()/(1024.0*1024)));
    	int index=size.indexOf('.');
    	// If no point is found, up to six characters are kept.
    	index=(index==-1)?4:index;
    	if (index+2<size.length())
    		size=size.substring(0,index+2);
    	if (low)
    	{
    		LocalizedStrings loc= LocalizedStrings.getInstance();
    		TEXT_KB=loc.getString("Kb");
    		size=size+" "+TEXT_KB;
    	}
    	else 
    	{
    		LocalizedStrings loc= LocalizedStrings.getInstance();
    		TEXT_KB=loc.getString("mb");
    		size=size+" "+TEXT_KB;
    	}
    	
    	String size_str=size ;
    	String dutyTime2 = null ;
    	String dutyTime3 = null ;
    	int ytmp=0;
    	ytmp=addElementIfPresent(item.getImageData(),null,5, 5,null,false);
    	
        long time = item.getDuration();
    	if (time > 0)
				{ 
    		// For example, 185 seconds give min 3 and sec 5, which is padded to "05", so the line
    		// reads 3:05.
    		long sec = (time % 60);
    		long min= time / 60;

    		dutyTime2 ="" + min;
    		dutyTime3 = (sec < 10 ?  ("0" + sec): ("" + sec));
    	
				}
        
        
        int height=0;
        if (item.getImageData().getHeight() > (3 * plainFont.getHeight()))
        	height = item.getImageData().getHeight();
        else 
        	height = 3 * plainFont.getHeight();
        
        
        
            // The text block starts 5 pixels below the image.
            ytmp=item.getImageData().getHeight();
        	ytmp+=5;
           int ypos =0;
           // The returned line count times the header font height gives the row where the size
           // line starts.
           ypos = addWrappedElement(null,item.getUrl(),5,ytmp ,headerFont,true,0,2);
        	ypos=ytmp+headerFont.getHeight()*ypos;
        	LocalizedStrings loc= LocalizedStrings.getInstance();
		    addElementIfPresent(null, loc.getString("sizlbl")+ " " +size_str,5,ypos,plainFont,false);
        	ypos+=plainFont.getHeight();
        	// The duration and bitrate lines are skipped when their values are zero, so ypos
        	// advances only for lines that are actually added.
        	if(dutyTime3 != null )
			{
				loc= LocalizedStrings.getInstance();
    		    addElementIfPresent(null, loc.getString("detdr")  +" " +dutyTime2 +":" + dutyTime3+ " "+loc.getString("minut"),5,ypos ,plainFont,false);
				ypos+=plainFont.getHeight();
			}
        	if(item.getBitrate()>0)
			{
				loc= LocalizedStrings.getInstance();
    		    addElementIfPresent(null, loc.getString("detbr")  +" " +item.getBitrate()+ " "+ loc.getString("kbs"),5,ypos ,plainFont,false);
				ypos+=plainFont.getHeight();
				
			}
			// Starts as the "rftr" string, which any type code outside 100 to 103 keeps.
			String type = loc.getString("rftr");
			switch (source.getTypeCode())
			{
			case 100:
				loc= LocalizedStrings.getInstance();
				type= loc.getString("rftr");
				break;
			case 101:
				loc= LocalizedStrings.getInstance();
				type= loc.getString("rfp");
				break;
			case 102:
				loc= LocalizedStrings.getInstance();
				type= loc.getString("rfv");
				break;
			case 103:
				loc= LocalizedStrings.getInstance();
				type= loc.getString("rfrn");
				break;				
			}
			loc= LocalizedStrings.getInstance();
		    addElementIfPresent(null, loc.getString("dettp")  +" " +type,5,ypos  ,plainFont,false);
	         	ypos+= plainFont.getHeight();
				
	 	    
	
        
       
        repaint();
    }

    public final void open()
    {
        MobilBoom.getInstance().show(this);
    }
}
