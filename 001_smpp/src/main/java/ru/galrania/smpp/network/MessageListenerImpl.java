/*
 * Receives inbound SMPP messages from a Multiplexor, answers each with a status code and passes
 * accepted ones to an incoming queue. handleMessage applies its filters in a fixed order: receipts
 * and SMSC-sourced messages first, then empty source addresses and binary payloads when those
 * checks are on, then the optional traffic controller, and finally per-abonent queue limits for
 * USSD messages. Each rejection sends its own status and stops before the message reaches the
 * queue.
 */
package ru.galrania.smpp.network;

import java.util.Set;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.MessageListener;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPUserException;
import ru.galrania.smpp.InitializationException;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.TrafficController;
import ru.galrania.smpp.TrafficControllerCheckResponse;

public class MessageListenerImpl implements MessageListener {
    private static final Category Logger = Category.getInstance(MessageListenerImpl.class);
    private Multiplexor multiplexor;
    private IncomingQueue inQueue;
    private Set smscAddresses = null;
    private boolean check_emptysourceaddr = false;
    private boolean check_binary = false;

    private OutgoingQueue outQueue = null;
    private TrafficController trafficController = null;

    /**
     * Leaves the empty-source and binary checks off.
     */
    public MessageListenerImpl(final Multiplexor multiplexor,
                               final IncomingQueue inQueue,
                               final OutgoingQueue outQueue,
                               final TrafficController trafficController,
                               final Set smscAddresses) throws InitializationException {
        this(multiplexor, inQueue, outQueue, trafficController, smscAddresses, false, false);
    }
    /**
     * The multiplexor and incoming queue are required. outQueue, trafficController and
     * smscAddresses may be null, which turns off information replies, traffic checks and the
     * SMSC-address filter respectively.
     */
    public MessageListenerImpl(final Multiplexor multiplexor,
                               final IncomingQueue inQueue,
                               final OutgoingQueue outQueue,
                               final TrafficController trafficController,
                               final Set smscAddresses,
                               final boolean check_emptysourceaddr,
                               final boolean check_binary) throws InitializationException {
        this.check_emptysourceaddr = check_emptysourceaddr;
        this.check_binary = check_binary;
        if (multiplexor == null)
            throw new InitializationException("Could not construct MessageListener with NULL Multiplexor.");
        this.multiplexor = multiplexor;
        if (inQueue == null)
            throw new InitializationException("Could not construct MessageListener with NULL IncomingQueue.");
        this.inQueue = inQueue;
        this.smscAddresses = smscAddresses;
        this.outQueue = outQueue;
        this.trafficController = trafficController;

        if (Logger.isInfoEnabled())
            Logger.info("MessageListener created.");
    }

    public boolean handleMessage(final Message msg) throws SMPPUserException {
        try {
            // Receipts and messages whose source is a listed SMSC address are answered with 0 but
            // never queued.
            if (msg.isReceipt() || smscAddresses != null && smscAddresses.contains(msg.getSourceAddress())) {
                if (Logger.isInfoEnabled())
                    Logger.info("SKIP MSG FROM #" + msg.getSourceAddress() + ". REASON: " + (msg.isReceipt() ? "RECEIPT" : "SMSC"));
                sendResponse(msg, 0);
                return false;
            }

            // Null and whitespace-only sources are both treated as empty.
            if (check_emptysourceaddr &&
                    (msg.getSourceAddress() == null ||
                            msg.getSourceAddress().trim().equals(""))) {
                if (Logger.isInfoEnabled())
                    Logger.info("SKIP MSG FROM #" + msg.getSourceAddress() + ". REASON: empty Source Address");
                sendResponse(msg, 0);
                return false;
            }

            // encoding 4 is binary data
            if (check_binary && msg.getEncoding() == MessageData.ENCODING_BINARY) {
                if (Logger.isInfoEnabled())
                    Logger.info("SKIP MSG FROM #" + msg.getSourceAddress() + ". REASON: unsupported encoding: BINARY ");
                sendResponse(msg, 0);
                // Unlike the other skip paths, this one returns true, although the message is not
                // queued.
                return true;
            }

            TrafficControllerCheckResponse tr = null;
            // The controller is consulted only when present; a nonzero status from it becomes the
            // response status, and the message is not queued.
            if (trafficController != null &&
                    (tr = trafficController.checkMessage(msg)).getSubmitResponseStatus() != 0) {
                if (tr.getInformationSmsText() != null) {
                    // The optional information text goes back to the sender with the addresses
                    // swapped and the prefix copied. A type 5 message gets a type 4 reply, and any
                    // other type gets 259. Without an outgoing queue the reply is built but not
                    // sent.
                    final Message message = new Message();
                    message.setConnectionName(msg.getConnectionName());
                    message.setSourceAddress(msg.getDestinationAddress());
                    message.setDestinationAddress(msg.getSourceAddress());
                    if (msg.hasAddressPrefix())
                        message.setAddressPrefix(msg.getAddressPrefix());
                    if (msg.getType() == 5)
                        message.setType(4);
                    else
                        message.setType(259);
                    message.setMessageString(tr.getInformationSmsText());

                    if (outQueue != null)
                        outQueue.addOutgoingObject(new OutgoingObject(message));
                }
                sendResponse(msg, tr.getSubmitResponseStatus());
                return false;
            }

            if (Logger.isDebugEnabled())
                Logger.debug("Received MSG, USSD #" + msg.getUssdServiceOp() + "; prefix #" + msg.getAddressPrefix() + "; address #" + msg.getDestinationAddress() + "; TrID #" + msg.getTransactionId() + "; abonent #" + msg.getSourceAddress() + "; msg: " + msg.getMessageString());

            try {
                // Only USSD messages are checked against queue limits; the rest go straight on to
                // be queued.
                if (msg.hasUssdServiceOp())
                    inQueue.check(msg.getSourceAddress());
            } catch (final QueueOverflowException e) {
                // Both overflow kinds answer 20 (0x14, the SMPP message-queue-full status), and
                // throttling answers 88 (0x58, throttled).
                Logger.error(e.getMessage(), e);
                sendResponse(msg, 20);
                return false;
            } catch (final UserQueueOverflowException e) {
                Logger.error(e.getMessage(), e);
                sendResponse(msg, 20);
                return false;
            } catch (final ThrottlingException e) {
                Logger.error(e.getMessage(), e);
                sendResponse(msg, 88);
                return false;
            }

            // The success response is sent before the message is queued.
            sendResponse(msg, 0);
                inQueue.addIncomingObject(new IncomingObject(msg));
            return true;
        } catch (final Exception e) {
            // Any other failure answers 8, the SMPP system-error status.
            Logger.error("Cannot handle MSG", e);
            sendResponse(msg, 8);
            return false;
        }
    }
    /**
     * Overwrites the status on the received message itself and sends it back as the response. An
     * SMPPException is only logged, so handleMessage's result does not depend on whether the
     * response went out.
     */
    private void sendResponse(final Message msg, final int status) {
        try {
            msg.setStatus(status);
            multiplexor.sendResponse(msg);
            if (Logger.isDebugEnabled())
                Logger.debug((msg.getType() == 5 ? "Delivery" : "Data") + " response sent, address #" + msg.getDestinationAddress() + "; abonent #" + msg.getSourceAddress() + "; status #" + msg.getStatus());
        } catch (final SMPPException e) {
            Logger.warn( "Exception occured sending delivery response.", e);
        }
    }
}
