package com.dalnotia.peerbox.storage;

/**
 * Simple class to manage data in separated by SEPARATOR character fields
 */
public final class DelimitedFields {

    private static char SEPARATOR = ';';

    public static String getFirst(byte[] textFields) {
        return splitField(textFields, 0);
    }

    public static String getSecond(byte[] textFields) {
        return splitField(textFields, 1);
    }

    public static String getThird(byte[] textFields) {
        return splitField(textFields, 2);
    }

    public static String getFifth(byte[] textFields) {
        return splitField(textFields, 4);
    }

    public static String getFourth(byte[] textFields) {
        return splitField(textFields, 3);
    }

    public static String getSixth(byte[] textFields) {
        return splitField(textFields, 5);
    }

    private static String splitField(byte[] textFields, int fieldNo) {

        // Converts the byte[] to a String object with the platform default encoding
        String fields = new String(textFields);
        //Result array
        int i = 0;
        int j = 0;
        // One slot per separator plus one for the tail, so the loop below cannot overrun the
        // array. "a;;b" yields "a", "" and "b".
        int counter = countFields(textFields);

        String[] result = new String[ counter ];

        // Use the indexOf(char, i) method to find each separator character and
        // process all the sets of strings located between the separators.

        int poz0 = 0;
        i = 0;

        while ((poz0 = fields.indexOf(SEPARATOR, i)) > -1) {
            result[j++] = fields.substring(i, poz0);
            i = poz0 + 1;
        }

        // wez ostatnie
        result[ j ] = fields.substring(i);

        //Return the result;

        if (fieldNo < 0 || fieldNo >= result.length) {
            return null;
        }

        return result[ fieldNo ];
    }

    /**
     * Counts the fields: number of separators plus one.
     */
    private static int countFields(byte[] textFields) {
        int counter = 1;

        // Converts the byte[] to a String object with the platform default encoding
        String fields = new String(textFields);
        int i = 0;
        int poz0 = 0;
        while ((poz0 = fields.indexOf(SEPARATOR, i)) > -1) {
            counter++;
            i = poz0 + 1;
        }
        // Post-increment returns the value before incrementing, so the result is separators plus
        // one.
        return counter++;
    }

}
