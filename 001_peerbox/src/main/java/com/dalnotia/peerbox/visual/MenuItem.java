/*
 * Holds one row of the main menu, a label and an icon, and draws it at the vertical position
 * MainScreen assigns on each paint, taking width and row height from its owner. Selection is not a
 * flag: a row counts as selected while its background equals MainScreen.accentColor, so
 * toggleSelected swaps the colours and drawItem highlights only that case.
 */
package com.dalnotia.peerbox.visual;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuItem {
	
	private Image icon;
	private String label;
    private int top;
	
	private int backgroundColor;
	private int textColor;
	private final MainScreen owner;

	
    public MenuItem (MainScreen owner, String label, Image icon) {
        this.owner = owner;
        this.backgroundColor = 0xFFFFFF;
        this.textColor = 0;
        this.label = label;
        this.icon = icon;
    }
    
    /**
     * MainScreen calls this in pairs, once on the row losing focus and once on the row gaining it.
     */
    public void toggleSelected() {
        if (this.backgroundColor == MainScreen.accentColor) {
        	this.backgroundColor = 0xFFFFFF;
            this.textColor = 0;
        } else {
        	this.backgroundColor = MainScreen.accentColor;
            this.textColor = 0xFFFFFF;
        }
    }
    
    public void drawItem(Graphics g) {
    	// TODO - we need to move the graphics coordinates beyond this menu item in order to display it properly
    	g.setColor(backgroundColor);
    	// only the selected item gets a highlight
    	if (this.backgroundColor == MainScreen.accentColor) {
            // Width and height come from the owner's cached width and itemHeight, so the highlight
            // is inset 3 px on each side.
            g.fillRoundRect(3, top, owner.width - 6, owner.itemHeight, 7, 7);
    	}

    	g.setColor(textColor);
    	
    	//TODO make the font parameters dynamic
    	Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM); //mediumFont
    	g.setFont(largeFont);

    	g.drawImage(icon, 7, top + 2, Graphics.TOP | Graphics.LEFT);
    	
    	g.drawString(label, 55, top + 10, Graphics.TOP | Graphics.LEFT);
    }
    
    public void setTop(int top) {
    	this.top = top;
    }

	public final Image getIcon() {
		return icon;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
	}

}
