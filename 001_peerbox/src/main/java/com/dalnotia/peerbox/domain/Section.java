/*
 * Groups a section id with two Vectors, one of Category entries and one of Artist entries, and
 * looks entries up by resource key. Both finders map a ResourceKeys constant to a fixed numeric id
 * and then scan their Vector for the first element with that id. Navigator takes Sections from its
 * main menu's item list.
 */
package com.dalnotia.peerbox.domain;

import com.dalnotia.peerbox.util.ResourceKeys;

import java.util.Vector;

public final class Section {

    private int sectionId;
    private Vector entries;
    private Vector altEntries;
    
    public final int getSectionId() {
        return this.sectionId;
    }
    
    public final void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }
    
    public final Vector getEntries() {
        return this.entries;
    }
    
    public final void setEntries(Vector entries) {
        this.entries = entries;
    }
    
    public final Vector getAltEntries() {
        return this.altEntries;
    }
    
    public final void setAltEntries(Vector altEntries) {
        this.altEntries = altEntries;
    }

    /**
     * Maps keyOne to keySix onto ids 1 to 6 and keySeven to keyTen onto 51 to 54; any other key,
     * null included, returns null before entries is touched. Example: keyEight gives 52, and the
     * loop returns the first Category whose id is 52, or null if none has it. entries must be set
     * whenever the key matches.
     */
    public final Category findEntry(String _key) {
        long catId = -1;
        if(ResourceKeys.keyOne.equals(_key)) {
            catId = 1;
        } else if(ResourceKeys.keyTwo.equals(_key)) {
            catId = 2;
        } else if(ResourceKeys.keyThree.equals(_key)) {
            catId = 3;
        } else if(ResourceKeys.keyFour.equals(_key)) {
            catId = 4;
        } else if(ResourceKeys.keyFive.equals(_key)) {
            catId = 5;
        } else if(ResourceKeys.keySix.equals(_key)) {
            catId = 6;
        } else if(ResourceKeys.keySeven.equals(_key)) {
            catId = 51;
        } else if(ResourceKeys.keyEight.equals(_key)) {
            catId = 52;
        } else if(ResourceKeys.keyNine.equals(_key)) {
            catId = 53;
        } else if(ResourceKeys.keyTen.equals(_key)) {
            catId = 54;
        }
        
        if (catId == -1) { 
            return null;
        }
        Category entry = null;
        for (int i = 0; i < entries.size(); i++) {
            Category curEntry = (Category) entries.elementAt(i);
            if (curEntry.getId() == catId) {
                entry = curEntry;
                break;
            }
        }
        
        return entry;
    }
    
    /**
     * Uses the same key-to-id mapping as findEntry but scans altEntries and returns an Artist; a
     * change to the mapping has to be made in both methods to keep them consistent.
     */
    public final Artist findAltEntry(String _key) {
        long catId = -1;
        if(ResourceKeys.keyOne.equals(_key)) {
            catId = 1;
        } else if(ResourceKeys.keyTwo.equals(_key)) {
            catId = 2;
        } else if(ResourceKeys.keyThree.equals(_key)) {
            catId = 3;
        } else if(ResourceKeys.keyFour.equals(_key)) {
            catId = 4;
        } else if(ResourceKeys.keyFive.equals(_key)) {
            catId = 5;
        } else if(ResourceKeys.keySix.equals(_key)) {
            catId = 6;
        } else if(ResourceKeys.keySeven.equals(_key)) {
            catId = 51;
        } else if(ResourceKeys.keyEight.equals(_key)) {
            catId = 52;
        } else if(ResourceKeys.keyNine.equals(_key)) {
            catId = 53;
        } else if(ResourceKeys.keyTen.equals(_key)) {
            catId = 54;
        }
        
        if (catId == -1) { 
            return null;
        }
        Artist entry = null;
        
        for (int i = 0; i < altEntries.size(); i++) {
            Artist curEntry = (Artist) altEntries.elementAt(i);
            if (curEntry.getId() == catId) {
                entry = curEntry;
                break;
            }
        }
        
        return entry;
    }

}
