/*
 * Builds a list of file records from the tag-open, text and tag-close callbacks of a parsed search
 * reply. Each opened tag is pushed on a stack, and text is routed by the innermost open tag to the
 * most recently added record. A Reply tag starts a new record. A result flagged bad is dropped
 * when the next Reply opens, and closing a Packet tag ends parsing by throwing EOFException.
 */
package com.dalnotia.peerbox.protocol;

import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.FileRecord;

import java.io.EOFException;
import java.util.Stack;
import java.util.Vector;

/**
 * Handler for search results
 */
public final class SearchResultHandler {
    /**
     * Resulting collection of FileRecord items parsed into packet
     */
    private Vector m_results;

    /**
     * Stack of tags buffer, containing XML hierarchy
     */
    private Stack m_stack;

    /**
     * True if the current result must be skipped because its text could not be decoded
     */
    private boolean m_skipCurrent;

    public SearchResultHandler() {
        m_results = new Vector();
        m_stack = new Stack();
        m_skipCurrent = false;
    }

    public final void startDocument() {
        DebugLog.log("Starting to parse documents");
    }

    public final void markBadResult() {
        m_skipCurrent = true;
    }

    /**
     * If the previous result was flagged bad, it is removed before the new Reply record is
     * appended. The flag is cleared only when there was a record to remove.
     */
    public final void onTagOpen(String tag) {
        if (tag.equalsIgnoreCase("Reply")) {
            if (m_skipCurrent) {
                if (m_results.size() > 0) {
                    DebugLog.log("Skipping bad result...");
                    m_results.removeElementAt(m_results.size() - 1);
                    m_skipCurrent = false;
                }
            }
            final FileRecord m_elem = new FileRecord();
            m_results.addElement(m_elem);
            DebugLog.log("Adding ed2k item number: " + m_results.size());
        }
        // Every tag, Reply included, is pushed so that each onTagClose pop matches its open.
        m_stack.push(tag);
    }

    public final void onText(String tag) {
        if (tag.length() > 0) {
            // Text arriving before any Reply has no record to fill, so it is ignored.
            if (m_results.size() == 0) {
                return;
            }
            final String currentTag = (String) m_stack.peek();
            final FileRecord m_elem = (FileRecord) m_results.lastElement();
            if (currentTag.equalsIgnoreCase("Title")) {
                m_elem.setFileName(tag);
            } else if (currentTag.equalsIgnoreCase("Hash")) {
                m_elem.setHash(tag);
            } else if (currentTag.equalsIgnoreCase("Sources")) {
                // The numeric fields use parseInt or parseLong, so non-numeric text throws
                // NumberFormatException to the caller.
                m_elem.setAvailability(Integer.parseInt(tag));
            } else if (currentTag.equalsIgnoreCase("Bitrate")) {
                m_elem.setBitrate(Integer.parseInt(tag));
            } else if (currentTag.equalsIgnoreCase("Duration")) {
                m_elem.setLength(Integer.parseInt(tag));
            } else if (currentTag.equalsIgnoreCase("Size")) {
                m_elem.setSize(Long.parseLong(tag));
            }
        }
    }

    public final void onTagClose() throws EOFException {
        String tag = (String) m_stack.pop();
        // The close of Packet is signalled by an exception, so the code driving these callbacks
        // stops here unless it catches it.
        if (tag.equalsIgnoreCase("Packet")) {
            DebugLog.log("Force end of document");
            throw new EOFException("End of pacjet found");
        }
    }

    public final void endDocument() {
        DebugLog.log("End of document reached.");
    }

    /**
     * Returns the live vector rather than a copy, so later callbacks still change it.
     */
    public final Vector getResults() {
        return m_results;
    }
}
