/*
 * Describes one shared file as a table of short keys (flnm, siz, hsh, avib, btrt, tpy, lngt) that
 * setters fill, getters read back and toString hands to the inherited serialize. The byte-array
 * constructor rebuilds the table from "<itm=...>" text through parseFields, while setFileName also
 * derives tpy from the extension. Numeric getters parse the stored text on each call and return -1
 * when their key is absent. isSameItem identifies records by hash, and showMenu opens a details
 * screen for the record.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.TagParser;
import com.dalnotia.peerbox.visual.Details.MediaDetailsScreen;

public final class FileRecord extends BaseItem
{
  private Hashtable attributes = new Hashtable();

  public FileRecord()
  {
    // Kind 0 is the value SearchResult.isSameItem checks before treating another item as a
    // FileRecord.
    super(0);
  }

  public FileRecord(byte [] serialized)
  {
    super(0);
    // The bytes are decoded with the platform default charset; text not starting with "<itm="
    // makes parseFields throw IllegalArgumentException.
    parseFields(new String(serialized));
  }

   public final boolean isSameItem(BaseItem that)
  {
    // Hashes compare case-insensitively, so "AB12" and "ab12" name the same file; this record must
    // already hold hsh.
    if ((that instanceof FileRecord)&& (attributes.get("hsh").toString().equalsIgnoreCase(
            ((FileRecord)that).getHash())))
      return true;
    return false;
  }

  public final void setFileName(String filename)
  {
    attributes.put("flnm",filename);
    // Each new name recomputes tpy from its extension.
    inferType();
  }

  public final String toString()
  {
    return serialize(attributes);
  }

  public final void setSize(long size)
  {
    if (size < 0)
      size += -1;
    attributes.put("siz" , size + "");
  }

  public final void setAvailability(int percent)
  {
    attributes.put("avib",new Integer(percent));
  }

  public final void setHash(String hash)
  {
    attributes.put("hsh" , hash.trim());
  }

  private void setType(int code)
  {
    attributes.put("tpy" , code + "");
  }

  public final void setBitrate(int bitrate)
  {
    if (bitrate < 0)
      bitrate = Math.abs(bitrate + 128);
    attributes.put("btrt" , bitrate + "");
  }

  public final String getDisplayName()
  {
    return attributes.get("flnm").toString();
  }

  public final String getHash()
  {
    return attributes.get("hsh").toString();
  }

  public final int getPreferredSize()
  {
    Object obj =  attributes.get("btrt");
    if ( obj != null )
    {
      return Integer.parseInt(obj.toString());
    }
    return -1;
  }

  public final long getSize()
  {
    Object obj =  attributes.get("siz");
    if ( obj != null )
    {
      return Long.parseLong(obj.toString());
    }
    return -1;
  }

  public final void setLength(int length)
  {
    attributes.put("lngt" , length + "");
  }

  public final int getLength()
  {
    Object obj =  attributes.get("lngt");
    if ( obj != null )
    {
      return Integer.parseInt(obj.toString());
    }
    return -1;
  }

  public final int getTypeCode()
  {
    Object obj =  attributes.get("tpy");
    if (obj != null)
      return Integer.parseInt(obj.toString());
    return -1;
  }

  public final int getMaxSize()
  {
    Object o = attributes.get("avib");
    if (o != null)
      return Integer.parseInt(o.toString());
    return -1;
  }

  public final void showMenu(Command[] cArray, CommandListener listener)
  {
    MediaDetailsScreen nextScreen =  new MediaDetailsScreen(this);
    for ( int i = 0 ; i < cArray.length ; i++ )
    {
      nextScreen.addCommand(cArray[i]);
    }
    nextScreen.setCommandListener(listener);
    // cArray needs at least one element, since its first command becomes the default.
    nextScreen.setDefaultCommand(cArray[0]);
    nextScreen.open();
  }

  private void parseFields(String record)
  {
    // A record shorter than five characters fails here already, with substring throwing
    // StringIndexOutOfBoundsException.
    if (record.substring(0 , 5).equals("<itm="))
    {
      int index = 0;
      // Tags start right after the first ">" found from position 5, which closes the opening item
      // tag.
      index = record.indexOf(">" , 5) + 1;
      com.dalnotia.peerbox.util.Tag tag = null;
      // For "<siz>12</siz>" the advance below is 2*3+2+5 = 13, exactly its length, so tags must
      // follow one another with nothing between them.
      while ((tag = com.dalnotia.peerbox.util.TagParser.parseTag(record , index)) != null)
      {
        // skip past "<name>value</name>"
        index += 2 * tag.name.length() + tag.value.length() + 5;
        // Values are kept as raw text; a tag outside these seven is only logged and dropped.
        if (tag.name.equals("flnm"))
          attributes.put("flnm" , tag.value);
        else if (tag.name.equals("siz"))
          attributes.put("siz" , tag.value);
        else if (tag.name.equals("hsh"))
          attributes.put("hsh" , tag.value);
        else if (tag.name.equals("avib"))
          attributes.put("avib" , tag.value);
        else if (tag.name.equals("btrt"))
          attributes.put("btrt" , tag.value);
        else if (tag.name.equals("tpy"))
          attributes.put("tpy" , tag.value);
        else if (tag.name.equals("lngt"))
          attributes.put("lngt" , tag.value);
        else
          DebugLog.log("Error in xml ! Unknown tag is found : " + tag.value);
      }
    }
    else
    {
      DebugLog.log("Cannt load object from array");
      throw new IllegalArgumentException();
    }
  }

  // derives the type code from the file name's extension
  private void inferType()
  {
    int code;
    // Without a dot lastIndexOf gives -1, so the whole name is compared: "song.MP3" yields "MP3"
    // and code 100, while "notes" yields code 103.
    String type = getDisplayName().substring(getDisplayName().lastIndexOf('.') + 1);
    if (type.equalsIgnoreCase("mp3"))
      code = 100;
    else if (type.equalsIgnoreCase("3gp") || type.equalsIgnoreCase("mp4"))
      code = 102;
    else if (type.equalsIgnoreCase("bmp")||type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("gif"))
      code = 101;
    else
      code = 103;
    setType(code);
  }
}
