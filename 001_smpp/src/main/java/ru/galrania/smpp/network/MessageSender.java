/*
 * Takes messages from the outgoing queue and hands each to the Multiplexor on the connector that
 * ConnectorsMapping picks, until stopService is called. The queue wakes the sender through the
 * monitor it is given, and the sender otherwise polls at pollingInterval. In sync mode the sender
 * and ResponseListenerImpl must share one SyncObject (from getSendMonitor): the sender sends,
 * records the connection id and sequence number, and waits until the listener sees the matching
 * response or syncSendTimeout expires. A timed-out message is handed back to the queue for a
 * retry, and a throttled status (88) adds a pause.
 */
package ru.galrania.smpp.network;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;

/**
 * A thread that drains the outgoing queue into the Multiplexor, through the connector that
 * ConnectorsMapping gives. In sync mode it waits for each send to complete or time out before
 * taking the next message.
 */
public class MessageSender extends Thread{
    private static final Category Logger = Category.getInstance(MessageSender.class);

    private SyncObject sendMonitor = new SyncObject();

    /**
     * Set before start() so that run's first check passes; cleared only by stopService while
     * holding monitor.
     */
    private boolean started = false;
    /**
     * Caps the idle wait: a notify on monitor from the queue ends it sooner.
     */
    private long pollingInterval = 1000L;
    private OutgoingQueue outQueue = null;
    private Object monitor = new Object();
    private Object shutmonitor = new Object();
    private long syncSendTimeout = 10000L;
    private long throttledErrorDelay = 10000L;
    private long sendDelay = 0L;

    private Multiplexor multiplexor;
    private ConnectorsMapping connectorsMapping;

    public MessageSender(OutgoingQueue outQueue, Multiplexor multiplexor, String name, long pollingInterval){
        this(outQueue, name, pollingInterval);
        this.multiplexor = multiplexor;
        this.connectorsMapping = new ConnectorsMapping();
    }

    /** For a sender that overrides send. */
    protected MessageSender(OutgoingQueue outQueue, String name, long pollingInterval){
        super();
        setName(name);
        // A value of 1000 or less keeps the 1000 ms default, so 500 gives 1000.
        if(pollingInterval > 1000L)
            this.pollingInterval = pollingInterval;
        this.outQueue = outQueue;
        // addOutgoingObject and reschedule notify this monitor, which wakes run's idle wait as
        // soon as work arrives.
        outQueue.setSendNotifyMonitor(monitor);
    }

    public void enableSyncMode(boolean syncMode){
        sendMonitor.setSyncMode(syncMode);
    }

    public void setSyncSendTimeout(long syncSendTimeout){
        // Accepts 1 to 59999 ms; 0 or 60000 keeps the current value and only logs.
        if(syncSendTimeout > 0L && syncSendTimeout < 60000L)
            this.syncSendTimeout = syncSendTimeout;
        else
          Logger.warn("Illegal syncronized send timeout value=" + syncSendTimeout + ", use default: " + this.syncSendTimeout);
    }
    public void setSendDelay(long sendDelay){
      // Unlike the sync timeout, both 0 and 60000 are accepted here.
      if(sendDelay >= 0L && sendDelay <= 60000L)
        this.sendDelay = sendDelay;
      else
        Logger.warn("Illegal send delay value=" + sendDelay + ", use default: " + this.sendDelay);
    }
    public void setThrottledErrorDelay(long throttledErrorDelay){
      this.throttledErrorDelay = throttledErrorDelay;
    }

    public void startService(){
        started = true;
        start();
    }

    public void stopService(){
        // Holding shutmonitor while clearing started keeps run from notifying before this thread
        // waits, since run must take shutmonitor to notify.
        synchronized(shutmonitor){
            synchronized(monitor){
                started = false;
                monitor.notifyAll();
            }
            try{
                shutmonitor.wait();
            }catch(InterruptedException e){
                Logger.warn(getName() + " shutting down exception:", e);
            }
        }
    }

    public boolean isStarted(){
        return started;
    }

    public void run(){
        OutgoingObject obj = null;
        while(true){
            // The queue is polled before started is checked, so run exits once the service is
            // stopped.
            if((obj = outQueue.getOutgoingObject()) == null || !started){
                synchronized(monitor){
                    if(started){
                        try{
                            monitor.wait(pollingInterval);
                        }catch(InterruptedException e){
                            if ( Logger.isDebugEnabled() )
                                Logger.debug(getName() + " was interrupted.", e);
                        }
                        continue;
                    }
                }
                // notify stopService only after the polling monitor is released
                synchronized(shutmonitor){
                    shutmonitor.notifyAll();
                }
                break;
            }else{
                Message msg = obj.getOutgoingMessage();
                // Recording the attempt before sending puts the object among the sent objects
                // before its response can arrive, and a failed send is still covered by the
                // delivery timeout.
                outQueue.messageSubmitted(obj);
                if(sendMonitor.isSyncMode()){
                    synchronized(sendMonitor){
                        if ( Logger.isDebugEnabled() )
                            Logger.debug("Sending message in sync mode, address #" + msg.getSourceAddress() + "; abonent #" + msg.getDestinationAddress());
                        // The id and sequence number are known once the message is sent; the
                        // response cannot be handled before the wait below releases sendMonitor.
                        if(send(obj)){
                            sendMonitor.setConnId(msg.getConnectionId());
                            sendMonitor.setSeqNum(msg.getSequenceNumber());
                            // handleResponse releases the wait only while locked and only for this
                            // connection id and sequence number.
                            sendMonitor.setLocked(true);
                            try{
                                sendMonitor.wait(syncSendTimeout);
                            }catch(InterruptedException e){
                                Logger.error(getName() + " was interrupted: ", e);
                            }
                        }
                        // Still locked means no matching response came within syncSendTimeout, for
                        // example after 10000 ms with the default.
                        if(sendMonitor.isLocked()){
                            Logger.warn("Syncronized send timeout reached, con=" + sendMonitor.getConnId() + ", sn=" + sendMonitor.getSeqNum());
                            outQueue.updateOutgoingObject(sendMonitor.getConnId(), sendMonitor.getSeqNum());
                        }else{
                            if ( Logger.isDebugEnabled() )
                                Logger.debug("Syncronized send completed, con=" + sendMonitor.getConnId() + ", sn=" + sendMonitor.getSeqNum() + ", status=" + sendMonitor.getStatus());
                        }
                        // Status 88 is the throttled error; the sender pauses before taking the
                        // next message.
                        if(sendMonitor.getStatus() == 88 && throttledErrorDelay > 0L){
                          try{
                            sendMonitor.wait(throttledErrorDelay);
                          }catch(InterruptedException e){
                            Logger.warn(getName() + " was interrupted during throttled error delay.", e);
                          }
                        }
                        // After clean, a late response to this message no longer matches, so it
                        // cannot release a later wait.
                        sendMonitor.clean();
                    }
                }else{
                    if ( Logger.isDebugEnabled() )
                        Logger.debug("Sending message in async mode, address #" + msg.getSourceAddress() + "; abonent #" + msg.getDestinationAddress());
                    send(obj);
                }
                // The delay applies after every message, in sync and async mode alike.
                if(sendDelay > 0){
                    synchronized(sendMonitor){
                        try{
                            sendMonitor.wait(sendDelay);
                        }catch(InterruptedException e){
                            Logger.warn(getName() + " was interrupted during send delay.", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * A message that could not be sent stays among the sent objects, and the delivery timeout
     * sends it again.
     */
    protected boolean send(OutgoingObject obj){
        try{
            multiplexor.sendMessage(obj.getOutgoingMessage(), connectorsMapping.getConnector(obj.getConnector(), obj.getOutgoingMessage()));
            return true;
        }catch(SMPPException e){
            Logger.warn("Could not send message to #" + obj.getOutgoingMessage().getDestinationAddress() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Pass this to ResponseListenerImpl.setSendMonitor; that listener's own SyncObject is never in
     * sync mode, so it would never release the wait and every sync send would run to its timeout.
     */
    public SyncObject getSendMonitor(){
        return sendMonitor;
    }

}
