/*
 * Splits long outgoing messages by placing a 7-byte concatenation header in front of each
 * segment's payload and setting bit 0x40 of esm_class so the header is flagged. slice picks the
 * path by encoding and size. 7-bit and LATIN1 text goes through a loop that never separates an
 * escape byte from the character after it. UCS2 and binary payloads are cut into fixed byte
 * chunks. A UDH, a USSD service operation or a message that fits returns the original alone.
 */
package ru.galrania.smpp.network;

import com.logica.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

public class TextSlicer extends AbstractTextSlicer
{
  private static final Category Logger = Category.getInstance(ru.galrania.smpp.network.TextSlicer.class);

  /**
   * Same size rules as the SAR slicer: over 140 bytes for UCS2 and binary, over 160 GSM 7-bit
   * bytes for LATIN1 and 7BIT.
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
      try {
        if (sourceMessage.getEncoding() == MessageData.ENCODING_LATIN1 && GSM7CharSet.encode(sourceMessage.getMessageString()).length > 160) {
          return slice7bitLatin1Message(sourceMessage, forSlice);
        } else if (sourceMessage.getEncoding() == MessageData.ENCODING_7BIT && sourceMessage.getMessage().length > 160) {
          return slice7bitLatin1Message(sourceMessage, forSlice);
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
   * Gathers GSM 7-bit segments into a list first, because escape handling makes their count
   * unknown in advance. Headers are added afterwards in a second pass, once the total segment
   * count is known.
   */
  private OutgoingObject[] slice7bitLatin1Message(Message message, OutgoingObject original) throws UnsupportedEncodingException {
    List segments = new LinkedList();
    int mr = getMR();
    int sz = 0;
    boolean escape = false;
    byte[] srcBytes = (message.getEncoding() == MessageData.ENCODING_LATIN1)
                      ? GSM7CharSet.encode(message.getMessageString()) : message.getMessage();
    // 160 septets minus the 8 septets taken by the 7-byte header leaves 152 bytes of text per
    // segment.
    byte[] part = new byte[160 - 8];
    for (int i = 0; i < srcBytes.length; i++) {
      if (escape) {
        part[sz++] = srcBytes[i];
        escape = false;
      } else if (srcBytes[i] == 27) {
        if (sz < 160 - 8 - 1) {
          escape = true;
          part[sz++] = srcBytes[i];
        }
        else {
          // keep the escape byte together with its character in the next segment
          i--;
          // Flushes the current segment. The byte at i is read again on the next pass and starts
          // the new one.
          byte[] np = new byte[sz];
          System.arraycopy(part, 0, np, 0, sz);
          segments.add(np);
          sz = 0;
        }
      } else if (sz < 160 - 8)
        part[sz++] = srcBytes[i];
      else {
        // The segment is full: flush it and step back so the current byte opens the next segment.
        i--;
        byte[] np = new byte[sz];
        System.arraycopy(part, 0, np, 0, sz);
        segments.add(np);
        sz = 0;
      }
    }
    // Flushes the final partial segment, if any.
    if (sz > 0) {
      byte[] np = new byte[sz];
      System.arraycopy(part, 0, np, 0, sz);
      segments.add(np);
    }

    OutgoingObject[] msgs = new OutgoingObject[segments.size()];
    for (int i = 0; i < segments.size(); i++) {
      byte[] np = (byte[])segments.get(i);
      // For LATIN1, each segment is decoded back from GSM 7-bit and sent as Latin-1 bytes, so the
      // payload keeps the source encoding. An escape pair becomes one byte here.
      if (message.getEncoding() == MessageData.ENCODING_LATIN1) {
        String srcStr = GSM7CharSet.decode(np);
        np = srcStr.getBytes("ISO8859-1");
      }
      // Header: length 6, element 8 with length 4, two-byte reference (high byte, then low), total
      // count, then the 1-based sequence number.
      byte[] msgdata = new byte[np.length + 7];
      msgdata[0] = 6;
      msgdata[1] = 8;
      msgdata[2] = 4;
      msgdata[3] = (byte)((mr >> 8) & 0xff);
      msgdata[4] = (byte)(mr & 0xff);
      msgdata[5] = (byte)segments.size();
      msgdata[6] = (byte)(i + 1);
      System.arraycopy(np, 0, msgdata, 7, np.length);
      MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, message.getEncoding());
      mdata.setEsmClass((byte)(message.getEsmClass() | 0x40));
      mdata.setConnectionName(original.getConnector());
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }

  /**
   * 140 minus the 7-byte header is 133, rounded down to an even 132 so no UCS2 character is split.
   */
  private OutgoingObject[] sliceUcs2Message(Message message, OutgoingObject original) {
    return sliceMessage(message, original, 132);
  }

  /**
   * 140 minus the 7-byte header.
   */
  private OutgoingObject[] sliceBinaryMessage(Message message, OutgoingObject original) {
    return sliceMessage(message, original, 133);
  }

  private OutgoingObject[] sliceMessage(Message message, OutgoingObject original, int skolko) {
    int ln = message.getMessage().length;
    // Ceiling division: 300 binary bytes at 133 each give (300 + 132) / 133 = 3 segments of 133,
    // 133 and 34.
    int count = (ln + skolko - 1) / skolko; // iz skolkiki

    int mr = getMR();
    OutgoingObject[] msgs = new OutgoingObject[count];
    for (int i = 0; i < count; i++) {
      // Each buffer holds the 7 header bytes plus this segment's share of the payload.
      byte[] msgdata = new byte[7 + ((ln - i * skolko) > skolko ?  skolko : ln - i * skolko)];
      msgdata[0] = 6;
      msgdata[1] = 8;
      msgdata[2] = 4;
      msgdata[3] = (byte)((mr >> 8) & 0xff);
      msgdata[4] = (byte)(mr & 0xff);
      msgdata[5] = (byte)count;
      msgdata[6] = (byte)(i + 1);
      System.arraycopy(message.getMessage(), i * skolko, msgdata, 7, msgdata.length - 7);
      MessageData mdata = Utils.cloneMessageDataFromOriginal(message);
      mdata.setMessage(msgdata, message.getEncoding());
      mdata.setEsmClass((byte)(message.getEsmClass() | 0x40));
      mdata.setConnectionName(original.getConnector());
      msgs[i] = new OutgoingObject(mdata);
    }
    return msgs;
  }
}
