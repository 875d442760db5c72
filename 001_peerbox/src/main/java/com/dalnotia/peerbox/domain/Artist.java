/*
 * Pairs a numeric artist id with the array of Album records under it, as plain fields with getters
 * and setters and no validation.
 */
package com.dalnotia.peerbox.domain;

public final class Artist {

    private long    id;
    private Album[] albums;
    
    public final Album[] getAlbums() {
        return this.albums;
    }
    
    public final void setAlbums(Album[] albums) {
        this.albums = albums;
    }
    
    public final long getId() {
        return this.id;
    }
    
    public final void setId(long id) {
        this.id = id;
    }
    
}
