/*
 * Splits long messages into plain segments with no concatenation header and no SAR fields, so each
 * piece is sent as an independent message. UCS2 and binary payloads are cut into 140-byte chunks.
 * LATIN1 and 7-bit messages are measured and cut by characters of the message string, 140 per
 * segment. A UDH, a USSD service operation or a message within the limit returns the original as
 * the single element.
 */
package ru.galrania.smpp.network;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

public class ZTETextSlicer extends AbstractTextSlicer
{
  private static final Category Logger = Category.getInstance(ru.galrania.smpp.network.ZTETextSlicer.class);

  /**
   * For LATIN1 and 7BIT the limit is applied to the string length in characters, not to encoded
   * bytes.
   */
  public OutgoingObject[] slice(OutgoingObject forSlice)
  {
    if (Logger.isDebugEnabled())
      Logger.debug(getClass().getName() + " called ...");
    Message sourceMessage = forSlice.getOutgoingMessage();
    if (sourceMessage == null)
      return null;

    if (sourceMessage.getMessage() != null && canSlice(sourceMessage)) {
      if (sourceMessage.getEncoding() == MessageData.ENCODING_UCS2 && sourceMessage.getMessage().length > 140) {
        return sliceUcs2Message(sourceMessage, forSlice);
      } else if (sourceMessage.getEncoding() == MessageData.ENCODING_BINARY && sourceMessage.getMessage().length > 140) {
        return sliceBinaryMessage(sourceMessage, forSlice);
      } else if ((sourceMessage.getEncoding() == MessageData.ENCODING_LATIN1 || sourceMessage.getEncoding() == MessageData.ENCODING_7BIT) && sourceMessage.getMessageString().length() > 140) {
        return sliceLatinMessage(sourceMessage, forSlice);
      } else
        return new OutgoingObject[]{forSlice};
    } else
      return new OutgoingObject[]{forSlice};
  }

  private boolean canSlice(Message message)
  {
    if (message.hasUDH()) {
      if (Logger.isDebugEnabled())
        Logger.debug("Message contains UDH. Could not slice. \"" + message.getMessageString() + "\"");
      return false;
    }

    if (message.hasUssdServiceOp()) {
      if (Logger.isDebugEnabled())
        Logger.debug("Message has USSD service operation. Could not slice. \"" + message.getMessageString() + "\"");
      return false;
    }

    return true;
  }

  /**
   * Works on characters: 300 characters give segments of 140, 140 and 20. Each segment is set as a
   * string, so the clone's own encoding is kept for it.
   */
  private OutgoingObject[] sliceLatinMessage(Message message, OutgoingObject original)
  {
    int skolko = 140;
    int ln = message.getMessageString().length();
    int count = (ln + skolko - 1) / skolko; // iz skolkiki

    OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      char[] msgdata = new char[(ln - i * skolko) > skolko ? skolko : ln - i * skolko];
      System.arraycopy(message.getMessageString().toCharArray(), i * skolko, msgdata, 0, msgdata.length);
      MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessageString(new String(msgdata));
      mdata.setConnectionName(original.getConnector());
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

  private OutgoingObject[] sliceUcs2Message(Message message, OutgoingObject original)
  {
    // 140 is even, so a two-byte UCS2 character is never split.
    return sliceMessage(message, original, 140);
  }

  private OutgoingObject[] sliceBinaryMessage(Message message, OutgoingObject original)
  {
    return sliceMessage(message, original, 140);
  }

  private OutgoingObject[] sliceMessage(Message message, OutgoingObject original, int skolko)
  {
    int ln = message.getMessage().length;
    int count = (ln + skolko - 1) / skolko; // iz skolkiki

    OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      // Full 140-byte chunks, with the remainder in the last one; 300 bytes give 140, 140 and 20.
      byte[] msgdata = new byte[(ln - i * skolko) > skolko ? skolko : ln - i * skolko];
      System.arraycopy(message.getMessage(), i * skolko, msgdata, 0, msgdata.length);
      MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, message.getEncoding());
      mdata.setConnectionName(original.getConnector());
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }
}
