package com.dalnotia.peerbox.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The language switch as the app does it: loadStrings() for English, clearStrings() and fillStrings() for Russian. */
public class LocalizedStringsTest {

    @After
    public void backToEnglish() {
        LocalizedStrings.loadStrings();
    }

    @Test
    public void aKeyGivesTheEnglishThenTheRussianText() {
        LocalizedStrings strings = LocalizedStrings.getInstance();
        LocalizedStrings.loadStrings();
        assertEquals("Price", strings.getString("prc"));
        assertEquals("Back", LocalizedStrings.getString("back"));

        LocalizedStrings.clearStrings();
        LocalizedStrings.fillStrings();
        assertEquals("Цена", strings.getString("prc"));
        assertEquals("Назад", LocalizedStrings.getString("back"));

        LocalizedStrings.clearStrings();
        LocalizedStrings.loadStrings();
        assertEquals("Price", LocalizedStrings.getInstance().getString("prc"));
    }
}
