/*
 * Holds an id with an English and a Russian message text stored as bytes. The Russian bytes are
 * decoded with the given encoding, and the English bytes with the platform default charset.
 */
package ru.galrania.smpp.network;

import java.io.UnsupportedEncodingException;

class InformMessage {
  private int id = -1;
  private String encoding = null;
  private byte[] msgRus = null;
  private byte[] msgEng = null;

  /**
   * Throws UnsupportedEncodingException only when msgRus is non-null; with null Russian bytes the
   * encoding is never checked.
   */
  public InformMessage
      (int id, String encoding, byte[] msgEng, byte[] msgRus)
      throws UnsupportedEncodingException {
    this.id = id;
    this.encoding = encoding;
    this.msgEng = msgEng;
    this.msgRus = msgRus;
    // fails early on an unsupported encoding
    if(msgRus != null)
      new String(msgRus, encoding);
  }

  public int getId() {
    return id;
  }

  public String getEncoding() {
    return encoding;
  }

  public byte[] getMsgRus() {
    return msgRus;
  }

  public byte[] getMsgEng() {
    return msgEng;
  }

  public String getMsgRusString() {
    if(getMsgRus() == null) return null;
    try {
      return new String(getMsgRus(), getEncoding());
    }
    catch(UnsupportedEncodingException e) {
      // A null return here means either no Russian text or an encoding that cannot decode it.
      return null;
    }
  }

  public String getMsgEngString() {
    if(getMsgEng() == null) return null;
    return new String(getMsgEng());
  }
}
