package com.dalnotia.peerbox.util.InternalContainers;

import javax.microedition.lcdui.Image;

/**
 *grid of icons item: icon and text below icon
 */
public final class IconEntry {

	private String name;
	private String value;
	private Image icon;

	/**
	 * cmd is accepted but not stored.
	 */
	public IconEntry(int cmd, String name, String value, Image icon) {
		this.name = name;
		this.value = value;
		this.icon = icon;
	}
	/**
	 * Returns name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns text below icon
	 * 
	 * @return text below icon
	 */
	public String getValue() {
		return value;
	}

	/**
	 * icon
	 * 
	 * @return icon
	 */
	public Image getIcon() {
		return icon;
	}
}
