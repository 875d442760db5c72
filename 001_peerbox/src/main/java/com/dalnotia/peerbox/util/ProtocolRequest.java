package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.protocol.Packet;

/**
 * Represents a request that appears in the protocol list <br>
 */
public final class ProtocolRequest {
  /** Raw request */
  private Packet protocol = null;

  /** Index of this request */
  private int index = 0;

  /** Visible label for this protocol in the list */
  private String label = null;

  /**
   * Constructs the protocol request
   * 
   * @param protocol Raw request
   * @param index Index of this request
   * @param label Visible label for this protocol in the list
   */
  public ProtocolRequest(final Packet protocol,
		  	final int index,
		  	final String label) {
	// Saving all the arguments in fields     
	this.protocol = protocol;
    // The index and label are fixed at construction, since the class has no setters.
    this.index = index;
    this.label = label;
  } // ProtocolRequest

  /**
   * Returns the raw protocol request for this request
   * 
   * @return Raw request
   */
  public Packet getProtocol() {
    return protocol;
  } // getProtocol

  /**
   * Returns the index of this request
   * 
   * @return Index of this request
   */
  public int getIndex() {
    return index;
  } // getIndex

  /**
   * Returns label for this protocol
   * 
   * @return Visible label
   */
  public String getLabel() {
    return label;
  } // getLabel
} // ProtocolRequest
