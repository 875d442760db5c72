package com.dalnotia.peerbox.util.InternalContainers;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import com.dalnotia.peerbox.util.LocalizedStrings;

/**
 * Item in media views, abstract base.
 */
public abstract class BaseItem {
	private String label;

	private int kind;

	/**
	 * Creates the item
	 *
	 * @param kind item kind 
	 */
	public BaseItem(int kind) {
		this.kind = kind;
	}

	/**
	 * Inits label
	 * @param label label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns label
	 * @return label
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns kind
	 * @return kind
	 */
	public int getKind() {
		return kind;
	}
	/**
	 * Returns the item content type code.
	 * Code mapping is implementation specific.
	 *
	 * @return the type code
	 */
	public abstract int getTypeCode();
	
	/**
	 * Shows an option menu with commands to process the item
	 *
	 * @param cmds commands to add
	 * @param listener to pass command events
	 */
	public abstract void showMenu(Command[] cmds, CommandListener listener);

	/**
	 * Serializes the item to a string
	 * Used in saving memory dumps.
	 *
	 * @return the string representing the object
	 */
	public abstract String toString();
	
	/**
	 * Returns whether item is the same object as other
	 * 
	 * @param item item to compare with
	 */
	public abstract boolean isSameItem(BaseItem item);
	


	/**
	 * Performs generic serialization of object
	 *
	 * @param attrs the attribute hash
	 * @return the string XML representation of the code
	 */
	protected static String serialize(Hashtable attrs) {
		Enumeration keys = attrs.keys();
		StringBuffer contents = new StringBuffer();
		
		while(keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			contents.append("<");
			contents.append(key);
			contents.append(">");
			contents.append(attrs.get(key));
			contents.append("</");
			contents.append(key);
			contents.append(">");
		}
		contents.append("</itm>");

		return "<itm="+(contents.toString().length()-4)+">" + contents.toString();
	}
	public int getPreferredSize() {
		return 192;
	}   
	public int getMaxSize() {
		return 999;
	}
	
	public abstract long getSize();
	
	public abstract String getDisplayName();

    /**
     * Returns the UI icon code for the item content type.
     *
     * @return the icon code
     */
    public final int getFormattedSize() {
            return mapTypeCode(getTypeCode());
    }    
	
	/**
	 * Maps non-UI content code to UI icon code.
	 *
	 * @param code the code to map
	 * @return UI icon type code
	 */
	public static int mapTypeCode(int code) {
		int icon;
		switch (code) {
			case 5:
				icon = 5;
				break;
			case 6:
				icon = 6;
				break;
			case 10:
				icon = 10;
				break;
			case 11:
				icon = 11;
				break;
			case 100:
				icon = 1;
				break;
			case 101:
				icon = 3;
				break;
			case 102:
				icon = 2;
				break;
			case 103:
				icon = 4;
				break;
			default:
				icon = -1;
				break;
		}

		return icon;
	}
	/**
	 * Formats integer size to human readable string
	 *
	 * @param size1 input size
	 * @return size string
	 */
	public static String formatSize(long size1) {
		Object nf = null;
		boolean bySize = (size1 < 1048576);

		double size = (bySize)? (double)size1/1024: 
					(double)size1/1048576;

		String retStr = ""+size;

		int afterDotStart = retStr.indexOf('.');
		// With no dot, at most 6 characters are kept.
		if (afterDotStart==-1) 
			afterDotStart = 4;

		int to = (afterDotStart +2<retStr.length())? afterDotStart +2:retStr.length() ;

		return (bySize)? retStr.substring(0,to)+" "+LocalizedStrings.getInstance().getString("Kb"):
					retStr.substring(0,to)+" "+LocalizedStrings.getInstance().getString("mb");

	}	

	private boolean online;

	/**
	 * Marks an item received from the server.
	 * @param online online flag
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}
}
