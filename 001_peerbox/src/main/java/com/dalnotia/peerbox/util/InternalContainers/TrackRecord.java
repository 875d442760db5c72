/*
 * Holds a track entry in two parts: a Hashtable of text fields (titl, siz, id, dur, art) that
 * toString serializes and parseFields rebuilds from "<itm=...>" bytes, and plain fields such as
 * track number, genre, year, volume and the starred, locked and downloaded flags that neither path
 * touches. It reports kind 6 and type code 6, identifies tracks by id in isSameItem, and returns 0
 * from numeric getters when a key is absent. copyFrom takes over another record's state, and
 * showMenu opens a details screen for it.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.TagParser;
import com.dalnotia.peerbox.visual.Details.RingtoneDetailsScreen;

public final class TrackRecord extends BaseItem implements Downloadable
{
  private Hashtable attributes;

  public final void copyFrom (TrackRecord rec)
  {
    // The table is assigned, not copied, so both records then share it and a later setter on
    // either shows in both.
    attributes = rec.attributes;
    trackNumber = rec.trackNumber;
    genre = rec.genre;
    locked = rec.locked;
    starred = rec.starred;
    year = rec.year;
    downloaded = rec.downloaded;
    volume = rec.volume;
  }

  public final void setHidden(boolean hidden)
  {
  }

  public final void setDownloaded (boolean downloaded)
  {
    this.downloaded = downloaded;
  }

  public final boolean isDownloaded()
  {
    return downloaded;
  }

  private boolean downloaded = false;

  public final void setStarred (boolean starred)
  {
    this.starred = starred;
  }

  public final void setVolume(int volume)
  {
    this.volume = volume;
  }

  private int volume;

  public final void setTrackNumber (int track)
  {
    trackNumber = track;
  }

  public final void setGenre (String genre)
  {
    this.genre = genre;
  }

  public final void setLocked (boolean locked)
  {
    this.locked = locked;
  }

  public final void setYear (int year)
  {
    this.year = year;
  }

  private int trackNumber;
  private String genre;
  private boolean locked;
  private boolean starred;
  private int year;


  public TrackRecord()
  {
    // Kind 6 is the value isSameItem checks before casting the other item to TrackRecord.
    super(6);
    attributes = new Hashtable();
  }

  public TrackRecord (byte[] serialized)
  {
    super(6);
    attributes = new Hashtable();
    parseFields(new String(serialized));
  }


  public final int getTypeCode()
  {
    return 6;
  }

  public final void showMenu(Command[] cArray, CommandListener listener)
  {
    RingtoneDetailsScreen nextScreen = new RingtoneDetailsScreen(this);
    for (int i = 0; i < cArray.length; i++)
    {
      if (cArray[i] != null)
      {
        nextScreen.addCommand(cArray[i]);
      }
    }
    nextScreen.setCommandListener(listener);
    nextScreen.setDefaultCommand(cArray[0]);
    // Unlike the other item types, the screen is shown through showWhenReady instead of open.
    nextScreen.showWhenReady();
  }

  public final String toString()
  {
    return serialize(attributes);
  }

  public final void setId(long id)
  {
    attributes.put("id", id + "");
  }

  public final long getId()
  {
    Object obj = attributes.get("id");
    if (obj != null)
    {
      return Long.parseLong(obj.toString());
    }
    return 0;
  }

  public final boolean isSameItem(BaseItem that)
  {
    // Ids are compared as longs; two records with no id both read 0 and so count as the same item.
    if ((that.getKind() == 6) && ((TrackRecord) that).getId() == this.getId())
    {
      return true;
    }
    return false;
  }

  public final long getSize()
  {
    Object obj = attributes.get("siz");
    if (obj != null)
    {
      return Long.parseLong(obj.toString());
    }
    return 0;
  }

  public final void setSize(long size)
  {
    attributes.put("siz", size + "");
  }

  public final String getDisplayName()
  {
    // Reads the same titl key as getDisplayTitle.
    return (String) (attributes.get("titl"));
  }

  public final void setTitle(String title)
  {
    attributes.put("titl", title);
  }

  public final String getDisplayTitle()
  {
    return (String) (attributes.get("titl"));
  }

  public final void setArtist(String artist)
  {
    attributes.put("art", artist);
  }

  public final String getArtist()
  {
    return (String) (attributes.get("art"));
  }

  public final void setDuration(int dur)
  {
    attributes.put("dur" , dur + "");
  }

  /**
   * An absent dur gives 0, so an unset duration cannot be told apart from a zero one.
   */
  public final int getDuration()
  {
    Object obj = attributes.get("dur");
    if (obj != null)
    {
      return Integer.parseInt(obj.toString());
    }
    return 0;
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
       // Only titl, siz, id, dur and art are read back; the plain fields keep their defaults and
       // unknown tags are logged and dropped.
       if (tag.name.equals("titl"))
         attributes.put("titl" , tag.value);
       else if (tag.name.equals("siz"))
         attributes.put("siz" , tag.value);
       else if (tag.name.equals("id"))
         attributes.put("id" , tag.value);
       else if (tag.name.equals("dur"))
         attributes.put("dur" , tag.value);
       else if (tag.name.equals("art"))
         attributes.put("art" , tag.value);
       else
         DebugLog.log("Error in xml ! Unknown tag is found : " + tag.value);
     }
    }
    else
    {
      DebugLog.log("Cant load object from array");
      throw new IllegalArgumentException();
    }
  }
}
