/*
 * Receives SMPP responses and feeds submit_sm_resp results back into the OutgoingQueue. Status
 * class 1 goes to updateOutgoingObject for a possible retry; every other class goes to
 * removeOutgoingObject. Handling runs under sendMonitor, which getSendMonitor exposes for sharing
 * with MessageSender.
 */
package ru.galrania.smpp.appgw.network;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.ResponseListener;
import ru.aurorisoft.smpp.SMPPException;

public class ResponseListenerImpl implements ResponseListener
{
  private static final Category Log =
      Category.getInstance(ResponseListenerImpl.class);

  private Object sendMonitor = new Object();

  private OutgoingQueue messagesQueue;

  public ResponseListenerImpl(OutgoingQueue messagesQueue)
  {
    this.messagesQueue = messagesQueue;
  }

	public void handleResponse(PDU response) throws SMPPException
	{
		// 0x80000015 is enquire_link_resp
		if (response.getType() != 0x80000015)
		{
			Log.debug("Response handled. Type #"+response.getType()+
		  		((response.getType() == 0x80000004) ?
		  		"[SUBMIT RESPONSE]" : "")+
		  		"; Status #"+response.getStatus());
		}

		// 0x80000004 is submit_sm_resp
		if (response.getType() == 0x80000004) {

	  		synchronized(sendMonitor) {
	   			// Class 1 is the only one that can lead to a retry; classes such as 0 and 2 are
	   			// finalized by removeOutgoingObject.
	   			if (response.getStatusClass() == 1) {
	      			messagesQueue.updateOutgoingObject(response.getConnectionId(), response.getSequenceNumber()); 
	    		} else {
	    	  		messagesQueue.removeOutgoingObject(response.getConnectionId(), response.getSequenceNumber(), response.getStatusClass());
	    		}
	  		}
		}
	}

  public Object getSendMonitor() {
    return sendMonitor;
  }
}
