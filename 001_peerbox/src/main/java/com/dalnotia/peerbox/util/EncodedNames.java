package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.storage.DelimitedFields;

import java.util.Vector;

/**
 * Shared list of delimited name records. The variant getters each pick one field of the record at
 * index i.
 */
public final class EncodedNames {

    private static Vector names = new Vector();

    private static int index = 0;

    /**
     * Throws ArithmeticException while the list is empty.
     */
    public static int getCurrentIndex() {
        return index % names.size();
    }

    public synchronized static String getName(final int i) {
        return (String) names.elementAt(i);
    }

    public static int size() {
        return names.size();
    }

    public static String getNameVariant1(final int i) {
        return DelimitedFields.getFirst(((String) names.elementAt(i)).getBytes());
    }

    public static String getNameVariant2(final int i) {
        return DelimitedFields.getSecond(((String) names.elementAt(i)).getBytes());
    }

    public static String getNameVariant3(final int i) {
        return DelimitedFields.getFifth(((String) names.elementAt(i)).getBytes());
    }

    public static String getNameVariant4(final int i) {
        return DelimitedFields.getThird(((String) names.elementAt(i)).getBytes());
    }

    public static String getNameVariant5(final int i) {
        return DelimitedFields.getFourth(((String) names.elementAt(i)).getBytes());
    }

    public static String getNameVariant6(final int i) {
        return DelimitedFields.getSixth(((String) names.elementAt(i)).getBytes());
    }
}
