/*
 * Splits an outgoing message that is too long for one SMS into several outgoing objects linked by
 * SAR fields (reference number, total segment count and 1-based sequence number) rather than by a
 * header inside the payload. slice picks a chunk size from the encoding and the length, and
 * sliceMessage copies consecutive byte ranges into clones of the source message, each routed to
 * the original's connector. Messages that carry a UDH or a USSD service operation, or that already
 * fit, come back unchanged as a one-element array. Every segment of one message shares a reference
 * number taken from a counter common to all instances.
 */
package ru.galrania.smpp.network;

import com.logica.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

public class SarTextSlicer implements ITextSlicer
{
  private static final Category Logger = Category.getInstance(ru.galrania.smpp.network.SarTextSlicer.class);
  /**
   * Shared by all instances, so getMR locks the class. The ++ in getMR wraps from 32767 to -32768
   * once enough messages have been sliced.
   */
  private static short currentMR = 0;

  /**
   * Pre-increments, so the first reference number handed out is 1.
   */
  protected static synchronized short getMR()
  {
    return ++currentMR;
  }

  /**
   * TextSlicersManager.init overwrites this with the configured slicer name.
   */
  private String name = "SarTextSlicer";
  /**
   * Stays -1 until TextSlicersManager.init sets it to the slicer's index in its list.
   */
  private int id = -1;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Returns null when there is no outgoing message. Thresholds: UCS2 and binary are split above
   * 140 bytes; LATIN1 is measured after GSM 7-bit encoding and 7BIT by its raw bytes, both above
   * 160.
   */
  public OutgoingObject[] slice(OutgoingObject forSlice)
  {
    if (Logger.isDebugEnabled())
      Logger.debug(getClass().getName() + " called ...");
    Message sourceMessage = forSlice.getOutgoingMessage();
    if (sourceMessage == null)
      return null;

    if (sourceMessage.getMessage()!= null && canSlice(sourceMessage)) {
      if (sourceMessage.getEncoding() == MessageData.ENCODING_UCS2 && sourceMessage.getMessage().length > 140) {
        return sliceUcs2Message(sourceMessage, forSlice);
      } else if (sourceMessage.getEncoding() == MessageData.ENCODING_BINARY && sourceMessage.getMessage().length > 140) {
        return sliceBinaryMessage(sourceMessage, forSlice);
      }
      // An encoding failure is only logged, and the code falls through to return the message
      // unsliced.
      try {
        if (sourceMessage.getEncoding() == MessageData.ENCODING_LATIN1 && GSM7CharSet.encode(sourceMessage.getMessageString()).length > 160) {
          return sliceLatinMessage(sourceMessage, forSlice);
        } else if (sourceMessage.getEncoding() == MessageData.ENCODING_7BIT && sourceMessage.getMessage().length > 160) {
          return sliceLatinMessage(sourceMessage, forSlice);
        }
      }
      catch (UnsupportedEncodingException e) {
        Logger.error("Encoding not supported.", e);
      }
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
   * LATIN1 text is converted to GSM 7-bit bytes and written back into the caller's message as 7BIT
   * before cutting, so the source message changes too. Example: 320 bytes give segments of 153,
   * 153 and 14.
   */
  private OutgoingObject[] sliceLatinMessage(Message message, OutgoingObject original) throws UnsupportedEncodingException {
    byte[] srcBytes = (message.getEncoding() == MessageData.ENCODING_LATIN1) ?
                      GSM7CharSet.encode(message.getMessageString()) : message.getMessage();
    message.setMessage(srcBytes, MessageData.ENCODING_7BIT);
    return sliceMessage(message, original, 153);
  }

  /**
   * 134 is even, so a two-byte UCS2 character is never split between segments.
   */
  private OutgoingObject[] sliceUcs2Message(Message message, OutgoingObject original) {
    return sliceMessage(message, original, 134);
  }

  private OutgoingObject[] sliceBinaryMessage(Message message, OutgoingObject original) {
    return sliceMessage(message, original, 134);
  }

  private OutgoingObject[] sliceMessage(Message message, OutgoingObject original, int skolko) {
    int ln = message.getMessage().length;
    // Ceiling division: 300 bytes with 134 per segment give (300 + 133) / 134 = 3.
    int count = (short) ((ln + skolko - 1) / skolko); // iz skolkiki

    // Taken once per message, so all segments carry the same reference number.
    short mr = getMR();
    OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      // Full chunks except the last, which takes the remainder; 300 bytes give 134, 134 and 32.
      byte[] msgdata = new byte[(ln - i * skolko) > skolko ? skolko : ln - i * skolko];
      System.arraycopy(message.getMessage(), i * skolko, msgdata, 0, msgdata.length);
      // Each segment is a fresh clone, so only its payload and SAR fields differ from the source.
      MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, message.getEncoding());
      mdata.setConnectionName(original.getConnector());
      mdata.setSarMsgRefNum(mr);
      mdata.setSarTotalSegments((short) count);
      mdata.setSarSegmentSeqnum((short) (i + 1));
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

}
