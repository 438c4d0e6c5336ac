/*
 * Polls an OutgoingQueue on its own thread and sends each message through the Multiplexor. The
 * connector is named by the part of the source address after its last colon. Each attempt is
 * reported back to the queue. The constructor hands the queue the monitor this thread waits on, so
 * addOutgoingObject wakes it early instead of letting it sleep the full polling interval.
 * startService begins the loop; stopService clears started and blocks until run signals
 * shutmonitor on its way out.
 */
package ru.galrania.smpp.appgw.network;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPNotConnectedException;
import ru.aurorisoft.smpp.SMPPUserException;
import ru.galrania.smpp.MessageData;

public class MessageSender extends Thread
{
  private static final Category Log =
      Category.getInstance(MessageSender.class);

  /**
   * Lock held around each send and its messageSubmitted call. If setSendMonitor supplies the
   * object from ResponseListenerImpl.getSendMonitor, a submit response cannot be handled before
   * the message is listed as sent.
   */
  private Object sendMonitor = new Object();

  private boolean started = false;
  private long pollingInterval = 1000;

  private OutgoingQueue outQueue = null;
  private Multiplexor multiplexor;

  private Object monitor = new Object();
  private Object shutmonitor = new Object();

  public MessageSender(OutgoingQueue outgoingQueue,
						 Multiplexor multiplexor,
                         String outputThreadName, long pollingInterval)
  {
    setName(outputThreadName);
    // Only intervals above 1000 ms replace the default, so 500 gives 1000 and 2500 stays 2500.
    if (pollingInterval > 1000) this.pollingInterval = pollingInterval;
    this.outQueue = outgoingQueue;
    this.multiplexor = multiplexor;
    outQueue.setSendNotifyMonitor(monitor);
  }

  public void startService()
  {
    this.started = true;
    this.start();
  }

  /**
   * shutmonitor is held from before started is cleared until wait releases it, so run can only
   * reach its notifyAll on shutmonitor after this wait has begun.
   */
  public void stopService()
  {
    synchronized (shutmonitor)
    {
      synchronized (monitor)
      {
        started = false;
        monitor.notifyAll();
      }
      try {
        shutmonitor.wait();
      } catch (InterruptedException ie) {
        Log.warn(getName()+" shutting down exception:", ie);
      }
    }
  }

  public boolean isStarted()
  {
    return started;
  }

  public void run()
  {
     OutgoingObject outgoingObject = null;

	 while (true)
	 {
			// Once started is false nothing more is taken from the queue.
			if ((started && null != (outgoingObject = outQueue.getOutgoingObject())))
	   		{
				try {
		   			synchronized(sendMonitor)
		   			{
		     			Log.debug(
			   				"Sending message, USSD #"+outgoingObject.getOutgoingMessage().getUssdServiceOp()+
			    			"; address #"+outgoingObject.getOutgoingMessage().getSourceAddress()+
			    			"; abonent #"+outgoingObject.getOutgoingMessage().getDestinationAddress());
		 			checkOutgoingMessage(outgoingObject);
		 			// Connector name is the text after the last colon, e.g. "x:smsc1" gives
		 			// "smsc1"; an address without a colon is used whole.
		 			String connectorName = outgoingObject.getOutgoingMessage().getSourceAddress();

		 			if(connectorName.lastIndexOf(":")>-1)
		 			{
				 		connectorName = connectorName.substring(connectorName.lastIndexOf(":")+1);
		 			}
					multiplexor.sendMessage(outgoingObject.getOutgoingMessage(), connectorName);
		 			outQueue.messageSubmitted(outgoingObject);
					
		   			}
				} catch (SMPPNotConnectedException snce) {
		            Log.warn(snce.getMessage(), snce);
					// Kept among the sent objects, so the submit timeout sends it again.
					outQueue.messageSubmitted(outgoingObject);
				} catch (SMPPUserException sue) {
					// messageSubmitted is not called here, so the object is in neither the queue
					// nor the sent list and the submit timeout never retries it.
					Log.warn("exc: "+sue.getErrorCode(), sue);
				} catch (SMPPException sse) {
					Log.warn("exc:", sse);
					// Other SMPP failures are recorded as sent, leaving clearQueue's submit
					// timeout to decide on a retry.
					outQueue.messageSubmitted(outgoingObject);
				}
			}
	    	else {
				synchronized(monitor)
				{
				// Waits up to pollingInterval or until addOutgoingObject or stopService notifies,
				// then checks the queue again.
				if (started)
				{
					try { monitor.wait(pollingInterval);
					} catch (java.lang.InterruptedException ie) {
			        	Log.debug(getName()+" was interrupted.", ie);
			    	}
				}
				else {
					// Stopping: wakes stopService, which is blocked in shutmonitor.wait, and ends
					// the thread.
					synchronized(shutmonitor)
					{
						shutmonitor.notifyAll();
					}
					return;
				}
			}
		}
	 }
  }

	/**
	 * Only messages with a USSD service op are checked; others pass unchanged whatever their
	 * length, and a null object or message is ignored.
	 */
	private void checkOutgoingMessage(OutgoingObject obj)
	{
		if (obj != null && obj.getOutgoingMessage() != null)
		{
			Message outMessage = obj.getOutgoingMessage();
			if (outMessage.hasUssdServiceOp())
			{
				int maxLength = 160;

				if (outMessage.getMessage().length > maxLength)
				{
					Log.warn("MESSAGE: source #"+outMessage.getSourceAddress()+"; "+
						"destination #"+outMessage.getDestinationAddress()+"; "+
						"ussd #"+outMessage.getUssdServiceOp()+
						((outMessage.getEncoding() == MessageData.ENCODING_BINARY) ? "." : (
						"; body \r\n-------------------------\r\n"+
						outMessage.getMessageString()+"\r\n -------------------------\r\n"))+
						"USSD length more "+maxLength+" (ENC="+outMessage.getEncoding()+") bytes!");

					// text messages are shortened char by char, binary (encoding 4) ones are cut to 160 bytes
					if (outMessage.getEncoding() != MessageData.ENCODING_BINARY)
					{
					  	// Each pass drops one character and re-measures the encoded bytes, so with
					  	// two bytes per character a 100-character (200-byte) text ends at 80
					  	// characters.
					  	while (outMessage.getMessage().length > maxLength)
					  	{
						    outMessage.setMessageString(outMessage.getMessageString().substring(0, outMessage.getMessageString().length()-1));

						}
					}
					else {
						// Binary bodies keep their first 160 bytes and the rest is discarded.
						byte[] tmp = new byte[160];
						System.arraycopy(outMessage.getMessage(), 0, tmp, 0, 160);
						outMessage.setMessage(tmp, MessageData.ENCODING_BINARY);
					}
				}
			}
		}
	}

  public void setSendMonitor(Object monitor) {
    this.sendMonitor = monitor;
  }
}
