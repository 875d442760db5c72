/*
 * Holds one album record as plain mutable state: a numeric id, a name and an array of artist
 * strings, each reached through a getter and setter with no checks.
 */
package com.dalnotia.peerbox.domain;

public final class Album {

    private long id;
    private String name;
    private String[] artists;
    
    public final String[] getArtists() {
        return this.artists;
    }

    public final void setArtists(String[] artists) {
        this.artists = artists;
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
    
}
