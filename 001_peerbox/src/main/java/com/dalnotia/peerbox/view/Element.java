/*
 * Holds one drawable piece of a TitledCanvas: an image, a single text line, or text pre-wrapped
 * into lines by TitledCanvas.wrapText. draw adds the canvas's scrollOffset to posY, so every
 * element moves together when the canvas scrolls. getY and getHeight let the canvas tell how far
 * the last element reaches.
 */
package com.dalnotia.peerbox.view;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A single image, text or wrapped text drawn on a TitledCanvas.
final class Element {
	private Image image;
	private String text;
	private String[] lines;
	private int posX;
	private int posY;
	private Font font;  // Used only for text...
	
	// The parentCanvas is used to get screendetails...
	private final TitledCanvas parentCanvas;
	
	/**
	 * An element holding none of image, text or lines reports height 0.
	 */
	public final int getHeight() {
		if(image!=null) return image.getHeight();
		if(text!=null) return font.getHeight();
		if(lines!=null) return lines.length * font.getHeight();
		return 0;
	}

	public final int getY() {
		return posY;
	}

	// Truncates wrapped text to maxLines lines, marking the cut with "..."
	public final void truncate(int maxLines) {
		// Only valid on wrapped elements, where lines is set; for example 5 lines with maxLines 3
		// keep the first 3 and the third ends in "...".
		if (lines.length <= maxLines)
			return; // Nothing to truncate...

		String[] newLines = new String[maxLines];
		System.arraycopy(lines, 0, newLines, 0, maxLines);
		newLines[newLines.length - 1] = new StringBuffer().append(newLines[newLines.length - 1]).append("...").toString();
		lines = newLines;
	}
	
	public Element(TitledCanvas pC, Image img, String txt, int x, int y, Font f) {
		parentCanvas = pC;
		image = img;
		text = txt;
		posX = x;
		posY = y;
		font = f;
	}

	public Element(TitledCanvas pC, String txt, int x, int y, Font f, int margin) {
		parentCanvas = pC;
		// Wrap width is what remains right of x less the margin; a 176-pixel canvas with x 10 and
		// margin 6 wraps at 160 pixels.
		lines = TitledCanvas.wrapText(txt, (pC.getWidth() - x) - margin, f);
		posX = x;
		posY = y;
		font = f;
	}


	public final void draw(Graphics g) {
        int i;

        // Image elements have no font. MIDP takes null as the default font, but MicroEmulator
        // throws on it.
        if (font != null)
            g.setFont(font);
        if(text!=null)
        {
            // Uses the width cached by the canvas's paint, not Canvas.getWidth.
            if(posX+font.stringWidth(text)<=TitledCanvas.getScreenWidth(parentCanvas))
              g.drawString(text, posX, posY+parentCanvas.scrollOffset, Graphics.LEFT|Graphics.TOP);
            else
            {
                boolean cut=false;
                // Prefixes are measured from 10 characters upward; the first one wider than the
                // screen is cut back by two characters and given "...". If no prefix shorter than
                // the whole text overflows, the text is drawn as it is.
                for(int cSet=10; cSet<text.length(); cSet++)
                {
                    if(posX+font.stringWidth(text.substring(0,cSet))>
                       TitledCanvas.getScreenWidth(parentCanvas))
                    {
                                g.drawString(new StringBuffer().append(text.substring(0, cSet - 2)).append("...").toString(), posX, posY+parentCanvas.scrollOffset , Graphics.LEFT|Graphics.TOP);
                                cut=true;
                                break;
                    }
                }
                if(!cut)
                  g.drawString(text, posX, posY+parentCanvas.scrollOffset, Graphics.LEFT|Graphics.TOP);
            }
        }
        else if(image!=null)
          {
             g.drawImage(image, posX, posY+parentCanvas.scrollOffset, Graphics.LEFT|Graphics.TOP);
          }
          else if(lines!=null)
	    {
	      // Each line sits one font height below the previous one.
	      for(i=0; i< lines.length; i++)
	         g.drawString(lines[i], posX, posY+ (i* font.getHeight()+parentCanvas.scrollOffset), Graphics.LEFT|Graphics.TOP);
            }
		
		
	}

	static String[] getLines(Element element) {
		return element.lines;
	}
}
