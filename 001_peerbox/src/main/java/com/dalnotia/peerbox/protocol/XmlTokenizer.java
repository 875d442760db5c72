/*
 * Splits a byte stream into text and tag events for a SearchResultHandler. Bytes collect in one
 * buffer: '<' flushes them as text, and '>' reads them as an opening or closing tag. The stream
 * ends only through an exception, after which endDocument is always called.
 */
package com.dalnotia.peerbox.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import com.dalnotia.peerbox.util.DebugLog;

/**
 * Logic of Tokenizing Peerbox XML
 */
public final class XmlTokenizer {
    /**
     * Reads one byte at a time until the stream ends; an EOFException is the normal way out.
     */
    public final void tokenize(final DataInputStream in,
                               final SearchResultHandler handler) {
        final ByteArrayOutputStream op = new ByteArrayOutputStream();
        byte b;

        try {
            handler.startDocument();

            while (true) {

                b = in.readByte();
                if (b == '<') {
                    handleOpenTag(op, handler);
                } else if (b == '>') {
                    handleCloseTag(op, handler);
                } else {
                    op.write(b);
                }
            }
        } catch (final EOFException e) {
            DebugLog.log("End of XML reached.");
        } catch (IOException e) {
            DebugLog.log("Error reading from steram in parser: "
                    + e.toString());
        } finally {
            handler.endDocument();
            System.gc();
        }
    }

    /**
     * Decodes the collected bytes as UTF-8, trims them and passes them to onText, so two adjacent
     * tags produce an empty text. A decoding failure marks the result bad and logs the bytes in
     * hex.
     */
    private static void handleOpenTag(final ByteArrayOutputStream op,
                                      final SearchResultHandler handler) throws IOException {
        byte[] data = null;

        try {
            data = op.toByteArray();
            final String tag = new String(data, "UTF-8").trim();
            handler.onText(tag);
        } catch (Exception ex) {
            handler.markBadResult();
            DebugLog.log("Can't convert the array: ");
            if (data != null) {
                DebugLog.log("Creating stringbuffer in tagOpens in catch");
                final StringBuffer sBuf = new StringBuffer();
                for (int i = 0; i < data.length; i++) {
                    sBuf.append(Integer.toHexString(data[i])).append(" ");
                }
                DebugLog.log(sBuf.toString());
            }
        } finally {
            // The reset always runs, so the next token starts from an empty buffer even after a
            // failure.
            op.reset();
        }
    }

    /**
     * Reads the bytes collected since the last '<' as a tag, with no UTF-8 decoding.
     */
    private static void handleCloseTag(final ByteArrayOutputStream op,
                                       final SearchResultHandler handler) throws IOException {
        String tag;
        final byte[] data = op.toByteArray();

        // handling closing tag
        if (data.length > 0 && data[0] == '/') {
            // A leading '/' means a closing tag; its name is not checked, and onTagClose receives
            // no name.
            tag = new String(data, 1, data.length - 1);
            handler.onTagClose();
            op.reset();
            return;
        }

        tag = new String(op.toByteArray()).trim();

        // keeping only the tag name before any attributes
        if (tag.indexOf(' ') != -1) {
            DebugLog.log("Creating string in tagCloses::first substring before space");
            // Keeps only the tag name before the first space, so "Size unit=x" opens Size.
            tag = tag.substring(0, tag.indexOf(' '));
        }

        // closing tag left after trimming
        if (tag.length() > 0 && tag.charAt(0) == '/') {
            final String normalTag;

            DebugLog.log("Creating string in tagCloses::/ substring");
            normalTag = tag.substring(1);
            handler.onTagClose();
        } else {
            handler.onTagOpen(tag);
        }

        op.reset();
    }
}
