/*
 * Carries the detailed view of one album: name, song count, id, an icon flag, an LCDUI image and
 * its Song array, each set field by field. toString is the only reader of id and imageData; it
 * prints the scalar fields on one line and then each song on its own line.
 */
package com.dalnotia.peerbox.domain;

import javax.microedition.lcdui.Image;

public final class AlbumDetails {

    private String name;
    private long songsCount;
    private long id;
    private int isIcon;
    private Image imageData;
    private Song[]  songs;
    
    public final String getName() {
        return this.name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final long getSongsCount() {
        return this.songsCount;
    }
    
    public final void setSongsCount(long songsCount) {
        this.songsCount = songsCount;
    }
    
    public final void setId(long id) {
        this.id = id;
    }
    public final int getIsIcon() {
        return this.isIcon;
    }
    
    public final void setIsIcon(int isIcon) {
        this.isIcon = isIcon;
    }
    
    public final void setImageData(Image imageData) {
        this.imageData = imageData;
    }
    
    public final Song[] getSongs() {
        return this.songs;
    }
 
    public final void setSongs(Song[] songs) {
        this.songs = songs;
    }

    /**
     * Builds the text by repeated String concatenation. songs must be set and hold no null
     * elements, because the loop reads its length and calls toString on each element. With two
     * songs the result is one header line followed by two song lines.
     */
    public final String toString() {
    	String buffer = "";
    	buffer += "name = " + name + "; " ;
    	buffer += "songsCount = " + songsCount + ";";
    	buffer += "id = " + id + ";";
    	buffer += "isIcon = " + isIcon + ";";
    	buffer += "imageData = " + imageData + ";\n";
    	for( int i = 0 ; i<songs.length; i++)
    	{
    		buffer += songs[i].toString() + "\n";
    	}
    	return buffer;
    }
}
