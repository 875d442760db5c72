package com.dalnotia.peerbox.util.InternalContainers;

/**
 * Error reply decoded from a server packet; ProfileInfo.load logs its code and message.
 */
public final class ErrorResponse {


  private int code;


  private String message;

 
  /**
   * @return the code.
   */
  public int getCode() {
    return code;
  }

  /**
   * @param code
   *          the code to set.
   */
  public void setCode(int code) {
    this.code = code;
  }

  /**
   * @return the message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * @param message
   *          the message to set.
   */
  public void setMessage(String message) {
    this.message = message;
  }

}
