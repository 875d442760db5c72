package com.dalnotia.peerbox.visual;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a BaseForm: an icon, a title and a subtitle, with an optional badge over the icon.
 */
public final class ListItemIcon {

    private String title;
    private String subtitle;
    private Image icon;
    private Image badge;

    public ListItemIcon(String title, String subtitle, Image icon, Image badge) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.badge = badge;
    }

    public final String getTitle() {
        return title;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final Image getIcon() {
        return icon;
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
    }

    /**
     * Draws the row at top, rowHeight high. A single-line row puts the subtitle after the title;
     * otherwise it goes on a second line in a small font.
     */
    final void paint(Graphics g, int top, int width, int rowHeight, boolean selected, boolean singleLine) {
        if (selected) {
            g.setColor(MainScreen.accentColor);
            g.fillRoundRect(3, top, width - 6, rowHeight, 7, 7);
        }

        int x = 7;
        if (icon != null) {
            g.drawImage(icon, x, top + (rowHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (badge != null) {
                g.drawImage(badge, x + icon.getWidth() - badge.getWidth(),
                        top + (rowHeight + icon.getHeight()) / 2 - badge.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            x += icon.getWidth() + 5;
        }

        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font subtitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, top, width - x - 3, rowHeight);
        g.setColor(selected ? 0xffffff : 0x000000);
        g.setFont(titleFont);
        if (singleLine) {
            String text = (subtitle == null) ? title : title + subtitle;
            g.drawString(text, x, top + (rowHeight - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(title, x, top + 2, Graphics.TOP | Graphics.LEFT);
            if (subtitle != null) {
                g.setFont(subtitleFont);
                g.drawString(subtitle, x, top + 2 + titleFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
