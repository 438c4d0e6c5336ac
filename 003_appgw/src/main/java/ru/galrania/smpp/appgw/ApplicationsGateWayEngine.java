/*
 * Runs one worker thread that takes requests from the incoming queue, gets the sender's session,
 * runs its scenario, and turns the result into replies on the outgoing queue, recording each
 * outcome with the session manager. Each reply is sent back to the requester, and its USSD
 * operation is chosen from the incoming operation, whether the scenario ends, and who started the
 * session. Errors go through a scenario handler or the global handler, and any error ends the
 * session. Start the thread with startService; stopService blocks until the loop exits.
 */
package ru.galrania.smpp.appgw;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.appgw.network.IncomingQueue;
import ru.galrania.smpp.appgw.network.OutgoingObject;
import ru.galrania.smpp.appgw.network.OutgoingQueue;
import ru.galrania.smpp.appgw.scenario.ErrorCode;
import ru.galrania.smpp.appgw.scenario.ErrorHandler;
import ru.galrania.smpp.appgw.scenario.Scenario;
import ru.galrania.smpp.appgw.scenario.ScenarioExecutor;
import ru.galrania.smpp.appgw.scenario.ScenarioResponse;
import ru.galrania.smpp.appgw.session.IllegalRequestTypeException;
import ru.galrania.smpp.appgw.session.ScenarioNotFoundException;
import ru.galrania.smpp.appgw.session.Session;
import ru.galrania.smpp.appgw.session.SessionData;
import ru.galrania.smpp.appgw.session.SessionManager;
import ru.galrania.smpp.appgw.session.SessionTrackingData;
import ru.galrania.smpp.appgw.session.SessionsOverflowException;

class ApplicationsGateWayEngine extends Thread {

	private static final Category Log = Category.getInstance(ApplicationsGateWayEngine.class);

	/**
	 * Set before start() and cleared under monitor in stopService. The loop takes items only while
	 * it is true and leaves once it finds it false while idle.
	 */
	private boolean started = false;
	/**
	 * The idle wait in milliseconds. The constructor keeps a given value only if it is above 1000,
	 * so a 0 from a failed config read, or a 500, leaves 1000.
	 */
	private long pollingInterval = 1000;
	private IncomingQueue inQueue = null;
	private OutgoingQueue outQueue = null;
	private SessionManager sessionManager = null;
	private ScenarioExecutor scenarioExecutor = null;
	private ErrorHandler errorHandler;

	/**
	 * monitor guards the idle wait and the stop signal and is shared with the incoming queue;
	 * shutmonitor lets stopService wait for the loop to finish.
	 */
	private Object monitor = new Object();
	private Object shutmonitor = new Object();

	public ApplicationsGateWayEngine(IncomingQueue inQueue, OutgoingQueue outQueue, SessionManager sessionManager, ScenarioExecutor scenarioExecutor, ErrorHandler errorHandler, String name, long pollingInterval) {
		super();
		setName(name);
		if (pollingInterval > 1000)
			this.pollingInterval = pollingInterval;
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.sessionManager = sessionManager;
		this.scenarioExecutor = scenarioExecutor;
		this.errorHandler = errorHandler;
		inQueue.setNotifyMonitor(monitor);
	}

	public void startService() {
		started = true;
		start();
	}

	/**
	 * Holds shutmonitor until wait releases it, so the loop's final notifyAll cannot fire before
	 * this thread is waiting. A loop that is busy finishes its current message and then stops, and
	 * any items still queued stay unprocessed.
	 */
	public void stopService() {
		synchronized (shutmonitor) {
			synchronized (monitor) {
				started = false;
				monitor.notifyAll();
			}

			try {
				shutmonitor.wait();
			}
			catch (InterruptedException e) {
				Log.warn(getName() + " shutting down exception:", e);
			}
		}
	}


	public boolean isStarted() {
		return started;
	}

	public void run() {

		IncomingObject obj;
		Message msg;

		while (true) {

			if (started && (obj = inQueue.getIncomingObject()) != null) {

				try {

					msg = obj.getMessage();
					if (msg.hasUssdServiceOp() &&
							msg.getUssdServiceOp() == MessageData.USSD_OP_SS_NOTIFY_CONF) {
						// requests with USSD operation 19 are skipped
						continue;
					}

					// Every message that reaches the session step is tracked, including those
					// whose session lookup fails; only an exception outside the three catches
					// below skips trackSession.
					SessionTrackingData trackingData = new SessionTrackingData(msg.getSourceAddress(), msg.getDestinationAddress(),
							msg.getMessageString());
					try {
						SessionData sessionData = sessionManager.getSessionData(new MessageData(msg));
						trackingData.setScenario(sessionData.getScenario() == null ? "" : sessionData.getScenario().getId());
						trackingData.setCurrentPage(sessionData.getPage() == null ? "" : sessionData.getPage());
						// The current page is read before execute and the target page after it, so
						// both ends of the transition are recorded. The stored code is 0 on
						// success, otherwise the global error code.
						trackingData.setErrorCode(processResponse(msg, sessionData.getScenario(), scenarioExecutor.execute(sessionData, new MessageData(msg))));

						trackingData.setTargetPage(sessionData != null && sessionData.getPage() != null ? sessionData.getPage() : "");

					}
					catch (SessionsOverflowException e) {
						Log.warn(getName() + ": " + e.getMessage(), e);
						// These failures come before any scenario is known, so processResponse
						// gets a null scenario and skips the scenario's own error handler.
						trackingData.setErrorCode(processResponse(msg, null, new ScenarioResponse(ErrorCode.MAX_SESSIONS_QUANTITY_REACHED)));
					}
					catch (ScenarioNotFoundException e) {
						Log.warn(getName() + ": " + e.getMessage(), e);
						trackingData.setErrorCode(processResponse(msg, null, new ScenarioResponse(ErrorCode.SCENARIO_NOT_FOUND)));
					}
					catch (IllegalRequestTypeException e) {
						Log.warn(getName() + ": " + e.getMessage(), e);
						trackingData.setErrorCode(processResponse(msg, null, new ScenarioResponse(ErrorCode.INVALID_REQUEST_TYPE)));
					}

					sessionManager.trackSession(trackingData);

				}
				catch (Throwable t) {
					// The message is only logged and not tracked, and the loop goes on to the next
					// item.
					Log.error(getName() + ": Unexpected exception occured during processing request.", t);
				}

			} // end of if((obj = inQueue.getIncomingObject()) != null && started)
			else {
				// While idle the loop waits up to pollingInterval, or leaves if stopped. An
				// interrupt only ends the wait early.
				synchronized (monitor) {
					if (started) {
						try {
							monitor.wait(pollingInterval);
						}
						catch (InterruptedException e) {
							Log.debug(getName() + " was interrupted.", e);
						}
					} // end of if(started)
					else
						break;
				} // end of synchronized (monitor)

			} // end of else
		} //end of while (true)

		synchronized (shutmonitor) {
			shutmonitor.notifyAll();
		}

	}

	private int processResponse(Message msg, Scenario scenario, ScenarioResponse response) {
		if (response.isSuccess()) { // responses
			final MessageData[] responseObjects = response.getResponse();
			if (responseObjects == null)
				Log.warn("ScenarionResponse contains NULL response.");
			else {
				OutgoingObject res;
				for (int i = 0; i < responseObjects.length; i++) {

					// Each reply swaps the request's source and destination and gets type 4. Only
					// the first reply copies the user message reference and has its USSD operation
					// set by the switch.
					res = new OutgoingObject(responseObjects[i].getMsg());
					Message m = res.getOutgoingMessage();
					m.setDestinationAddress(msg.getSourceAddress());
					m.setSourceAddress(msg.getDestinationAddress());
					m.setType(4);
					if (i == 0) { //first response, save reference number and redefine operation
						m.setUserMessageReference(msg.getUserMessageReference());
						switch (msg.getUssdServiceOp()) {
							case -1:
								// For case -1, a getSms() of 2 marks the session as
								// network-initiated and sends SS_REQUEST_REQ, while 1 sets
								// validity 3 and ESM class 2 instead.
								if (scenario.getSms() == 2) {
									sessionManager.setSessionInitiator(new MessageData(msg), Session.NETWORK_INITIATOR);
									m.setUssdServiceOp(MessageData.USSD_OP_SS_REQUEST_REQ);
								}
                else if (scenario.getSms() == 1)
                {
                  m.setMsValidity(3);
                  m.setEsmClass((byte)2);
                }
								break;
							case MessageData.USSD_OP_PROC_SS_REQ_IND:
								if (scenario.getUssd() == 2 &&
										res.getAdditionalObjects() != null &&
										res.getAdditionalObjects().size() > 0 &&
										res.getAdditionalObject(0).getOutgoingMessage() != null &&
										res.getAdditionalObject(0).getOutgoingMessage().hasUssdServiceOp()) {

									sessionManager.setSessionInitiator(new MessageData(msg), Session.NETWORK_INITIATOR);
								}

								// Example: with USSD mode 2, a session that is not ending and no
								// operation on the first additional object, the reply is
								// SS_REQUEST_REQ, which keeps the dialogue open. If the session is
								// ending, or that operation is present, or the mode is different,
								// the reply is PROC_SS_REQ_RESP.
								if (!response.isEnd() && scenario.getUssd() == 2 &&
										(res.getAdditionalObjects() == null ||
										 res.getAdditionalObjects().size() == 0 ||
										 res.getAdditionalObject(0).getOutgoingMessage() == null ||
										 !res.getAdditionalObject(0).getOutgoingMessage().hasUssdServiceOp())) {
									m.setUssdServiceOp(MessageData.USSD_OP_SS_REQUEST_REQ);
								}
								else {
									m.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
								}
								Log.debug("Proc proc_req_ind: isEnd: " + response.isEnd() +
										" op: " + m.getUssdServiceOp() + "initiator: " + sessionManager.getSessionInitiator(new MessageData(msg)));
								break;

							case MessageData.USSD_OP_SS_REQUEST_CONF:
								if (response.isEnd()) {
									// the operation sent on session end depends on who initiated the session
									if (sessionManager.getSessionInitiator(new MessageData(msg)) == Session.NETWORK_INITIATOR)
										m.setUssdServiceOp(MessageData.USSD_OP_SS_NOTIFY_REQ);
									else
										m.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
								}
								else
									m.setUssdServiceOp(MessageData.USSD_OP_SS_REQUEST_REQ);
								Log.debug("Proc req_conf: isEnd: " + response.isEnd() + " op: " + m.getUssdServiceOp() + "initiator: " + sessionManager.getSessionInitiator(new MessageData(msg)));
								break;
							default:
								Log.warn("USSD operation" + msg.getUssdServiceOp() + " not supported in scenario response processing.");
								break;
						} //end of switch(msg.getUssdServiceOp())
					} // end of if(i == 0)
					outQueue.addOutgoingObject(res);
				}
			} // end of else

			// end of session
			if (response.isEnd()) {
				// The session is removed after the switch, so the initiator lookups above still
				// find it.
				sessionManager.removeSession(new MessageData(msg));
			}
			return 0;
		}
		else { // responseObjects error processing
			OutgoingObject error = null;

			// The error reply comes from the first source that works. Code -1 wraps the error text
			// as a plain message; otherwise the scenario's handler maps the scenario code; if that
			// yields nothing or throws, the global handler maps the global code. If all of them
			// fail, nothing is queued.
			if (response.getScenarioErrorCode() == -1) { // encapsulate exception
				String message = response.getErrorMessage();
				if (message == null)
					Log.warn("Error message from ExecutingException is NULL.");
				else {
					Message m = new Message();
					m.setMessageString(message);
					error = new OutgoingObject(m);
				}
			} // end of if(response.getScenarioErrorCode() == -1)
			else if (scenario != null && scenario.hasErrorHandler()) { // check scenario handler
				try {
					error = new OutgoingObject(scenario.getErrorHandler().getError(response.getScenarioErrorCode()).getMsg());
				}
				catch (Exception e) {
					Log.warn("Scenario " + (scenario == null ? "" : "#" + scenario.getId() + " ") + "ErrorHandler exception: ", e);
					error = null;
				}
			}

			if (error == null) { // check global handler, new or previous error value is null
				try {
					error = new OutgoingObject(errorHandler.getError(response.getGlobalErrorCode()).getMsg());
				}
				catch (Exception e) {
					Log.warn("ErrorHandler exception: ", e);
				}
			}

			if (error != null) {
				Message errMsg = error.getOutgoingMessage();
				errMsg.setDestinationAddress(msg.getSourceAddress());
				errMsg.setSourceAddress(msg.getDestinationAddress());
				errMsg.setType(4);
				// A non-USSD request gets no operation on its error reply.
				if (msg.hasUssdServiceOp()) {
					errMsg.setUserMessageReference(msg.getUserMessageReference());
					switch (msg.getUssdServiceOp()) {
						case MessageData.USSD_OP_PROC_SS_REQ_IND:
							errMsg.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
							break;
						case MessageData.USSD_OP_SS_REQUEST_CONF:
							if (sessionManager.getSessionInitiator(new MessageData(msg)) == Session.NETWORK_INITIATOR)
								errMsg.setUssdServiceOp(MessageData.USSD_OP_SS_NOTIFY_REQ);
							else
								errMsg.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
							break;
						default:
							Log.warn("USSD operation" + msg.getUssdServiceOp() + " not supported in scenario response processing.");
							break;
					} //end of switch(msg.getUssdServiceOp())
				}
				outQueue.addOutgoingObject(error);
			}

			//remove
			sessionManager.removeSession(new MessageData(msg));
			return response.getGlobalErrorCode();
		}


	}

}
