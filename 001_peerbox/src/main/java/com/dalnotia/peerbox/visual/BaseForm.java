package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.CommandMenu;
import com.dalnotia.peerbox.util.ImageCache;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list canvas with the application's title and background images. Rows are
 * ListItemIcon objects in items; FIRE runs the default command, LEFT the back (previous-page)
 * command.
 */
public class BaseForm extends Canvas {

    protected Vector items = new Vector();

    private Image topImage;
    private Image bottomImage;
    private Image titleImage;
    private String title;
    private String subtitle;
    private boolean singleLine;

    private int selected = 0;
    private int firstVisible = 0;

    private CommandListener commandListener;
    private Command defaultCommand;
    private Command backCommand;
    private CommandMenu commandMenu;

    /**
     * A list with the main screen's images.
     */
    public BaseForm(String title, boolean singleLine) {
        this(title,
             MobilBoom.getInstance().getMainScreen().getTopBackground(),
             MobilBoom.getInstance().getMainScreen().getBottomBackground(),
             MobilBoom.getInstance().getMainScreen().getTitleBackground(),
             singleLine);
    }

    /**
     * singleLine rows show the subtitle after the title; other rows show it on a second line.
     */
    public BaseForm(String title, Image topImage, Image bottomImage, Image titleImage, boolean singleLine) {
        this.title = title;
        this.topImage = topImage;
        this.bottomImage = bottomImage;
        this.titleImage = titleImage;
        this.singleLine = singleLine;
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
        super.setCommandListener(l);
    }

    /**
     * A null command is ignored, as MIDP specifies; MicroEmulator would throw.
     */
    public void removeCommand(Command c) {
        if (c != null) {
            super.removeCommand(c);
        }
    }

    /**
     * The command run by FIRE.
     */
    public void setDefaultCommand(Command c) {
        defaultCommand = c;
    }

    /**
     * The command run by LEFT (previous page).
     */
    public void setBackCommand(Command c) {
        backCommand = c;
    }

    /**
     * The menu is told whenever the selection moves.
     */
    public void setCommandMenu(CommandMenu menu) {
        commandMenu = menu;
    }

    /**
     * Status line at the bottom of the list.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        repaint();
    }

    public void addItem(String title, String subtitle, Image icon) {
        addItem(title, subtitle, icon, null);
    }

    /**
     * Adds a row whose icon carries a badge image in its lower right corner.
     */
    public void addItem(String title, String subtitle, Image icon, Image badge) {
        items.addElement(new ListItemIcon(title, subtitle, icon, badge));
        repaint();
    }

    public void clearElements() {
        items.removeAllElements();
        selected = 0;
        firstVisible = 0;
        repaint();
    }

    public ListItemIcon getMenuItem(int index) {
        return (ListItemIcon) items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Position of the selected row in insertion order; -1 for an empty list.
     */
    public int getSelectedIndex() {
        return items.size() == 0 ? -1 : selected;
    }

    public void setSelectedIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        selected = index;
        scrollToSelection();
        repaint();
    }

    private int getRowHeight() {
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font subtitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int h = singleLine ? titleFont.getHeight() + 6 : titleFont.getHeight() + subtitleFont.getHeight() + 6;
        for (int i = 0; i < items.size(); i++) {
            Image icon = ((ListItemIcon) items.elementAt(i)).getIcon();
            if (icon != null && icon.getHeight() + 4 > h) {
                h = icon.getHeight() + 4;
            }
        }
        return h;
    }

    private int getListTop() {
        return getHeight() * 20 / 100;
    }

    private int getListBottom() {
        return getHeight() * 91 / 100;
    }

    private int getVisibleRows() {
        int rows = (getListBottom() - getListTop()) / (getRowHeight() + 2);
        return rows < 1 ? 1 : rows;
    }

    private void scrollToSelection() {
        int rows = getVisibleRows();
        if (selected < firstVisible) {
            firstVisible = selected;
        } else if (selected >= firstVisible + rows) {
            firstVisible = selected - rows + 1;
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        g.setColor(MainScreen.backgroundColor);
        g.fillRect(0, 0, width, height);

        if (topImage != null) {
            g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (bottomImage != null) {
            g.drawImage(bottomImage, 0, height - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // title centred on the title strip
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int stripHeight = font.getHeight();
        if (titleImage != null) {
            g.drawImage(titleImage, (width - titleImage.getWidth()) / 2, 3, Graphics.TOP | Graphics.LEFT);
            stripHeight = titleImage.getHeight();
        }
        if (title != null) {
            g.setColor(0xffffff);
            g.setFont(font);
            int titleX = (width - font.stringWidth(title)) / 2;
            g.drawString(title, titleX < 0 ? 0 : titleX, 2 + (stripHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        // rows
        int rowHeight = getRowHeight();
        int rows = getVisibleRows();
        int y = getListTop();
        for (int i = firstVisible; i < firstVisible + rows && i < items.size(); i++) {
            ((ListItemIcon) items.elementAt(i)).paint(g, y, width, rowHeight, i == selected, singleLine);
            y += rowHeight + 2;
        }

        // status line: subtitle on the left, position on the right
        int infoY = getListBottom();
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String counter = (items.size() == 0 ? 0 : selected + 1) + "/" + items.size();
        int counterX = width - g.getFont().stringWidth(counter) - 3;
        g.drawString(counter, counterX, infoY, Graphics.TOP | Graphics.LEFT);
        if (subtitle != null) {
            g.drawString(subtitle, 5, infoY, Graphics.TOP | Graphics.LEFT);
        }

        // arrows when rows are hidden below or above
        if (firstVisible + rows < items.size()) {
            Image next = ImageCache.getInstance().loadImage("/arrow_green1_s.png");
            if (next != null) {
                g.drawImage(next, counterX - 20, height - 13, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (firstVisible > 0) {
            Image prev = ImageCache.getInstance().loadImage("/arrow_green2_s.png");
            if (prev != null) {
                g.drawImage(prev, counterX - 12, height - 13, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * UP and DOWN move the selection, wrapping at the ends.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        if (action == FIRE) {
            if (defaultCommand != null && commandListener != null && items.size() > 0) {
                commandListener.commandAction(defaultCommand, this);
            }
            return;
        }

        if (action == LEFT) {
            if (backCommand != null && commandListener != null) {
                commandListener.commandAction(backCommand, this);
            }
            return;
        }

        if (items.size() == 0) {
            return;
        }

        if (action == DOWN) {
            selected = (selected + 1) % items.size();
        } else if (action == UP) {
            selected = (selected + items.size() - 1) % items.size();
        } else {
            return;
        }

        scrollToSelection();
        if (commandMenu != null) {
            commandMenu.refreshCommands();
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
