/*
 * Holds one track's metadata: index, title, artist and album names, year, price text, file size,
 * duration, bitrate, a parental value, a URL, an icon flag and an optional LCDUI image. Each field
 * is set one by one through an unchecked setter. parental has a setter but no getter, so only
 * toString reads it. AlbumDetails carries an array of these and prints each one through toString.
 */
package com.dalnotia.peerbox.domain;

import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Image;

public final class Song {

    /**
     * Numeric song index, printed first by toString under the label songIndex.
     */
    private long index;
    private String name;
    private String artistName;
    private String albumName;
    private long year;
    /**
     * Price kept as text rather than a number; no parsing or formatting happens here.
     */
    private String priceStr;
    private long fileSize;
    private long duration;
    private long bitrate;
    private int parental;
    private String url;
    private int useIcon;
    private Image imageData;
    
    public final long getIndex() {
        return this.index;
    }
    public final void setIndex(long index) {
        this.index = index;
    }
    public final String getName() {
        return this.name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final String getArtistName() {
        return this.artistName;
    }
    public final void setArtistName(String artistName) {
        this.artistName = artistName;
    }
    public final String getAlbumName() {
        return this.albumName;
    }
    public final void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
    public final long getYear() {
        return this.year;
    }
    public final void setYear(long year) {
        this.year = year;
    }
    public final String getPriceStr() {
        return this.priceStr;
    }
    public final void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }
    public final long getFileSize() {
        return this.fileSize;
    }
    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    public final long getDuration() {
        return this.duration;
    }
    public final void setDuration(long duration) {
        this.duration = duration;
    }
    public final long getBitrate() {
        return this.bitrate;
    }
    public final void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }
    public final void setParental(int parental) {
        this.parental = parental;
    }
    public final String getUrl() {
        return this.url;
    }
    public final void setUrl(String url) {
        this.url = url;
    }
    public final int getUseIcon() {
        return this.useIcon;
    }
    public final void setUseIcon(int useIcon) {
        this.useIcon = useIcon;
    }
    public final Image getImageData() {
        return this.imageData;
    }
    public final void setImageData(Image imageData) {
        this.imageData = imageData;
    }
    

    /**
     * Picks a localized string key by rating band: above 50 uses "ravif", 11 to 50 uses "ravim",
     * and 10 or below, negatives included, uses "ravis". Example: rating 50 is not above 50 but is
     * above 10, so it takes "ravim".
     */
    public final void applyRatingIcon(int rating) {
        LocalizedStrings strings = LocalizedStrings.getInstance();
        String iconResId = null;
        if (rating > 50) {
            iconResId = LocalizedStrings.getString("ravif");
        } else if (rating > 10) {
            iconResId = LocalizedStrings.getString("ravim");
        } else {
            iconResId = LocalizedStrings.getString("ravis");
        }
    }

    /**
     * Joins each field as "label = value;" in declaration order, with a space after the first pair
     * only. bitrate appears under the label bitrait, and unset strings or image print as null.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("songIndex = ").append(this.index).append("; ");
        buffer.append("songName = ").append(this.name).append(";");
        buffer.append("artistName = ").append(this.artistName).append(";");
        buffer.append("albumName = ").append(this.albumName).append(";");
        buffer.append("year = ").append(this.year).append(";");
        buffer.append("priceStr = ").append(this.priceStr).append(";");
        buffer.append("fileSize = ").append(this.fileSize).append(";");
        buffer.append("duration = ").append(this.duration).append(";");
        buffer.append("bitrait = ").append(this.bitrate).append(";");
        buffer.append("parental = ").append(this.parental).append(";");
        buffer.append("url = ").append(this.url).append(";");
        buffer.append("useIcon = ").append(this.useIcon).append(";");
        buffer.append("imageData = ").append(this.imageData).append(";");

        return buffer.toString();
    }

}
