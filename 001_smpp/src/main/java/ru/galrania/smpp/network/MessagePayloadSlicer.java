/*
 * Prepares one outgoing message to be sent whole as a message payload instead of being cut into
 * parts. Latin-1 text is recoded to the GSM 7-bit alphabet, the payload flag is set either way,
 * and the same object is returned alone in the array.
 */
package ru.galrania.smpp.network;

import com.logica.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;

public class MessagePayloadSlicer extends AbstractTextSlicer {
    private static final Category Logger = Category.getInstance(MessagePayloadSlicer.class);

    public OutgoingObject[] slice(final OutgoingObject original) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getName() + " called.");

        // encoding 3 is latin1; recode it to the default 7bit alphabet (0)
        if (original.getOutgoingMessage().getEncoding() == MessageData.ENCODING_LATIN1) {
            try {
                byte[] msgData = original.getOutgoingMessage().getMessage();
                // With a user data header, only the text after it is recoded, and the header bytes
                // are copied in front unchanged: a 6-byte header and 10 encoded text bytes give a
                // 16-byte array. Null text data counts as empty.
                if (original.getOutgoingMessage().hasUDH()) {
                    final byte[] msgTextData = GSM7CharSet.encode((original.getOutgoingMessage().getTextData() == null) ? "" : new String(original.getOutgoingMessage().getTextData(), "ISO8859_1"));
                    msgData = new byte[original.getOutgoingMessage().getUdh().length + msgTextData.length];
                    System.arraycopy(original.getOutgoingMessage().getUdh(), 0, msgData, 0, original.getOutgoingMessage().getUdh().length);
                    System.arraycopy(msgTextData, 0, msgData, original.getOutgoingMessage().getUdh().length, msgTextData.length);
                }
                else
                    msgData =  GSM7CharSet.encode(new String(msgData, "ISO8859_1"));
                original.getOutgoingMessage().setMessage(msgData, MessageData.ENCODING_7BIT);
                if (Logger.isDebugEnabled())
                    Logger.debug(this.getClass().getName() + " recoded latin1 to 7bit.");
            } catch (final UnsupportedEncodingException e) {
                // If Latin-1 is unavailable, the message keeps its original bytes and encoding but
                // is still forced to payload.
                Logger.error(this.getClass().getName() + " could not recode latin1 to 7bit.", e);
            }
        }
        original.getOutgoingMessage().setForceMessagePayload(true);
        return new OutgoingObject[]{ original };
    }
}
