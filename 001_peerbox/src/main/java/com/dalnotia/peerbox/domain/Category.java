/*
 * Holds a numeric category id and an array of name strings; Section.findEntry looks categories up
 * by this id.
 */
package com.dalnotia.peerbox.domain;

public final class Category {

    private long id;
    private String[] names;
    
    public final String[] getNames() {
        return this.names;
    }
 
    public final void setNames(String[] names) {
        this.names = names;
    }
    
    public final long getId() {
        return this.id;
    }
    
    public final void setId(long id) {
        this.id = id;
    }

}
