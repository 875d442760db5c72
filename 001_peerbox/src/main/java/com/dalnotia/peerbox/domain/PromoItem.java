/*
 * Describes one promoted entry with two parallel triples of type, id and name, a promo integer, an
 * image flag and an optional LCDUI image. Every field has a plain getter and setter with no
 * checks, and toString writes out all nine fields for logging.
 */
package com.dalnotia.peerbox.domain;

import javax.microedition.lcdui.Image;

public final class PromoItem {
    
    /**
     * First triple; type2, id2 and name2 below form a second triple of the same shape, set
     * independently of this one.
     */
    private int type;
    private long id;
    private String name;
    private int type2;
    private long id2;
    private String name2;
    private int promo;
    /**
     * Integer flag kept beside imageData; nothing in this class ties its value to whether
     * imageData is set.
     */
    private int imageFlag;
    private Image imageData;
    
    public final int getType() {
        return this.type;
    }
    
    public final void setType(int type) {
        this.type = type;
    }
    
    public final long getId() {
        return this.id;
    }
    
    public final void setId(long id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final int getType2() {
        return this.type2;
    }
    
    public final void setType2(int type2) {
        this.type2 = type2;
    }
    
    public final long getId2() {
        return this.id2;
    }
    
    public final void setId2(long id2) {
        this.id2 = id2;
    }
    
    public final String getName2() {
        return this.name2;
    }
    
    public final void setName2(String name2) {
        this.name2 = name2;
    }

    public final int getPromo() {
        return this.promo;
    }

    public final void setPromo(int promo) {
        this.promo = promo;
    }
    
    public final int getImageFlag() {
        return this.imageFlag;
    }
    
    public final void setImageFlag(int imageFlag) {
        this.imageFlag = imageFlag;
    }
    
    public final Image getImageData() {
        return this.imageData;
    }
    
    public final void setImageData(Image imageData) {
        this.imageData = imageData;
    }

    /**
     * Joins the fields as "label = value; " pairs in declaration order. imageFlag is printed under
     * the label imageYes, and the image prints through its own toString, or as null when unset.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("type = ").append(this.type).append("; ");
        buffer.append("id = ").append(this.id).append("; ");
        buffer.append("name = ").append(this.name).append("; ");
        buffer.append("type2 = ").append(this.type2).append("; ");
        buffer.append("id2 = ").append(this.id2).append("; ");
        buffer.append("name2 = ").append(this.name2).append("; ");
        buffer.append("promo = ").append(this.promo).append("; ");
        buffer.append("imageYes = ").append(this.imageFlag).append("; ");
        buffer.append("imageData = ").append(this.imageData);
        
        return buffer.toString();
    }
}
