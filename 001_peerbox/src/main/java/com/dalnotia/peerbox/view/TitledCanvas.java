/*
 * Draws a title header, optional background, footer and logo images, and a Vector of Element
 * objects placed at fixed positions and shifted together by scrollOffset. Elements are added with
 * addElement, addWrappedElement or addElementIfPresent. paint clips them below the header. Up and
 * down keys move scrollOffset in steps of 5, bounded by scrollLimit above and by the last
 * element's bottom reaching the screen height below. FIRE sends the default command to the
 * registered listener. Screen width and height are read on the first paint and then cached.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.visual.MainScreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas with a title header, background images and a vertically
// scrollable list of drawn elements.
public class TitledCanvas extends Canvas {
	private Image backgroundImage;

	private Image footerImage;

	private Image logoImage;

	private String title;

	private Vector elements;

	/**
	 * Stays 0 until the first paint, and the constructor's offset math runs while it is still 0.
	 */
	private int screenHeight = 0;

	private int screenWidth = 0;

	// The current vertical scroll offset...
	public int scrollOffset;

	// The largest scroll offset allowed...
	public int scrollLimit;

	/**
	 * Set when no background image is given; the background, footer and logo images are then never
	 * drawn.
	 */
	private boolean noBackground = false;

	private Command defaultCommand;

	/**
	 * Kept here because FIRE handling in keyPressed must call the listener directly.
	 */
	private CommandListener commandListener;

	public void setCommandListener(
			CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}

	public final void setDefaultCommand(
			Command command) {
		defaultCommand = command;
	}

	public final void setTitleText(String t) {
		title = t;
	}

	public final void clearElements() {
		elements.removeAllElements();
	}

	public final void addElement(Image img,
			String text, int x, int y, Font fon,
			boolean v, int margin) {
		// A truncation limit of 999999 lines leaves wrapped text effectively uncut.
		addWrappedElement(img, text, x, y, fon,
				v, margin, 999999);
	}

	/**
	 * Returns the rows used: 1 for an unwrapped element, otherwise the line count after
	 * truncation, so text that wraps to 4 lines with truncLen 2 returns 2.
	 */
	public final int addWrappedElement(Image img,
			String text, int x, int y, Font fon,
			boolean v, int margin, int truncLen) {
		if (!v) {
			elements.addElement(new Element(this,
					img, text, x, y, fon));
			return 1;
		}
		Element element = new Element(this, text, x, y, fon,
				margin);
		element.truncate(truncLen);
		elements.addElement(element);
		return Element.getLines(element).length;
	}

	public final int addElementIfPresent(Image img,
			String text, int x, int y, Font fon,
			boolean v) {
		// Skipped only when there is neither text nor an image; unlike addWrappedElement, the
		// result is a height in pixels.
		if ((text == null) || text.equals("")) {
			if (img == null)
				return 0;
		}

		Element element = null;

		if (!v) {
			element = new Element(this, img, text, x, y, fon);
		} else {
			element = new Element(this, text, x, y, fon, 0);
		}
		elements.addElement(element);
		return element.getHeight();
	}

	public TitledCanvas(String t, Image bkgImg,
			Image footImg, Image logoImg) {
		backgroundImage = bkgImg;
		footerImage = footImg;
		logoImage = logoImg;
		if (backgroundImage == null) {
			noBackground = true;
		}
		title = t;
		elements = new Vector();

		Font fontMain = Font.getFont(0, 1, 0);
		if (noBackground) {
			// screenHeight is still 0 here, so without a background the offset starts at -25.
			scrollOffset = screenHeight * 3 / 100 - 25;
		} else {
			// With the 0 height, this reduces to logoHeight minus half of (logoHeight -
			// fontHeight); a 30-pixel logo and a 14-pixel font give 30 - 8 = 22.
			scrollOffset = screenHeight * 3 / 100
					- ((logoImage.getHeight() - fontMain
							.getHeight()) / 2)
					+ logoImage.getHeight();
		}
		// UP never scrolls above the starting position, because the limit equals the initial
		// offset.
		scrollLimit = scrollOffset;

	}

	protected void paint(Graphics g) {
		if (screenHeight == 0) {
			screenHeight = getHeight();
		}

		if (screenWidth == 0) {
			screenWidth = getWidth();
		}

		// First, fill the background...
		if (!noBackground) {
			g.setColor(MainScreen.backgroundColor);
		}
		else {
			// Without a background image, the whole screen is filled red.
			g.setColor(0xff0000);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (!noBackground) {
			g.drawImage(backgroundImage, 0, 0, 0);
			g.drawImage(footerImage, 0, screenHeight
					- footerImage.getHeight(), 0);
		}
		// draw header
		g.setColor(0xffffff);
		Font fontStr = Font.getFont(0, 1, 0);

		g.setFont(fontStr);
		int heightFont = g.getFont().getHeight();
		int widthFont = g
				.getFont()
				.charsWidth(title.toCharArray(), 0,
						title.length());
		// Center the title
		int titleX = (screenWidth - widthFont) / 2;
		// A title wider than the screen starts at x 0 instead of a negative x.
		if (screenWidth < widthFont) {
			titleX = 0;
		}
		int titleY = 0;
		if (!noBackground) {

			// Draw the logo and the title
			titleY = 2
					+ (MobilBoom.getInstance().getMainScreen()
							.getTitleBackground().getHeight() - heightFont)
					/ 2;

			int logoX = (screenWidth - logoImage
					.getWidth()) / 2;
			g.drawImage(logoImage, logoX, 3, 0);

			g.drawString(title, titleX, titleY,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(0x000000);
			// Moves titleY to the top of the content area using the same formula as the initial
			// scrollOffset, so clipping starts where the elements start.
			titleY = titleY
					- (logoImage.getHeight() - fontStr
							.getHeight()) / 2
					+ logoImage.getHeight();
		} else {
			titleY = 0;
		}

		// Elements scrolled upward are cut off here instead of painting over the header.
		g.setClip(0, titleY, screenWidth,
				screenHeight); // Set the clip so 'stray' drawing is
		// discarded

		for (int i = 0; i < elements.size(); i++) {
			((Element) (elements.elementAt(i)))
					.draw(g);
		}
		// Restores the full clip after the elements are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	protected void keyPressed(int key) {
		DebugLog.log("keypressed " + key);

		// With no elements, every key, FIRE included, is ignored and nothing is repainted.
		if (elements.size() == 0)
			return;
		int action = getGameAction(key);

		switch (action) {

			case Canvas.UP :
				DebugLog.log("up " + scrollOffset);
				// Steps of 5 can overshoot the limit: from 20 with limit 22 the offset becomes 25.
				if (scrollOffset < scrollLimit)
					scrollOffset += 5;
				break;
			case Canvas.DOWN :
				DebugLog.log("down " + scrollOffset);
				DebugLog
						.log("down "
								+ (scrollOffset
										+ ((Element) (elements
												.lastElement()))
												.getY() + ((Element) (elements
										.lastElement()))
										.getHeight()));

				// Scrolls only while the last element's bottom is below the screen; offset 22, y
				// 300 and height 14 give 336 > 320, so the offset drops to 17.
				if (scrollOffset
						+ ((Element) (elements
								.lastElement())).getY()
						+ ((Element) (elements
								.lastElement()))
								.getHeight() > screenHeight)
					scrollOffset -= 5;
				break;
			case Canvas.FIRE :
				if (commandListener != null
						&& defaultCommand != null) {
					commandListener.commandAction(
							defaultCommand, this);
				}
				break;
			default :
				// Other keys go to Canvas's own handling, and the screen still repaints
				// afterwards.
				super.keyPressed(key);
		}
		repaint();
	} // End of keyPressed

	protected void keyRepeated(int key) {
		// Held keys repeat the press, so holding a key scrolls continuously.
		keyPressed(key);
	}

	// Static utility method: splits the text into lines no wider than sw.
	public static String[] wrapText(String line,
			int sw, Font currentFont) {
		int lineWidth = 0;
		int lineCount = 0;
		String[] rStr = new String[100];
		int last_break = 0;
		for (int b = 0; b < line.length(); b++) {
			char c = line.charAt(b);

			// Width is summed one character at a time, not measured over the whole substring.
			lineWidth += currentFont.stringWidth(String
					.valueOf(c));

			// b > last_break keeps at least one character on each line; a newline always ends the
			// line and is then trimmed away.
			if (((b > last_break) && (lineWidth > sw))
					|| (c == '\n')) {
				if (c != '\n') {
					// The overflowing character is moved to the next line, then the break moves
					// back to the last space. For "ab cd" overflowing at 'd' (b 4), b becomes 3,
					// then 2 at the space, giving the line "ab" and continuing from "cd".
					b--;
					// Break at the last space of the line, if any
					for (int test = b - 1; test > last_break; test--) {
						if (line.charAt(test) == ' ') {
							b = test;
							break;
						}
					}
				}
				rStr[lineCount] = line.substring(
						last_break, b + 1)
						.trim();
				last_break = b + 1;
				lineCount++;
				lineWidth = 0;
			}

		}
		// The remainder becomes the final line, so empty input yields one empty line.
		rStr[lineCount] = line.substring(last_break,
				line.length()).trim();

		String[] rValue = new String[lineCount + 1];
		System.arraycopy(rStr, 0, rValue, 0,
				lineCount + 1);
		return rValue;
	}

	static int getScreenWidth(TitledCanvas canvas) {
		return canvas.screenWidth;
	}

	/**
	 * A null command is ignored, as MIDP specifies; MicroEmulator would throw.
	 */
	public void removeCommand(Command c) {
		if (c != null) {
			super.removeCommand(c);
		}
	}

}
