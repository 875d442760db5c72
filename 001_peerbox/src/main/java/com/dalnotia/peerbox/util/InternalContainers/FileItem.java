/*
 * Wraps a local song as a kind 1 list item with type code 100, which BaseItem.mapTypeCode turns
 * into icon 1. Depending on the song, the constructor either keeps the Song and builds the string
 * attribute table later, or copies the song's fields into the table and drops the Song. Every
 * getter reads the Song while one is held and the table otherwise. The byte-array constructor
 * rebuilds only the table from a dump written by BaseItem.serialize, so such an item has no Song
 * until setSource is called.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.Tag;
import com.dalnotia.peerbox.util.TagParser;
import com.dalnotia.peerbox.visual.Details.RemoteDetailsScreen;

/*
 *local music file item
 */
public final class FileItem extends BaseItem {
	/**
	 * Held only when the constructor returns early for a named song, or after setSource;
	 * hasSource() chooses between this and the attribute table in each getter.
	 */
	private Song source;

	//serialized attributes
	private Hashtable attributes;
	
	public FileItem(Song source) {
		super(1);
		this.source = source;

		// music entries and unnamed files keep only their attributes
		if (this.source.getBitrate() <= 0 && this.source.getArtistName()!=null) {
			attributes = new Hashtable();
			attributes.put("id", ""+source.getIndex());
			attributes.put("arts", this.source.getArtistName());
			if (this.source.getName()!=null) attributes.put("sng", this.source.getName());
			if (source.getUrl()!=null) attributes.put("flnm", source.getUrl());
			attributes.put("siz", ""+source.getFileSize());
		} else {
			// A named song that fails the first test keeps its Song, and attributes stays null
			// until toString builds it.
			if (source.getName()!=null) return;
			buildAttributes();
		}
		this.source = null;
	}
	
	public int getTypeCode() {
		return 100;
	}

	/**
	 * Constructs the item from byte array
	 * Used in loading memory dumps.
	 *
	 * @param contents byte array contents
	 */
	public FileItem(byte[] contents) {
		super(1);
		attributes = new Hashtable();

		// Decodes with the platform default charset, whereas MediaItem asks for UTF-8.
		parseTags(new String(contents));
	}
	
	public boolean hasSource() {
		return (source!=null);
	}
	
	public long getId() {
		if (hasSource())
			return source.getIndex();
		else {
			Object val = attributes.get("id");
			if (val != null) {
				return Long.parseLong(val.toString());
			} else {
				return 0;
			}
		}
	}
	
	public long getSize() {
		if (hasSource())
			return source.getFileSize();
		else {
			Object val = attributes.get("siz");
			if (val != null) {
				return Long.parseLong(val.toString());
			} else {
				return 0;
			}
		}	
	}

	public Song getSource() {
		return source;
	}
	
	public String getDisplayName() {
		if (hasSource()) {
			return  source.getUrl();
		} else {
			return  (String)attributes.get("flnm").toString();
		}
	}

	public String getArtist() {
		if (hasSource()) {
			return  source.getArtistName();
		} else {
			return  (String)attributes.get("arts").toString();
		}
	}
	public String getSong() {
		if (hasSource()) {
			return  source.getName();
		} else {
			return   (String)attributes.get("sng").toString();
		}
	}
	public String getNote() {
		String val ;
		if (hasSource()) {
			val = source .getPriceStr();
		} else {
			val = "";
		}
		return val;
	}
	public void showMenu(Command[] commands, CommandListener listener) {
		RemoteDetailsScreen detForm = new RemoteDetailsScreen(this);
		for (int i=0; i<commands.length; i++) {
			if (commands[i]!=null) detForm.addCommand(commands[i]);
		}
		detForm.setCommandListener(listener);	
		// commands[0] becomes the default command even if it is null, and an empty array throws
		// here.
		detForm.setDefaultCommand(commands[0]);
		detForm.open();
	}
	
	public void setSource(Song source) {
		this.source = source;
	}
	public String toString() {
		// Only an item whose Song was kept reaches here without a table, so buildAttributes can
		// read source.
		if (attributes==null) {
			buildAttributes();
		}
		return serialize(attributes);
	}
	private void buildAttributes() {
		attributes = new Hashtable();

		attributes.put("id",""+source.getIndex());
		attributes.put("siz",""+source.getFileSize());
		if (source.getUrl()!=null) attributes.put("flnm",source.getUrl());
		if (source.getArtistName()!=null) attributes.put("arts",source.getArtistName());
		if (source.getName()!=null) attributes.put("sng",source.getName());
	}
	
	public boolean isSameItem(BaseItem item) {
		// Matches on id alone, so two FileItems that each have no source and no id attribute both
		// report 0 and match.
		if (item instanceof FileItem && this.getId()==((FileItem)item).getId())
			return true;
	
		return false;
    }
	private void parseTags(String xml) {
		// Content shorter than five characters fails inside substring before this check is made.
		if (!xml.substring(0, 5).equals("<itm=")) {
			DebugLog.log("Cannt load object from array");
			throw new IllegalArgumentException();
		}
		int len = xml.indexOf(">", 5);
		int offset = len + 1;

		Tag tag;
		while ((tag = TagParser.parseTag(xml, offset)) != null) {
			// Assumes each tag is written as <name>value</name> with nothing between tags: for
			// <id>7</id> the step is 2*2+1+5 = 10 characters, which is exactly its length.
			offset += 2*tag.name.length() + tag.value.length() + 5;
			if (tag.name.equals("flnm")) {
				attributes.put("flnm", tag.value);
			} else if (tag.name.equals("siz")) {
				attributes.put("siz", tag.value);
			} else if (tag.name.equals("id")) {
				attributes.put("id", tag.value);
			} else if (tag.name.equals("arts")) {
				attributes.put("arts", tag.value);
			} else if (tag.name.equals("sng")) {
				attributes.put("sng", tag.value);
			} else {
				// Unknown tags are logged and skipped, and parsing goes on with the next tag.
				DebugLog.log("Error in xml ! " + "Unknown tag is found : "+tag.value);
			}
		}
	}
}
