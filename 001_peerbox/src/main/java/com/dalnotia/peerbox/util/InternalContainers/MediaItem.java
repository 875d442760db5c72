/*
 * Describes a remote content item of kind 5. Its saved state lives in a string attribute table
 * under the keys id, contt, siz, titl and dur. Count, note, index, rank, thumbnail, genre,
 * selection, hint and the hidden flag are plain fields that toString does not save. Setters store
 * table values as decimal strings and getters parse them back, returning 0 or null when a key is
 * missing. The byte-array constructor restores a dump written by BaseItem.serialize, keeping only
 * the id, contt, siz and titl tags.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.Tag;
import com.dalnotia.peerbox.util.TagParser;
import com.dalnotia.peerbox.visual.Details.ContentDetailsScreen;

/**
 * Remote content description.
 *
 */
public final class MediaItem extends BaseItem implements Downloadable {

	private String note;

	private int count;

	private Image thumbnail;

	private int index;

	private int rank;

	private boolean selected = false;

	/**
	 * Set through Downloadable.setHidden and read back by isFlagged.
	 */
	private boolean flagged =false;
	private String genre;
	/**
	 * Starts empty, so getHint returns "" until a hint is set.
	 */
	private String hint = "";

	//serialized attributes
	private Hashtable attributes;
	public MediaItem() {
		super(5);
		this.attributes = new Hashtable();
	}
	public void copyFrom(MediaItem item){
		// Shares the other item's table instead of copying it, so later setId, setTitle and
		// similar calls on either item change both; selected and flagged are not copied.
		this.attributes = item.attributes;
		this.count =item.count;
		this.note = item.note;
		this.index = item.index;
		this.rank = item.rank;
		this.thumbnail = item.thumbnail;
		this.genre =item.genre;
		this.hint = item.hint;
	}
	/**
	 * Constructs the item from byte array
	 * Used in loading memory dumps.
	 *
	 * @param contents byte array contents
	 */
	public MediaItem(byte[] contents) {
		super(5);
		this.attributes = new Hashtable();

		String fillerUtf8= null;
		try {
			// Tries UTF-8 first and falls back to the platform default only when that encoding is
			// unsupported; a dump without the <itm= prefix throws IllegalArgumentException out of
			// the constructor.
			fillerUtf8 = new String(contents,"UTF-8");
			parseXml(fillerUtf8);
		} catch (UnsupportedEncodingException e) {
			parseXml( new String(contents) );
		}
	}
	
	public int getTypeCode() {
		// The stored contt value, or 0 when unset, is what mapTypeCode later turns into an icon
		// code.
		return getContentType();
	}
	
	public void showMenu(Command[] commands, CommandListener listener) {
		ContentDetailsScreen detForm = new ContentDetailsScreen(this);
		for (int i=0; i<commands.length; i++) {
			if (commands[i]!=null) detForm.addCommand(commands[i]);
		}
		detForm.setCommandListener(listener);	
		detForm.setDefaultCommand(commands[0]);
		
		detForm.open();
	}
	
	public String toString() {
		return serialize(attributes);
	}
	
	public boolean isSameItem(BaseItem item) {
		// Any item of kind 5 is cast to MediaItem, so kind 5 has to belong to this class alone.
		if (item.getKind() == 5 &&
			((MediaItem)item).getId() == this.getId())
			return true;
	
		return false;
	}
	public long getId() {
		Object val =attributes.get("id");
		if (val != null) {
			// A non-numeric id string makes parseLong throw NumberFormatException; getContentType
			// and getSize behave the same way for their keys.
			return Long.parseLong(val.toString());
		}
		return 0;
	}
	public void setId(long value ) {
		attributes.put("id", value+"");
	}
	public void setContentType(int type) {
		attributes.put("contt", type+"");
	}
	/**
	 * Returns the item content type code.
	 *
	 * @return the type code
	 */
	public int getContentType() {
		Object val =attributes.get("contt");
		if (val != null) {
			return Integer.parseInt(val.toString());
		}
		return 0;
	}
	public long getSize() {
		Object val =attributes.get("siz");
		if (val != null) {
			return Long.parseLong(val.toString());
		}
		return 0;
	}
	public void setSize(long size) {
		if (size<0)
			size = -1+size;
		attributes.put("siz", size+"");
	}
	public String getDisplayName() {
		// Null when no title has been set or restored.
		return (String)attributes.get("titl");
	}
	
	public void setTitle(String val) {
		attributes.put("titl", val );
	}
	
	public void setDuration(String val) {
		attributes.put("dur", val );
	}

	

	/**
	 * Sets multiplier
	 * @param multiplier multiplier
	 */
	public void setCount(int multiplier) {
		this.count = multiplier;
	}
	

	/**
	 * Increments multiplier
	 */
	public void incrementCount() {
		this.count++;
	}

	/**
	 * Increments index
	 */
	public void incrementIndex() {
		this.index++;
	}

	/**
	 * Returns multiplier
	 * @return multiplier
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Sets note
	 * @param note note
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Returns note
	 * @return note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Inits num
	 * @param num num
	 */
	public void setIndex(int num) {
		this.index = num;
	}

	/**
	 * Returns num
	 * @return num
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Inits rank
	 * @param rank rank
	 */
	public void setRank(int rank) {
		this.rank = rank;
	}


	/**
	 * Inits thumbnail
	 * @param image image
	 */
	public void setThumbnail(Image image) {
		this.thumbnail = image;
	}

	/**
	 * Returns thumbnail
	 * @return thumbnail
	 */
	public Image getThumbnail() {
		return thumbnail;
	}

	/**
	 * Sets genre
	 * @param genre genre
	 */
	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Returns genre
	 * @return genre
	 */
	public String getGenre() {
		return genre;
	}
	
	/**
	 * Sets item selection state
	 * @param selected selection state
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Returns item selection state
	 * @return selection state
	 */
	public boolean isSelected() {
		return this.selected;
	}

	private void parseXml(String xml) {
		if (!xml.substring(0, 5).equals("<itm=")) {
			DebugLog.log("Cannt load object from array");
			throw new IllegalArgumentException();
		}
		int len = xml.indexOf(">", 5);
		int offset = len + 1;

		Tag tag;
		while ((tag = TagParser.parseTag(xml, offset)) != null) {
			// Steps past one <name>value</name> tag: for <siz>42</siz> the step is 2*3+2+5 = 13
			// characters.
			offset += 2*tag.name.length() + tag.value.length() + 5;
			if (tag.name.equals("titl")) {
				attributes.put("titl", tag.value);
			} else if (tag.name.equals("siz")) {
				attributes.put("siz", tag.value);
			} else if (tag.name.equals("id")) {
				attributes.put("id", tag.value);
			} else if (tag.name.equals("contt")) {
				attributes.put("contt", tag.value);
			} else {
				// Any other tag, including dur from setDuration, is logged and dropped, so a
				// duration does not survive a save and reload.
				DebugLog.log("Error in xml ! " + "Unknown tag is found : "+tag.name+"  - "+tag.value);
			}
		}
	}
	public String getHint() {
		return hint;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	public void setHidden(boolean hidden) {
		this.flagged  = hidden;
	}
	public boolean isFlagged() {
		return flagged;
	}

	
}
