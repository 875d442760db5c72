/*
 * Holds two independent string values, first and second, each with its own getter and setter;
 * nothing ties them together or checks one against the other.
 */
package com.dalnotia.peerbox.domain;

public final class StringPair {

    private String first;
    private String second;
    
    public final String getFirst() {
        return this.first;
    }
    
    public final void setFirst(String first) {
        this.first = first;
    }
    
    public final String getSecond() {
        return this.second;
    }
    
    public final void setSecond(String second) {
        this.second = second;
    }
    
}
