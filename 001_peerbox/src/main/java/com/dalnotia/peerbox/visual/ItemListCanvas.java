/*
 * Shows one shared, scrollable list of items, each row with a bullet or thumbnail, a name and a
 * size line, plus a title and a "selected/total" indicator with next and previous arrows. addItem
 * wraps each item in an Entry that keeps its own highlight colour, and the first entry added is
 * highlighted at once. keyPressed moves the selection through canMove, which slides the visible
 * window firstVisible..lastVisible by one row or wraps to the other end of the list, and then
 * passes the newly selected item to FileListController. FIRE goes to FileListController before any
 * list check. clear resets the selection and removes every command that was added through
 * addCommand.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that displays a scrollable list of items.
 * Each item is represented as an entry in the canvas.
 */
public final class ItemListCanvas extends Canvas
{

	/**
	 * Number of rows shown at once. initialize sets it to 3 on screens taller than 160 pixels and
	 * to 2 otherwise.
	 */
	private int pageSize = 2;
    /**
     * The list of entries on the canvas
     */
    private Vector items;

    /**
     * The index of the selected item
     */
    private int selected = 0;

    /**
     * The index of the last visible item
     */
    private int lastVisible = 0;

    /**
     * The index of the first visible item
     */
    private int firstVisible = 0;

    /**
     * Size of window in which entries are displayed
     */
    private int windowSize = pageSize;

    /**
     * Height of the canvas
     */
    private int height = 0;

    /**
     * Width of the canvas
     */
    private int width = 0;
    
    /**
     * Vertical pitch of a row in pixels, set in initialize from the canvas height.
     */
    private int rowHeight = 0;

    /**
     * The singleton instance of the ItemListCanvas
     */
    private static ItemListCanvas instance;

    /**
     * Default bullet image
     */
    private Image bulletImage;

    /**
     * Bullet image for file items
     */
    private Image greenBulletImage;

    /**
     * Picture bullet
     */
    private Image pictureIcon;
    /**
     * Video bullet
     */
    private Image videoIcon;

    /**
     * Ring tone bullet
     */
    private Image ringtoneIcon;

    /**
     * Catalog icon
     */
    private Image catalogIcon;

    /**
     * Commands added through addCommand, kept so that clear can remove them again.
     */
    private Vector commands;

    /**
     * Small plain font for the size and info lines; Entry also uses it to measure its size text
     * when the entry is built.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Fill colour of the selected row. Entry.toggle compares its colour with this value to tell
     * whether the entry is highlighted.
     */
    public final int highlightColor = MainScreen.accentColor;

	/**
	 * Loads the picture bullet on first use and reuses it on later calls; the other icon getters
	 * below follow the same pattern.
	 */
	private Image getPictureIcon()
    {
        if (pictureIcon == null)
        {
            pictureIcon = ImageCache.getInstance().loadImage("/bullet_picture.png");
        }

        return pictureIcon;
    }

    private Image getVideoIcon()
    {
        if (videoIcon == null)
        {
            videoIcon = ImageCache.getInstance().loadImage("/bullet_video.png");
        }

        return videoIcon;
    }
    
    private Image getRingtoneIcon()
    {
        if (ringtoneIcon == null)
        {
            ringtoneIcon = ImageCache.getInstance().loadImage("/bullet_ringtone.png");
        }

        return ringtoneIcon;
    }
    
    private Image getCatalogIcon()
    {
        if (catalogIcon == null)
        {
            catalogIcon = ImageCache.getInstance().loadImage("/ring_catalog.png");
        }

        return catalogIcon;
    }
    
    /**
     * Gets the singleton instance of the ItemListCanvas.
     */
    public static ItemListCanvas getInstance()
    {
        // Created on the first call; after that every caller shares this canvas with its list and
        // selection state.
        if (instance == null)
        {
            instance = new ItemListCanvas();
        }

        return instance;
    }

    /* private constructor */
    private ItemListCanvas()
    {
        initialize();
    }

    /**
     * Initializes the object.
     */
    private void initialize()
    {
    	// Rows per page and row height come from the canvas height: 200 pixels gives 3 rows of
    	// 200*23/100 = 46 pixels, and 160 pixels gives 2 rows of 160*33/100 = 52 pixels.
    	pageSize = (getHeight()>160) ? 3:2;
    	rowHeight = getHeight() * ((getHeight()>160)?23:33) /100;
    	windowSize = pageSize;
        lastVisible = pageSize -1;
        firstVisible = 0;
        selected = 0;

        items = new Vector();
        // The default and file bullets are loaded here; the other bullets are loaded by their
        // getters when first needed.
        bulletImage = ImageCache.getInstance().loadImage("/bullet.png");
        greenBulletImage = ImageCache.getInstance().loadImage("/bullet_green.png");

        commands = new Vector();
    }

    /**
     * Clears the canvas.
     */
    public final void clear()
    {
        // The window returns to the first page with row 0 selected, and highlight state goes with
        // the removed entries, so the next addItem highlights its first entry again.
        items.removeAllElements();
        lastVisible = pageSize -1;
        firstVisible = 0;
        selected = 0;
        
        // Each command added through addCommand is taken off the canvas before the record of them
        // is emptied.
        for(int i=0; i<commands.size(); i++)
        {
            removeCommand((Command) commands.elementAt(i));
        }

        commands.removeAllElements();
    }

    /**
     * Adds a command to the canvas.
     */
    public final void addCommand(Command command)
    {
        // Also records the command so that clear can remove it later.
        super.addCommand(command);
        commands.addElement(command);
    }

    /**
     * Handles an action on a key.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
    	DebugLog.log("Current select (enter): "+selected+" T : "+lastVisible+" B: "+firstVisible);
        // FIRE confirms the current item through the controller and is handled before the
        // empty-list check, so it reaches the controller even when the list is empty.
        if(getGameAction(keyCode)==Canvas.FIRE) {
        	FileListController.getInstance().confirmAction();
            return;
        }
        if(items.size()==0) return;
        // canMove may wrap the selection itself and return false; in that case the toggle steps
        // below are skipped.
        if(!canMove(getGameAction(keyCode))) return;
        // A move turns the old entry's highlight off and the new one's on by toggling both. For
        // example, DOWN from entry 1 toggles entry 1 off and entry 2 on.
        if(getGameAction(keyCode)==Canvas.DOWN) {
            ((Entry)items.elementAt(selected++ % items.size())).toggle();
            ((Entry)items.elementAt(selected % items.size())).toggle();
        }
        if(getGameAction(keyCode)==Canvas.UP) {
            ((Entry)items.elementAt(selected-- % items.size())).toggle();
            ((Entry)items.elementAt(selected % items.size())).toggle();
        }
       	DebugLog.log("key pressed : "+getGameAction(keyCode));
        // Keys without a game action change nothing further
        if(getGameAction(keyCode)==0){
        	return;
        }

        // The controller gets the newly selected item so it can update the commands offered for
        // it.
        FileListController.getInstance().updateCommands(((Entry)items.elementAt(selected)).getItem());
    	DebugLog.log("Current select (Exit): "+selected+" T : "+lastVisible+" B: "+firstVisible);

        repaint();
    }
    /**
     * Runs when DOWN is pressed on the last entry. The window returns to the first pageSize rows,
     * or fewer if the list is shorter, and the highlight moves to entry 0. With a single entry
     * both toggles hit entry 0, so it stays highlighted.
     */
    private void showFirstPage()
    {
    	lastVisible = (items.size()>pageSize ? pageSize:items.size())-1;
    	firstVisible = 0;
    	((Entry)items.elementAt(selected % items.size())).toggle();
    	((Entry)items.elementAt(0)).toggle();
    	selected = 0;
    	repaint();
    }
    /**
     * Runs when UP is pressed on the first entry. The window ends at the last entry and starts
     * pageSize-1 rows earlier, clamped at 0. For example, 7 entries with pageSize 3 show rows 4 to
     * 6, and row 6 is selected.
     */
    private void showLastPage()
    {
    	lastVisible = items.size()-1;
    	firstVisible = (lastVisible-pageSize+1)<0?0:lastVisible-pageSize+1;
    	((Entry)items.elementAt(selected % items.size())).toggle();
    	((Entry)items.elementAt(lastVisible)).toggle();
    	selected = lastVisible;
    	repaint();
    }
    /**
     * Decides whether keyPressed may move the selection, shifting the window first when the
     * selection sits at its edge. DOWN on the last entry and UP on the first wrap round through
     * showFirstPage or showLastPage, update the controller here, and return false so that
     * keyPressed does not move again.
     */
    private boolean canMove(int dir)
    {
    	if(dir==Canvas.DOWN){
    		if(selected==items.size()-1){ 
    			showFirstPage();
    			FileListController.getInstance().updateCommands(((Entry)items.elementAt(selected)).getItem());
    			return false;
    		}
    		// Inside the window the selection moves without scrolling. At the bottom edge the
    		// whole window shifts down by one row.
    		if(selected<lastVisible) return true;
    		if( lastVisible < items.size() ) {
    			lastVisible++;
    			firstVisible++;
    			windowSize++;
    			return true;
    		}
    		return false;
    	}
    	if(dir==Canvas.UP && selected==0){
    		showLastPage();
    		FileListController.getInstance().updateCommands(((Entry)items.elementAt(selected)).getItem());
    		return false;
    	}
    	// These checks run for every action other than DOWN, not only UP. Below the window's top
    	// the move goes ahead, and at the top edge the window shifts up one row while there are
    	// rows above it.
    	if(selected>firstVisible) return true;
    	if(firstVisible>0)
    	 {
    			lastVisible--;
    			firstVisible--;
    			windowSize--;
    			return true;
    	 }
		return false;
    }
    
    /**
     * Handles a repeated action on a key.
     */
    protected final void keyRepeated(int keyCode)
    {
        // Holding a key repeats the same step as a single press.
        keyPressed(keyCode);
    }

    /**
     * Called when the canvas is shown.
     */
    protected final void showNotify() {
        repaint();
    }

    /**
     * Paints the display.
     */
    public final void paint(Graphics graphics)
    {
        // The canvas size is read on the first paint and cached; entries also use the cached width
        // for their row backgrounds.
        if(height==0) height = getHeight();
        if(width==0) width = getWidth();

        // Clear the display
        graphics.setColor(MainScreen.backgroundColor);
        graphics.fillRect(0, 0, width, height);

        // Fill the top with the header image
        graphics.drawImage(MobilBoom.getInstance().getMainScreen().getTopBackground(), 0, 0, 0);
        // Fill the bottom with the bar image
        graphics.drawImage(MobilBoom.getInstance().getMainScreen().getBottomBackground(),
            0, height-(MobilBoom.getInstance().getMainScreen().getBottomBackground()).getHeight(), 0);

        // Height of the current font, used below to centre the title text vertically inside the
        // title image.
        int bottomText = graphics.getFont().getHeight();

        Font boldFont = graphics.getFont();
        // Horizontal start of the title, found by measuring the localized title in the graphics'
        // current font and centring it.
        int textWidth = boldFont.charsWidth(LocalizedStrings.getInstance().getString("fsft").toCharArray(),0,LocalizedStrings.getInstance().getString("fsft").length());
        int offset = (width-textWidth)/2;
        
        graphics.setColor(0xFFFFFF);    // the current top text
        int titleTop = 2;
        // The title image is centred horizontally. textY puts the text in its vertical middle: a
        // 30-pixel image and a 14-pixel font give (30-14)/2 = 8, so the text top is at 2+8 = 10.
        int logoX = (width - MobilBoom.getInstance().getMainScreen().getTitleBackground().getWidth()) / 2;
        int textY = (MobilBoom.getInstance().getMainScreen().getTitleBackground().getHeight() - bottomText) / 2;
        graphics.drawImage(MobilBoom.getInstance().getMainScreen().getTitleBackground(), logoX, 3, 0);

        // Print the title on the screen
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString(LocalizedStrings.getInstance().getString("fsft"), offset, titleTop + textY,
            Graphics.TOP | Graphics.LEFT);

        // Draw the list items
        drawItems(graphics);

        // Position indicator, such as 3/10. It is drawn 3 pixels from the right edge at 91% of the
        // height, and arrows appear to its left when rows lie beyond either end of the window.
        String pageNum = selected+1+"/"+items.size();
        Font indFont = graphics.getFont();
        int x = width-indFont.stringWidth(""+pageNum)-3;
        int y = height*91/100;
        graphics.setColor(0);
        graphics.drawString(""+pageNum, x, y, Graphics.TOP | Graphics.LEFT);
        if(lastVisible<items.size()-1) drawNextArrow(graphics, x);
        if(firstVisible>0) drawPrevArrow(graphics, x);
    }
    /**
     * Arrow images are requested from ImageCache on each paint.
     */
    private void drawNextArrow(Graphics g, int x)
    {
    	g.drawImage(ImageCache.getInstance().loadImage("/arrow_green1_s.png"), x-20, height-13, Graphics.TOP | Graphics.LEFT);
    }
    private void drawPrevArrow(Graphics g, int x)
    {
    	g.drawImage(ImageCache.getInstance().loadImage("/arrow_green2_s.png"), x-12, height-13, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Lays out only the rows in the window, starting at 20% of the height, with row k at top +
     * k*(rowHeight+3). With height 200 and rowHeight 46, the rows start at 40, 89 and 138, and the
     * loop stops early when the window runs past the list's end.
     */
    private void drawItems(Graphics graphics)
    {
        int x = 0;
        int y = height*20/100;
        for(int i=firstVisible; i<=lastVisible && i <items.size(); i++) {
            ((Entry)items.elementAt(i)).setY(y+x*rowHeight);
            x++;
            y+=3;
            ((Entry)items.elementAt(i)).paint(graphics);
        }
        
    }
    
    /**
     * Gets the index of the currently selected entry.
     */
    public final int getSelected()
    {
        return selected;
    }

    /**
     * Adds an item to the end of the item list.
     *
     * @param item - The item to add
     */
    public final void addItem(BaseItem item)
    {
        if(items==null)
        {
            items = new Vector();
        }
        Image bullet = null ;

        // File items get the green bullet. Other items pick a bullet by type code, and a code not
        // listed here leaves the bullet null.
        if(item instanceof FileItem)
        {
            bullet = greenBulletImage;
        }
        else
        {
            switch(item.getTypeCode())
            {
            // Codes 5 and 11 treat the item as a MediaItem and use its thumbnail, falling back to
            // a fixed image when it has none.
            case 5:
            case 11:
                bullet = ((MediaItem)item).getThumbnail();
                if(bullet==null) bullet= ImageCache.getInstance().loadImage("/catalog_video.png");
                break;
            case 6:
            	bullet = getCatalogIcon();
            	break;
            case 10:
                bullet = ImageCache.getInstance().loadImage("/catalog_image.png");
                break;
            case 100:
                bullet = bulletImage;
                break;
            case 101:
                bullet = getPictureIcon();
                break;
            case 102:
                bullet = getVideoIcon();
                break;
            case 103:
                bullet = getRingtoneIcon();
                break;
            }
        }
        final Image image = bullet;
        items.addElement(new Entry(item, image));

        // The first entry added is highlighted, so a freshly filled list starts with row 0
        // selected.
        if(items.size()==1){ ((Entry)items.firstElement()).toggle(); }
    }

    /**
     * A single entry in the list.
     */
    private class Entry
    {
        /**
         * The base item represented by the entry
         */
        private BaseItem item;

        /**
         * The thumbnail to display
         */
        private Image thumbnail;

        /**
         * The y origin of the entry
         */
        private int y;
        /**
         * Row background colour, equal to highlightColor exactly while the entry is highlighted.
         * infoColor is the text colour: black on a plain row and white on a highlighted one.
         */
        private int color = 0xffffff;
        private int infoColor = 0x000000;

        /**
         * Pixel width reserved for the size text: its measured width plus 10, so the size text
         * ends 10 pixels before the right edge.
         */
        private int sizeWidth;

        private String sizeText;

        private String infoText;

        Entry(BaseItem item, Image thumbnail)
        {
            this.item = item;
            this.thumbnail = thumbnail;
            this.sizeText = BaseItem.formatSize(item.getSize());
            DebugLog.log("SIZEINMB ------------------------>"+sizeText);
            sizeWidth = font.stringWidth(sizeText) + 10 ;

            // Only type code 100 gets an info line: getPreferredSize followed by a localized unit,
            // or an empty string when that value is 0.
            if(item.getTypeCode()==100)
            {
            	infoText = item.getPreferredSize()==0?"" :""+item.getPreferredSize()+" "+LocalizedStrings.getInstance().getString("kbs");
            }
        }

        /**
         * Flips between the highlighted and plain colours. Callers toggle the old and new
         * selection in pairs, which keeps one entry highlighted.
         */
        public void toggle()
        {
        	if(color == highlightColor){
            	color = 0xffffff;
		        infoColor = 0x000000;
        	}else {
        		color = highlightColor;
		        infoColor = 0xFFFFFF;
        	}
        }

        public final void paint(Graphics g)
        {
        	g.setColor(color);
        	// Only a highlighted row gets a filled rounded background; a plain row shows the
        	// screen colour already cleared by paint.
        	if(color==highlightColor){
        		g.fillRoundRect(3,  y, width-6, rowHeight, 7, 7);
        	}
	        // draw bullet here
        	g.setColor(infoColor);
	        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	        // Thumbnails up to 15 pixels tall are drawn 5 pixels below the row top, and taller
	        // ones 2 pixels below it.
	        g.drawImage(thumbnail, 7, y + (thumbnail.getHeight()>15?2:5), Graphics.LEFT | Graphics.TOP);

            // Truncate names to fit.
            String name = item.getDisplayName();
            // Names longer than 20 characters are cut to 20 plus an ellipsis. The three item kinds
            // below replace the name with one that is not cut.
            if (name.length() > 20)
            {
                name = name.substring(0, 20).trim() + "...";
            }

            int offset = 25;
            if(item instanceof FileItem)
            {
                FileItem file = (FileItem)item;
                name = file.getArtist() + " - " + file.getSong();
            }
            else if(item instanceof TrackRecord)
            {
                TrackRecord trackRecord = (TrackRecord)item;
                name = trackRecord.getArtist() + " - " + trackRecord.getDisplayTitle();
            }
            else if(item instanceof MediaItem)
            {
                MediaItem mediaItem = (MediaItem) item;
                name = mediaItem.getDisplayName();

                // Media rows start their text after the thumbnail's width plus a 12-pixel margin
                // instead of at the fixed 25.
                offset = thumbnail.getWidth() + 7 + 5;
            }

            g.drawString(name, offset, y, Graphics.LEFT | Graphics.TOP);
            g.setFont(font);

            if(infoText != null)
            {
	            g.drawString(infoText, 25, y+20, Graphics.LEFT | Graphics.TOP);
            	int textwidth = g.getFont().stringWidth(infoText);
            }

            // The size text starts at the canvas width minus sizeWidth, which places it flush with
            // the 10-pixel right margin.
            int textwidth = ItemListCanvas.this.getWidth() - sizeWidth ;
            
            g.drawString(sizeText, textwidth , y+20, Graphics.LEFT | Graphics.TOP);
        }

        public final void setY(int y)
        {
            this.y = y;
        }

        /**
         * Gets the file information record for this entry.
         */
        public final BaseItem getItem()
        {
            return item;
        }
    } // End Entry

} // End ItemListCanvas
