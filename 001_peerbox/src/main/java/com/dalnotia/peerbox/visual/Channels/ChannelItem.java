package com.dalnotia.peerbox.visual.Channels;

import javax.microedition.lcdui.Image;

/**
 * Plain holder for one channel entry: a position, a display name and an optional icon. Setters
 * store values as given, so null name or icon stays null.
 */
public final class ChannelItem {

    private int position;
    private String name;
    private Image icon;

    /**
     * @return the position
     */
    public final int getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public final void setPosition(final int position) {
        this.position = position;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the icon
     */
    public final Image getIcon() {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public final void setIcon(final Image icon) {
        this.icon = icon;
    }
}
