/*
 * Draws a scrolling, filterable list on a Canvas: header and footer images, a centred logo and
 * title, a window of CatalogItem rows, and a status line with a 1-based counter, an optional
 * filter hint and an optional bonus count. Every added row goes into allItems, and the rows that
 * pass the current search go into items; cursor, firstVisible and lastVisible are positions in
 * items. Selection is a toggle stored in each CatalogItem, so a cursor move calls setSelected on
 * the old row and then on the new one. The screen holds one scroll timer reference, which
 * CatalogItem creates and stops through the static accessors, hideNotify drops and showNotify
 * restarts.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.StringCallback;
import com.dalnotia.peerbox.visual.FilterForm;
import com.dalnotia.peerbox.visual.MainScreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen extends Canvas {
    private int lastVisible = 0; 
    private int firstVisible = 0;
    private int height = 0;
    private int width = 0;
    private int rowHeight = 0;
    /**
     * Row highlight colour, read from MainScreen at construction; CatalogItem compares its own
     * colour with it to tell whether it is the selected row.
     */
    public final int highlightColor;
    
    /**
     * Rows shown at once; layout replaces this default and also sets rowHeight.
     */
    private int visibleRows = 2; 
    
    /**
     * Rows that pass the current search, in insertion order; the cursor, the window and the
     * counter all refer to this list.
     */
    private Vector items; 
    /**
     * Every row ever added; a CatalogItem index is its position here, so getSelectedId stays
     * stable while a filter hides rows.
     */
    private Vector allItems;
    /**
     * Position in items of the highlighted row; it is -1 only until layout sets it to 0.
     */
    private int cursor = -1;
    
    private boolean searchEnabled = true;
    
    private Image headerImage;
    private Image footerImage;
    private Image logoImage;
    private String title;
    /**
     * Kept so keyPressed can send defaultCommand straight to the listener on FIRE.
     */
    private CommandListener commandListener = null;
    
    /**
     * Command sent on the FIRE action; null turns that shortcut off.
     */
    public Command defaultCommand = null;
    
    /**
     * When true, layout fits twice as many half-height rows and CatalogItem leaves the subtitle
     * out.
     */
    private boolean twoLine = false;
    private boolean showCount = false;
    /**
     * Lowercased filter text, or null when no filter applies.
     */
    private String searchQuery;
    private boolean matchPrefix = true;
    private Font font;
    /**
     * The screen's single scroll timer, set and cleared by CatalogItem through setScrollTimer.
     */
    private CustomTimer scrollTimer;
    
    public BaseScreen(String title, Image headerImage, Image footerImage, Image logoImage, boolean twoLine, boolean showCount) {
        super();                
        this.headerImage = headerImage;
        this.footerImage = footerImage;
        this.logoImage = logoImage;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.title = truncateToWidth(title, font);
        this.twoLine = twoLine;
        this.showCount = showCount;
        this.highlightColor = MainScreen.accentColor;
        
        // Both fields start at 0, so the size is always captured here, once; paint and CatalogItem
        // use these cached values while layout reads getHeight() directly.
        if (height==0) 
            height= getHeight();
        
        if (width==0) 
            width= getWidth();        
        
        layout();
    }
    
    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
        super.setCommandListener(l);
    }
    
    public final int getCount() {
        // Counts only the rows that pass the current filter, not allItems.
        return  items.size();
    }
    
    /**
     * Returns the text unchanged when it is narrower than the screen width minus 5 px. Otherwise
     * it appends characters until the text reaches the full width, drops the last three and adds
     * "...". Text whose width lies between those two limits uses up every character and comes back
     * whole.
     */
    private String truncateToWidth(String str, Font font) {
        if (str == null) 
            return null;
        
        if (font.stringWidth(str) < getWidth()-5)
            return str;
        
        StringBuffer sbuf = new StringBuffer();
        
        int idx = 0;
        for (; font.stringWidth(sbuf.toString()) < getWidth() && idx < str.length(); idx++) {
            sbuf.append(str.charAt(idx));
        }
        
        return ((idx < str.length()) ? new StringBuffer(sbuf.toString().substring(0, sbuf.toString().length()-3)).append("...") : sbuf).toString(); 
    }
    
    public final void setMatchPrefix(boolean val) {
        matchPrefix = val;
    }
    
    /**
     * Screens taller than 160 px show 3 rows at 23% of the height, or 5 rows at half that height
     * in twoLine mode; smaller screens show 2 rows at 33%, or 4 at half that. A 200 px screen in
     * twoLine mode gets 5 rows of 200*23/2/100 = 23 px. The window and the cursor return to the
     * top.
     */
    private void layout() {
        
        int factor = twoLine? 2 : 1;
        
        if (getHeight() > 160) {
            visibleRows = 3 * factor;
            if (twoLine) {
                visibleRows--;
            }
            rowHeight = getHeight() * 23 / factor / 100;
        } else {
            visibleRows = 2 * factor;        
            rowHeight =  getHeight() * 33 / factor / 100;
        }
        
        lastVisible = visibleRows - 1;
        firstVisible = 0;
        cursor = 0;
                
        // The lists are created only once, so a later layout call keeps the rows already added.
        if (items == null) {
            items = new Vector();
            allItems = new Vector();
        }
    }
        
    public final void add(String title, String subtitle, Image icon) {
        addItem(title, subtitle, icon, false);
    }
    
    public final void setSearchEnabled(boolean val) {
        searchEnabled = val;
    }
    
    public final void addItem(String title, String subtitle, Image icon, boolean isFreeItem) {
        // Text starts 7 px in, or at 7 + 7 + icon width + 5 when there is an icon, so a 32 px icon
        // puts the text at 51.
        int xOffset = 7;
        // text starts to the right of the icon when there is one
        if (icon != null) {
            xOffset += (7 + icon.getWidth()) + 5;
        }
        
        if (items == null) {
            items = new Vector();
            allItems = new Vector();
        }
        
        // Adding a row drops the query without re-filtering, and the new row is appended to items
        // whatever the last filter left there.
        searchQuery = null;
        CatalogItem ci = new CatalogItem(this, title, subtitle, icon, xOffset, isFreeItem);
        // The index is the row's position in allItems, which getSelectedId reports.
        ci.setIndex(allItems.size());
        items.addElement(ci);        
        allItems.addElement(ci);
        
        // Toggles the first row on, so the list starts with row 0 highlighted to match cursor 0.
        if (items.size() == 1) {
            ((CatalogItem)items.firstElement()).setSelected();
        }
    }
            
    public final void applyFilter() {
        // With no rows there is nothing to filter, and the cursor state is left as it is.
        if (allItems.size() == 0) return;
        // setSelected toggles, so calling it on the highlighted row switches that row off before
        // the list is rebuilt.
        if (items.size() > 0) ((CatalogItem)items.elementAt(cursor)).setSelected(); // clear selection
        
        // Rebuilding puts the window and the cursor back at the first match.
        this.items.removeAllElements();
        lastVisible = visibleRows - 1;
        firstVisible = 0;
        cursor = 0;
        
        for (int i = 0; i < allItems.size(); i++) {
            CatalogItem item = (CatalogItem)allItems.elementAt(i);
            // A row passes when there is no query, or when its title or non-null subtitle,
            // lowercased, starts with the query (matchPrefix) or contains it anywhere. These are
            // the possibly shortened strings CatalogItem displays, so text cut off behind "..."
            // does not match. With prefix matching, the query "ro" keeps "Rock" but not "Euro".
            if ((searchQuery == null)
                || ((!matchPrefix && (CatalogItem.getTitle(item).toLowerCase().indexOf(searchQuery) != -1))
                    || (matchPrefix && CatalogItem.getTitle(item).toLowerCase().startsWith(searchQuery)))
                || (CatalogItem.getSubtitle(item) != null && ((!matchPrefix && (CatalogItem.getSubtitle(item).toLowerCase().indexOf(searchQuery) != -1))
                                                           || (matchPrefix && CatalogItem.getSubtitle(item).toLowerCase().startsWith(searchQuery))))) 
            {
                items.addElement(item);
                // The first match becomes the highlighted row, in line with cursor 0.
                if (items.size() == 1) {
                    ((CatalogItem)items.firstElement()).setSelected();
                }
            }
        }
        
        repaint();
    }
        
    public void paint(Graphics g) {
        
        // background
        g.setColor(com.dalnotia.peerbox.visual.MainScreen.backgroundColor);
        g.fillRect(0, 0, width, height);

        g.drawImage(headerImage, 0, 0, 0);
        g.drawImage(footerImage, 0, height - footerImage.getHeight(), 0);
        
        // title
        g.setColor(0xffffff);
        g.setFont(font);        
        int titleh = font.getHeight();
        int titlew = font.stringWidth(title);
        // The title is centred, or starts at the left edge when it is wider than the screen.
        int stringX = (width-titlew)/2;
        if (width < titlew) stringX = 0;
        // The title is centred vertically within the height of the main screen's title background
        // image, shifted 2 px down.
        int stringY = 2 + (MobilBoom.getInstance().getMainScreen().getTitleBackground().getHeight() - titleh) / 2;
        // The logo is centred horizontally 3 px from the top, and the title is drawn over it.
        int imageX = (width - logoImage.getWidth()) / 2;
        g.drawImage(logoImage, imageX, 3, 0);
        g.drawString(title, stringX, stringY, Graphics.TOP|Graphics.LEFT);
        
        drawItems(g);
        
        // status line
        int infoY = height * 91 / 100;
        
        g.setColor(0x000000);
        // The counter is 1-based: cursor 4 of 12 rows shows "5/12", and an empty list shows "0/0"
        // instead of "1/0".
        int adj = 1;
        if (items.size() == 0) {
            adj = 0;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The counter is right-aligned with a 3 px margin, and the filter hint and arrows are
        // placed relative to counterX.
        int counterX = width - g.getFont().stringWidth(new StringBuffer("").append(cursor+adj).append("/").append(items.size()).toString())-3;
        g.drawString(new StringBuffer("").append(cursor+adj).append("/").append(items.size()).toString(), 
                     counterX,
                     infoY, Graphics.TOP|Graphics.LEFT);
        
        // Print found text if it is being searched now
        if (searchQuery != null) { 
            // Shows at most the first three characters of the query: "abcd" appears as 'abc'.
            String query = (searchQuery.length() < 4) ? searchQuery : searchQuery.substring(0, 3);            
            String filterText = new StringBuffer().append(LocalizedStrings.getInstance().getString("itfl")).append(" '").append(query).append("'").toString();
            // The hint ends 5 px to the left of the counter.
            g.drawString(filterText, 
            counterX-g.getFont().stringWidth(filterText)-5,
            infoY, Graphics.TOP|Graphics.LEFT);
        }         
        
        if (showCount) {
            g.drawString(new StringBuffer().append(LocalizedStrings.getInstance().getString("bnscl")).append(" : ").
                         append(SettingsManager.getInstance().getBonusSongs()).toString(), 
                         5, infoY, Graphics.TOP|Graphics.LEFT);
        }
    
        // draw arrows
        if (lastVisible < items.size()-1) {
            // A down arrow appears when rows lie below lastVisible, and an up arrow when
            // firstVisible is past the top.
            drawNextArrow(g, counterX);
        }
        
        if (firstVisible > 0)  {
            drawPrevArrow(g, counterX);
        }
    }
    
    private void drawNextArrow(Graphics g, int dx) {
        g.drawImage(ImageCache.getInstance().loadImage("/arrow_green1_s.png"), dx-20, height-13, Graphics.TOP|Graphics.LEFT);
    }
    
    private void drawPrevArrow(Graphics g, int dx) {
        g.drawImage(ImageCache.getInstance().loadImage("/arrow_green2_s.png"), dx-12, height-13, Graphics.TOP|Graphics.LEFT);
    }
    
    public final void drawItems(Graphics g) {
        int idx = 0;
        // Rows start at 20% of the height, and each step adds rowHeight plus a 3 px gap that grows
        // per row, so a 200 px screen with 46 px rows places rows at 40, 89 and 138.
        int startY = height * 20 / 100;
        
        // The loop stops at the end of items, so a short list fills only part of the window.
        for (int i = firstVisible; i <= lastVisible && i < items.size(); i++) {
            ((CatalogItem)items.elementAt(i)).setY(startY + idx*rowHeight); 
            idx++;
            startY += 3;
            
            ((CatalogItem)items.elementAt(i)).paint(g);
        }
    }
    
    protected synchronized void keyPressed(int keyCode) {
        // Digit keys 1 to 9 open the search form even when the list is empty; any other key does
        // nothing on an empty list.
        switch (keyCode) {
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            this.showSearchForm();
            return;
         default:
            if (items.size() == 0)
                return;
        }
        
        
        // FIRE sends defaultCommand to the listener and then rewinds the selected row's scrolled
        // text; the cursor stays where it is.
        if (getGameAction(keyCode) == FIRE && defaultCommand!=null && commandListener != null && keyCode!=KEY_NUM5) {
            commandListener.commandAction(defaultCommand, this);                
            this.resetSelected();
            return;
        }
        
        // canMove shifts the window when the cursor is at its edge, and handles the wrap at either
        // end itself before returning false.
        if (!canMove(getGameAction(keyCode))) return;
        
        // The old row is toggled off before the row at the new cursor is toggled on.
        switch (getGameAction(keyCode)) {
        case Canvas.DOWN:
            ((CatalogItem)items.elementAt((cursor++) % items.size())).setSelected();
            ((CatalogItem)items.elementAt((cursor) % items.size())).setSelected();            
            
            break;

        case Canvas.UP:
            ((CatalogItem)items.elementAt((cursor--) % items.size())).setSelected();
            ((CatalogItem)items.elementAt((cursor) % items.size())).setSelected();
            
            break;
        }
        
        repaint();
    }
    
    protected void keyRepeated(int keyCode) {
    }
    
    private void wrapToTop() {
        // The window covers the first visibleRows rows, or every row when there are fewer.
        lastVisible = (items.size() > visibleRows) ? visibleRows - 1 : items.size() - 1;
        firstVisible = 0;
        
        ((CatalogItem)items.elementAt((cursor) % items.size())).setSelected();
        ((CatalogItem)items.elementAt(0)).setSelected();
        // The two toggles above switch the old row off and row 0 on; with one row both calls hit
        // the same row, which ends up highlighted again.
        cursor = 0;
        repaint();
    }
    
    public final void resetSelected() {
        // Rewinds the selected row's title and subtitle to their start, and does nothing on an
        // empty or unbuilt list.
        if (items != null && items.size() > 0) {
            ((CatalogItem)items.elementAt(getCursor())).resetScroll();
        }
    }
    
    private void wrapToBottom() {
        lastVisible = items.size() - 1;
        // The window ends on the last row: 10 rows with 3 visible gives rows 7 to 9, while 2 rows
        // give rows 0 to 1.
        firstVisible = (lastVisible - visibleRows + 1 < 0) ? 0 : (lastVisible - visibleRows + 1);
        
        ((CatalogItem)items.elementAt((cursor) % items.size())).setSelected();
        ((CatalogItem)items.elementAt(lastVisible)).setSelected();
        cursor = lastVisible;
        repaint();
    }
    
    /**
     * Returns true when keyPressed only has to step the cursor, after shifting the window by one
     * row if the cursor sits at its edge. A down move from the last row or an up move from row 0
     * wraps the list and returns false, because the wrap has already moved the cursor.
     */
    private boolean canMove(int dir) {
        if (dir == DOWN) {
            if (cursor == items.size()-1) {
                wrapToTop();
                return false;
            }        
            if (cursor < lastVisible) {
                return true;
            }
            
            if (lastVisible < items.size()) {
                lastVisible++;
                firstVisible++;
                return true;
            }
        } else {
            if (dir==UP && cursor==0) {
                wrapToBottom();
                return false;
            }
            
            if (cursor > firstVisible) {
                return true;
            }
            
            if (firstVisible > 0) {
                lastVisible--;
                firstVisible--;
                return true;
            }
        }    
        
        // There were no actions that will allow movement
        return false;
    }
    
    public final int getCursor() {
        return cursor;
    }
    
    public final String getItemTitle(int index) {
        return CatalogItem.getTitle((CatalogItem)items.elementAt(index));
    }
    
    /**
     * The form's callback stores the query, re-filters and shows this screen again, so the filter
     * takes effect only when the form returns text.
     */
    public final void showSearchForm() {
        if (!searchEnabled) return;
                
        FilterForm sf = new FilterForm(LocalizedStrings.getInstance().getString("srctl"), new StringCallback() {
                public final void onText(String str) {
                    setSearchQuery(str);
                    applyFilter();
                    MobilBoom.getInstance().show(BaseScreen.this);
                }
            });
        MobilBoom.getInstance().show(sf);
    }    
    
    public final void setSearchQuery(String query) {
        // The query is lowercased here, and applyFilter lowercases the row text, so matching
        // ignores case on both sides.
        searchQuery = (query!=null)?query.toLowerCase():null;
    }
    
    public final void clearSearch() {
        // Re-filtering is skipped when no query was active, because applyFilter would move the
        // cursor back to the first row.
        boolean filterRequired = (searchQuery != null);
        setSearchQuery((String)null);
        if (filterRequired) {
            applyFilter();
        }
    }
    
    public void hideNotify() {
        super.hideNotify();
        
        DebugLog.log("Vantor list has been removed from display");
        
        // Stops the shared scroll timer while the screen is hidden and rewinds the selected row's
        // text.
        if (scrollTimer != null) {
            scrollTimer.stopTimer();
            scrollTimer = null;            
        }
        
        if (items.size() > 0) {
            ((CatalogItem)items.elementAt(getCursor())).resetScroll();
        }
    }
    
    /**
     * Restarts scrolling for the selected item, if the list (or what the filter left of it) has
     * one.
     */
    protected void showNotify() {
        super.showNotify();
        
        DebugLog.log("NereosList is about to be displayed");
                
        if (items.size() > 0) {
            ((CatalogItem)items.elementAt(getCursor())).startScrollTimer();
        }
    }
        
    /**
     * Returns the selected row's position in allItems rather than in the filtered list, or -1 when
     * no row is listed.
     */
    public final int getSelectedId() {
        if (items == null || items.size() == 0)
            return -1;
        return ((items.elementAt(cursor) != null) ? ((CatalogItem)items.elementAt(cursor)).getIndex() : -1);
    }
    
    /**
     * Package-level accessors through which CatalogItem reads the cached size and row height and
     * swaps the shared timer.
     */
    static int getWidthOf(BaseScreen screen) {
        return screen.width;
    }
    
    static CustomTimer getScrollTimer(BaseScreen screen) {
        return screen.scrollTimer;
    }
    
    /**
     * Stores the timer and returns it, so a caller can assign it and use it in one expression.
     */
    static CustomTimer setScrollTimer(BaseScreen screen, CustomTimer ctimer) {
        screen.scrollTimer = ctimer;
        return ctimer;
    }
    
    static int getRowHeight(BaseScreen screen) {
        return screen.rowHeight;
    }
    
    static int getHeightOf(BaseScreen screen) {
        return screen.height;
    }
    
    static boolean isTwoLine(BaseScreen screen) {
        return screen.twoLine;
    }
    
}
