package com.dalnotia.peerbox.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Parses Peerbox server responce Only hits, containing XML can be parsed using this
 * parser.
 */
public final class XmlParser {
    /**
     * Called for parsing InputStream
     * 
     * @param in
     *            Input stream of server reponce
     * @return Vector of search results
     */
    public static Vector parse(final DataInputStream in) {
        final SearchResultHandler res = new SearchResultHandler();
        final XmlTokenizer tokenizer = new XmlTokenizer();

        // The tokenizer swallows read errors, so results parsed before an error are still
        // returned.
        tokenizer.tokenize(in, res);

        return res.getResults();
    }

    /**
     * Called for parsing Byte array
     * 
     * @param data
     *            Server responce
     * @return Vector of search results
     */
    public static Vector parse(final byte[] data) {
        // Null input gives an empty result rather than an exception.
        if (data == null) {
            return new Vector();
        }

        final DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data));

        return parse(in);
    }
}
