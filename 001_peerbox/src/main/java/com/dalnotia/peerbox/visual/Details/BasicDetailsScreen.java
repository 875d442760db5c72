/*
 * Shows a details screen for a search result that carries only song and artist text. The
 * constructor copies those two strings into a fresh Song with a default image and lays the
 * elements out once. open() only hands the finished screen to MobilBoom, so nothing is refreshed
 * after construction.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.SearchResult;
import com.dalnotia.peerbox.util.LocalizedStrings;

   
public final class  BasicDetailsScreen extends DetailsScreenBase
{

   
    /**
     * Built here rather than received, so the screen owns it and fills only image, name and
     * artist; setYear is never called here.
     */
    private Song item=new Song();
  
    
   
    public BasicDetailsScreen (SearchResult result)
    {
        
        // The image must be set before drawInfo, which reads its width and height with no null
        // check.
        item.setImageData(ImageCache.getInstance().loadImage("/default_music.png"));
        item.setUseIcon(1);
        item.setName(result.getSongs());
        item.setArtistName(result.getArtists());
        drawInfo();
    }
   

    private void drawInfo( )
    {
        int imgw = 0;
        
        // The name, artist and year columns start 10 pixels right of the image, so the image width
        // fixes their left edge.
        imgw= item.getImageData().getWidth();
        addElementIfPresent(item.getImageData(), null,5, 5,null,false);
        
        
        int height=0;
        
            if (item.getImageData().getHeight() > (3 * plainFont.getHeight()))
            {
            	height = item.getImageData().getHeight();
            }
            else
            {
            	height = 3 * plainFont.getHeight();
            }
        

        int ypos = 0;
        // The returned count is multiplied by the font height, so the artist line lands just below
        // however many lines the name took; two lines at a 12-pixel font put it at y = 5 + 24 =
        // 29.
        ypos += addWrappedElement(null, item.getName(),
        	        imgw + 10,
        	        5,
        	        plainFont,true,0,2)  * plainFont.getHeight();

        addElementIfPresent(null, item.getArtistName(),
            imgw + 10,  
            5+ ypos,
            plainFont,
            false);
        // the year is only shown when it looks plausible
        if (item.getYear() > 1800 && item.getYear() < 2020) 
        	addElementIfPresent(null, "" + item.getYear(),
                imgw + 10,  
                5 + (plainFont.getHeight() * 2),
                plainFont,
                false);
       
        LocalizedStrings ls= LocalizedStrings.getInstance();
        // This label sits at the left margin, 5 pixels below the bottom of the image.
        addElementIfPresent(null,ls.getString("cpsng"),
                5,  
                item.getImageData().getHeight() + 5,
                plainFont,
                true) ;


       
        repaint();
    }

    public final void open()
    {
        MobilBoom.getInstance().show(this);
    }

}
