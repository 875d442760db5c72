/*
 * Static list of text records loaded from a newline-separated string. Its accessors use
 * DelimitedFields to return one delimited field of the record at a given index. Records accumulate
 * across load calls, and nothing here removes them.
 */
package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.storage.DelimitedFields;

import java.util.Vector;

public final class EncodedNames {

    private static Vector names = new Vector();

    private static int index = 0;

    /**
     * Wraps index into the list's range. With an empty list, the modulo throws
     * ArithmeticException.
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

    /**
     * Adds the records of a server list, one per line.
     */
    public synchronized static void load(final String text) {
        int start = 0;
        int end;
        // Loops while another newline exists or text remains after the last one. For example,
        // "a\n\n b" yields the records "a" and "b", because the blank line trims to empty and is
        // skipped.
        while ((end = text.indexOf('\n', start)) != -1 || start < text.length()) {
            final String record = text.substring(start, end == -1 ? text.length() : end).trim();
            if (record.length() > 0) {
                names.addElement(record);
            }
            start = end == -1 ? text.length() : end + 1;
        }
    }

    /**
     * Variant numbers do not follow field order: variant 3 reads the fifth field, and variants 4
     * and 5 read the third and fourth.
     */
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
