/*
 * Receives incoming messages and decides for each one whether to drop it or queue it. Every
 * message gets a response: the listener sets a status on the same Message object and sends it back
 * through the FakeMultiplexor. Receipts, messages from listed SMSC addresses and, when enabled,
 * messages with an empty source or binary encoding get status 0 and are not queued. For all
 * others, the incoming queue's limits are checked first. Only a message that passes is answered
 * with 0, wrapped in an IncomingObject and queued, and handleMessage returns true.
 */
package ru.galrania.smpp.network;

import java.util.Set;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.MessageListener;
import ru.aurorisoft.smpp.SMPPUserException;
import ru.galrania.smpp.InitializationException;
import ru.galrania.smpp.MessageData;

public class FakeMessageListenerImpl implements MessageListener{
    private static final Category Logger = Category.getInstance(FakeMessageListenerImpl.class);
    private IncomingQueue inQueue;
    private Set smscAddresses = null;
    /**
     * Both optional filters are off unless the five-argument constructor turns them on.
     */
    private boolean check_emptysourceaddr = false;
    private boolean check_binary = false;

    private FakeMultiplexor multiplexor;

    public FakeMessageListenerImpl(FakeMultiplexor multiplexor, IncomingQueue inQueue, Set smscAddresses ) throws InitializationException {
        this(multiplexor, inQueue, smscAddresses, false, false);
    }

    public FakeMessageListenerImpl(FakeMultiplexor multiplexor, IncomingQueue inQueue, Set smscAddresses, boolean check_emptysourceaddr, boolean check_binary ) throws InitializationException {
        this.multiplexor = multiplexor;
        this.check_emptysourceaddr = check_emptysourceaddr;
        this.check_binary = check_binary;
        // A null SMSC set is allowed and turns off SMSC filtering; a null queue is not.
        if(inQueue == null)
            throw new InitializationException("Could not construct MessageListener with NULL IncomingQueue.");
        this.inQueue = inQueue;
        this.smscAddresses = smscAddresses;
        if ( Logger.isInfoEnabled() )
            Logger.info("MessageListener created.");
    }

    public boolean handleMessage(Message msg) throws SMPPUserException{
        try{
            if(msg.isReceipt()
                    || (smscAddresses != null && smscAddresses.contains(msg.getSourceAddress()))){
                if ( Logger.isInfoEnabled() )
                    Logger.info("SKIP MSG FROM #" + msg.getSourceAddress() + ". REASON: " + (msg.isReceipt() ? "RECEIPT" : "SMSC") );                
                // Skipped messages are still answered with status 0 so the peer sees them as
                // delivered, but the method returns false.
                sendResponse(msg, 0);
                return false;
            }
            else if (check_emptysourceaddr && ( msg.getSourceAddress() == null || msg.getSourceAddress().trim().equals("") )){
                if ( Logger.isInfoEnabled() )
                    Logger.info("SKIP MSG FROM #" + msg.getSourceAddress() + ". REASON: empty Source Address");
                sendResponse(msg, 0);
                return false;
            }
            else if (check_binary && msg.getEncoding() == MessageData.ENCODING_BINARY) {
                if ( Logger.isInfoEnabled() )
                    Logger.info("SKIP MSG FROM #" + msg.getSourceAddress() + ". REASON: unsupported encoding: BINARY ");
                sendResponse(msg, 0);
                return false;
            }
            else{
                if ( Logger.isDebugEnabled() ){
                    Logger.debug("Received MSG, USSD #" + msg.getUssdServiceOp() + "; prefix #" + msg.getAddressPrefix() + "; da #"
                            + msg.getDestinationAddress() + "; TrID #" + msg.getTransactionId() + "; sa #" + msg.getSourceAddress()
                            + "; msg: " + msg.getMessageString());
                }
                try{
                    // check throws before anything is queued when a limit is hit. Overall or
                    // per-user queue overflow is answered with status 20, and throttling with 88.
                    inQueue.check(msg.getSourceAddress());
                }catch(QueueOverflowException e){
                    Logger.error(e.getMessage(),e);
                    sendResponse(msg, 20);
                    return false;
                }catch(UserQueueOverflowException e){
                    Logger.error(e.getMessage(),e);
                    sendResponse(msg, 20);
                    return false;
                }catch(ThrottlingException e){
                    Logger.error(e.getMessage(),e);
                    sendResponse(msg, 88);
                    return false;
                }
                // The response goes out before the message is queued.
                sendResponse(msg, 0);
                inQueue.addIncomingObject(new IncomingObject(msg));
                return true;
            }
        }catch(Exception e){
            // Any other exception on this path is answered with status 8.
            Logger.error("Cannot handle MSG",e);
            sendResponse(msg, 8);
        }
        return false;
    }

    private void sendResponse(Message msg, int status){
        // The incoming message object is reused as the response: its status is overwritten and it
        // is sent back whole.
        msg.setStatus(status);

        multiplexor.sendMessage(msg);

        if ( Logger.isDebugEnabled() )
            Logger.debug("Delivery response sent, " + "address #" + msg.getDestinationAddress() + "; abonent #" + msg.getSourceAddress() + "; status #" + msg.getStatus());
    }

}
