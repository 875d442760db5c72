/*
 * Holds one list row for BaseScreen: it keeps the full title and subtitle, shortens either one
 * with "..." when it would not fit the owner's width, and paints the row at the y position the
 * screen sets through setY. Selection is a toggle on the row's colours. Switching a row on starts
 * scrolling when some of its text was shortened, and switching it off stops the owner's timer and
 * rewinds the text. The timer reference lives in the owner screen, and the static accessors expose
 * the scroll offsets and start flags to the rest of the package.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CatalogItem {

    private Image icon;
    private String title;
    private String subtitle;
    /**
     * Full title; title may hold the shortened form.
     */
    private String displayTitle;
    /**
     * Full subtitle; subtitle may hold the shortened form.
     */
    private String fullSubtitle;
    /**
     * Row top in pixels, set by BaseScreen.drawItems before each paint.
     */
    private int top;
    /**
     * Left edge of the text, computed by BaseScreen.addItem from the icon width.
     */
    private int x;
    private Image badgeImage;
    private Font titleFont;
    private Font subtitleFont;

    /**
     * True when the title was shortened, which makes the row scroll while it is selected.
     */
    private boolean titleOverflow;
    private boolean subtitleOverflow;
    private final BaseScreen owner;
    /**
     * Current x of the scrolled full title; it starts at x and moves left.
     */
    private int titleScrollX;
    private int subtitleScrollX;
    private boolean titleAtStart;
    private boolean subtitleAtStart;
    /**
     * textColor is used as the row fill and backgroundColor as the text colour: an unselected row
     * draws black text with no fill, and the selected row draws white text on a highlightColor
     * rounded rectangle.
     */
    private int textColor;
    private int backgroundColor;
    
    /**
     * Position in the owner's allItems, set by addItem; -1 until then.
     */
    private int index;
            
    public CatalogItem(BaseScreen owner, String title, String subtitle, Image icon, int x, boolean isFreeItem) {
        
        this.owner = owner;
        this.index = -1;
        this.textColor = 0xffffff;
        this.backgroundColor = 0x000000;
        subtitleOverflow = false;
        
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.x = x;
        
        displayTitle = this.title;
        fullSubtitle = this.subtitle;
        
        subtitleScrollX = titleScrollX = this.x;
        subtitleAtStart = titleAtStart = true;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        subtitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Shortening scans prefixes from 10 characters up and stops at the first one that reaches
        // past 8 px short of the screen edge, keeping two characters fewer plus "...". If that is
        // the 20-character prefix, the title becomes its first 18 characters and "...". When no
        // shorter prefix passes that limit, the title stays whole even though it is too wide.
        if (this.x+titleFont.stringWidth(this.title) > BaseScreen.getWidthOf(owner)) {
            // create abbreviated title
            for (int i = 10; i < this.title.length(); i++) {
                if ( this.x+titleFont.stringWidth(this.title.substring(0, i)) > BaseScreen.getWidthOf(owner) - 8 ) {
                    this.title = new StringBuffer().append(this.title.substring(0, i-2)).append("...").toString();
                    break;
                }
            }
        }
        
        // Store if the title's been abbreviated
        titleOverflow = !this.title.equals(displayTitle);
        if (titleOverflow) 
            titleAtStart = false;
        
        // The subtitle follows the same rule with the smaller plain font; a null subtitle leaves
        // subtitleOverflow false.
        if (subtitle != null) {            
            if (this.x+subtitleFont.stringWidth(this.subtitle) > BaseScreen.getWidthOf(owner)) {
                // create abbreviated subtitle
                for (int i = 10; i < this.subtitle.length(); i++) {
                    if ( this.x+subtitleFont.stringWidth(this.subtitle.substring(0, i)) > BaseScreen.getWidthOf(owner) - 8 ) {
                        this.subtitle = new StringBuffer().append(this.subtitle.substring(0, i-2)).append("...").toString();
                        break;
                    }
                }
            }  
            
            // Store if the subtitle's been abbreviated
            subtitleOverflow = !fullSubtitle.equals(this.subtitle);
            if (subtitleOverflow) 
                subtitleAtStart = false;
        }
                     
        // Free rows get a badge image drawn over the corner of the icon.
        if (isFreeItem) {
            badgeImage = ImageCache.getInstance().loadImage("/free.png");
        }
    }
        
    public final void resetScroll() {
        // Rewinds both texts to the left edge without touching the timer.
        subtitleScrollX = titleScrollX = x;
    }
    
    public final void setIndex(int index) {
        this.index = index;
    }
    
    public final int getIndex() {
        return index;
    }
    
    public final void setSelected() {
        // A row already in the highlight colour is switched off, and any other row is switched on.
        // Switching off stops and clears whatever timer the owner holds and rewinds the text;
        // switching on starts scrolling only when some text was shortened.
        if (textColor == owner.highlightColor) {
            textColor = 0xffffff;
            backgroundColor = 0x000000;
            if (BaseScreen.getScrollTimer(owner) != null) {
                BaseScreen.getScrollTimer(owner).stopTimer();
                BaseScreen.setScrollTimer(owner, null);

                titleScrollX = x;
                subtitleScrollX = x;
            }
        } else {
            textColor = owner.highlightColor;
            backgroundColor = 0xffffff;

            if (titleOverflow || subtitleOverflow) {
                startScrollTimer();
            }
        }
    }
    
    /**
     * Replaces the owner's timer reference with a new timer driving a ScrollTask for this row; the
     * previous timer is not stopped here, and on a cursor move setSelected on the old row has
     * already stopped it.
     */
    public final void startScrollTimer() {
        if (titleOverflow || subtitleOverflow) {
            BaseScreen.setScrollTimer(owner, new CustomTimer());
            BaseScreen.getScrollTimer(owner).setListener(new ScrollTask(this));
            
            DebugLog.log("Setting timer in CatalogDalnotiaList::startTimer()");
            
            BaseScreen.getScrollTimer(owner).startTimer(3000L, false, 100L);
        }   
    }
        
    public final void paint(Graphics g) {
        g.setColor(textColor);
        
        // Only the selected row gets a rounded fill, inset 3 px on each side and one row high.
        if (textColor == owner.highlightColor) {
            // draw background
            g.fillRoundRect(3, top, BaseScreen.getWidthOf(owner)-6, BaseScreen.getRowHeight(owner), 7, 7);
        }
        
        g.setColor(backgroundColor);
	g.setFont(titleFont);

        if (icon != null) {
            // The icon is centred vertically in the row at x 7.
            g.drawImage(icon, 7, top + (BaseScreen.getRowHeight(owner) - icon.getHeight())/2, Graphics.TOP|Graphics.LEFT);
        }
        
        if (badgeImage != null) {
            // The badge's top-left corner sits 20 px left of and above the icon's bottom-right
            // corner.
            int offsetY = top + (BaseScreen.getRowHeight(owner) - icon.getHeight())/2 + icon.getHeight() - 20;
            int offsetX = 7 + icon.getWidth() - 20;
            g.drawImage(badgeImage, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
        }
        
        // The subtitle line starts one pixel below the middle of the row, 24 px down for a 46 px
        // row.
        int offset = BaseScreen.getRowHeight(owner) / 2 + 1;
        
        if (titleOverflow && textColor == owner.highlightColor) {
            // draw the full title clipped to the title line
            g.clipRect(x, top, BaseScreen.getWidthOf(owner) - x - 5, titleFont.getHeight()+1); 
            g.drawString(displayTitle, titleScrollX, top, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the whole cached screen so the text drawn next is not clipped.
            g.setClip(0,0, BaseScreen.getWidthOf(owner), BaseScreen.getHeightOf(owner));
        } else {
            g.drawString(title, x, top, Graphics.TOP | Graphics.LEFT);
        }
        
        // Subtitles are drawn only when twoLine is off; in twoLine mode a row shows its title
        // alone.
        if (!BaseScreen.isTwoLine(owner)) {
            if (subtitle != null) {
                g.setFont(subtitleFont);
                if (subtitleOverflow && textColor == owner.highlightColor) {
                    g.clipRect(x, top+offset, BaseScreen.getWidthOf(owner) - x - 5, subtitleFont.getHeight()+1); 
                    g.drawString(fullSubtitle, subtitleScrollX, top + offset, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0,0, BaseScreen.getWidthOf(owner), BaseScreen.getHeightOf(owner));
                } else {
                    g.drawString(subtitle, x, top+offset, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
    }
    
    public final void setY(int y) {
        top = y;
    }
    
    /**
     * getTitle and getSubtitle return the displayed, possibly shortened strings, while
     * getFullTitle and getFullSubtitle return the originals.
     */
    static String getTitle(CatalogItem item) {
        return item.title;
    }
    
    static String getSubtitle(CatalogItem item) {
        return item.subtitle;
    }
    
    static boolean isTitleOverflow(CatalogItem item) {
        return item.titleOverflow;
    }
    
    static int nextTitleScroll(CatalogItem item) {
        // Returns the current offset and then moves it one pixel left, so repeated calls scroll
        // the text leftward.
        return item.titleScrollX--;
    }
    
    static int getTitleScrollX(CatalogItem item) {
        return item.titleScrollX;
    }
    
    static String getFullTitle(CatalogItem item) {
        return item.displayTitle;
    }
    
    static Font getTitleFont(CatalogItem item) {
        return item.titleFont;
    }
    
    static int getX(CatalogItem item) {
        return item.x;
    }
    
    /**
     * The static setters return the stored value so they can be used inside an expression.
     */
    static boolean setTitleAtStart(CatalogItem item, boolean value) {
        item.titleAtStart = value;
        return value;
    }
    
    static boolean isSubtitleOverflow(CatalogItem item) {
        return item.subtitleOverflow;
    }
    
    static int nextSubtitleScroll(CatalogItem item) {
        return item.subtitleScrollX--;
    }
    
    static int getSubtitleScrollX(CatalogItem item) {
        return item.subtitleScrollX;
    }
    
    static Font getSubtitleFont(CatalogItem item) {
        return item.subtitleFont;
    }
    
    static String getFullSubtitle(CatalogItem item) {
        return item.fullSubtitle;
    }
    
    static boolean isTitleAtStart(CatalogItem item) {
        return item.titleAtStart;
    }
    
    static boolean isSubtitleAtStart(CatalogItem item) {
        return item.subtitleAtStart;
    }
    
    static int setTitleScrollX(CatalogItem item, int value) {
        item.titleScrollX = value;
        return value;
    }
    
    static BaseScreen getOwner(CatalogItem item) {
        return item.owner;
    }
    
    static int setSubtitleScrollX(CatalogItem item, int value) {
        item.subtitleScrollX = value;
        return value;
    }

    static int getY(CatalogItem item) {
 	return item.top;
    }

    static boolean setSubtitleAtStart(CatalogItem item, boolean value) {
        item.subtitleAtStart = value;
        return value;
    }
  
}
