/*
 * Holds ten strings looked up from LocalizedStrings during static initialisation, so each value is
 * fetched once and then fixed.
 */
package com.dalnotia.peerbox.util;

public final class ResourceKeys {

    /**
     * LocalizedStrings must be able to answer before any field here is first read, because every
     * lookup runs in the static initialiser.
     */
    public final static String keyOne = LocalizedStrings.getInstance().getString("arts");

    public final static String keyTwo = LocalizedStrings.getInstance().getString("albms");

    public final static String keyThree = LocalizedStrings.getInstance().getString("gnre");

    public final static String keyFour = LocalizedStrings.getInstance().getString("perod");

    public final static String keyFive = LocalizedStrings.getInstance().getString("bngen");

    public final static String keySix = LocalizedStrings.getInstance().getString("bnart");

    public final static String keySeven = LocalizedStrings.getInstance().getString("ftral");

	public final static String keyEight = LocalizedStrings.getInstance().getString("nwrls");

	public final static String keyNine = LocalizedStrings.getInstance().getString("bnsrl");

	public final static String keyTen = LocalizedStrings.getInstance().getString("htpcs");

}
