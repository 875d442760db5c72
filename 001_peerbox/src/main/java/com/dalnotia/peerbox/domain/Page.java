/*
 * Holds a numeric page id and an untyped Vector of items; the reader must cast whatever is stored
 * there back to its type.
 */
package com.dalnotia.peerbox.domain;

import java.util.Vector;

public final class Page {

    private long id;
    private Vector items;
    
    public final long getId() {
        return this.id;
    }
    
    public final void setId(long id) {
        this.id = id;
    }
    
    public final Vector getItems() {
        return this.items;
    }
    
    public final void setItems(Vector items) {
        this.items = items;
    }
    
}
