/*
 * Stores the search sequence number given at construction; the download sequence argument is not
 * stored.
 */
package com.dalnotia.peerbox.protocol;

/**
 * Holds a search sequence number
 */
public final class SequenceHolder {
    private int m_seqNum;

    public final int getSequence() {
        return m_seqNum;
    }

    public SequenceHolder(final int searchSequence, final long downloadSequence) {
        m_seqNum = searchSequence;
    }
}
