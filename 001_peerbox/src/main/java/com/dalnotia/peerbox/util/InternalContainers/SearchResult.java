/*
 * Represents a search hit as a Hashtable holding a file hash, artist text and song text, built
 * either from a FileRecord plus a Song or by parsing "<itm=...>" bytes. It reports kind 2, a fixed
 * type code of 100, size 0 and an empty display name, and toString serializes the table through
 * the inherited serialize. isSameItem matches it against another SearchResult or a FileRecord by
 * hash.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.TagParser;
import com.dalnotia.peerbox.visual.Details.BasicDetailsScreen;

public final class SearchResult extends BaseItem
{
  private Hashtable attributes = new Hashtable();

  public SearchResult(FileRecord rec , Song s)
  {
    // Kind 2 is the value isSameItem tests before casting another item back to SearchResult.
    super(2);
    attributes.put("hsh" , rec.getHash());
    attributes.put("arts" , s.getArtistName());
    attributes.put("sng" , s.getName());
  }

  public SearchResult(byte [] serialized)
  {
    super(2);
    parseFields(new String (serialized));
  }

  public final int getTypeCode()
  {
    return 100;
  }

  public final void setId(long id)
  {
    // Stored as text so toString serializes it with the other fields.
    attributes.put("id",id + "");
  }


  public final String getArtists()
  {
    return (String) attributes.get("arts");
  }

  public final String getSongs()
  {
    return (String) attributes.get("sng");
  }

  public final void showMenu(Command[] cArray, CommandListener listener)
  {
    BasicDetailsScreen nextScreen = new BasicDetailsScreen(this);
    for ( int i = 0 ; i < cArray.length ; i++ )
      if (cArray[i] != null)
        nextScreen.addCommand(cArray[i]);
    // Null entries are skipped when adding commands, but the first element is still used as the
    // default.
    nextScreen.setDefaultCommand(cArray[0]);
    nextScreen.setCommandListener(listener);
    nextScreen.open();
  }

  private String getHash()
  {
    return (String)attributes.get("hsh");
  }

  public final String toString()
  {
    return serialize(attributes);
  }

  public final boolean isSameItem(BaseItem that)
  {
    // Kinds 2 and 0 are cast to SearchResult and FileRecord; hashes compare case-insensitively and
    // any other kind returns false.
    if ( that.getKind() == 2 )
    {
      return ((SearchResult)that).getHash().equalsIgnoreCase(this.getHash());
    }
    else if ( that.getKind() == 0 )
    {
      return ((FileRecord) that).getHash().equalsIgnoreCase(this.getHash());
    }
    return false;
  }

  public final long getSize()
  {
    return 0;
  }

  public final String getDisplayName()
  {
    return "";
  }

  private void parseFields(String record)
  {
    if (record.substring(0 , 5).equals("<itm="))
    {
     int index = 0 ;
     index = record.indexOf(">" , 5) + 1;
     com.dalnotia.peerbox.util.Tag tag = null;
     while ( (tag = com.dalnotia.peerbox.util.TagParser.parseTag(record , index)) != null)
     {
       // skip past "<name>value</name>"
       index += 2 * tag.name.length() + tag.value.length() + 5;
       // Only arts, sng, hsh and id are kept; other tag names are logged and dropped.
       if (tag.name.equals("arts"))
         attributes.put("arts" , tag.value);
       else if (tag.name.equals("sng"))
         attributes.put("sng" , tag.value);
       else if (tag.name.equals("hsh"))
         attributes.put("hsh" , tag.value);
       else if (tag.name.equals("id"))
         attributes.put("id" , tag.value);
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
}
