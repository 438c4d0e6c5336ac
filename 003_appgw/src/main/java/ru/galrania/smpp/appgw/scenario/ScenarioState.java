/*
 * Wraps the current session and the incoming message so that scenario code can read both from one
 * object. Each getter checks its own source for null and returns a fixed default instead of
 * failing: null for objects and strings, 0 or -1 for numbers, "-1" for the session id and false
 * for the USSD flag. Lookups that go through a chain of calls catch any exception rather than
 * checking each link. Attribute reads and writes are passed straight through to the session, so
 * steps that share one session see each other's values.
 */
package ru.galrania.smpp.appgw.scenario;

import java.util.Enumeration;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.resources.ScenarioResourceBundle;
import ru.galrania.smpp.appgw.session.SessionData;

public class ScenarioState {
	private SessionData sessionData;
	private MessageData message;

	public ScenarioState(SessionData sessionData, MessageData message) {
		this.sessionData = sessionData;
		this.message = message;
	}

	public String getAddress() {
		return sessionData == null ? null : sessionData.getAddress();
	}
	public String getAbonent() {
		return sessionData == null ? null : sessionData.getAbonent();
	}
	public int getPagesStackSize() {
		return sessionData == null ? 0 : sessionData.getPagesStackSize();
	}
	public String getSessionId() {
		// With no session the id is the string "-1", not null, so callers can log or compare it
		// without a null check.
		return sessionData == null ? "-1" : sessionData.getSessionId();
	}
	public String getScenarioId() {
		return sessionData == null || sessionData.getScenario() == null ? null : sessionData.getScenario().getId();
	}
	public String getPageId() {
		return sessionData == null ? null : sessionData.getPage();
	}
	/**
	 * Goes from session to scenario to the current page id, then to that page's question. A null
	 * session, scenario or page, or any exception along the way, gives -1.
	 */
	public int getQuestion() {
		try {
			return sessionData.getScenario().getPageById(sessionData.getPage()).getQuestion();
		} catch (Exception e) {
			return -1;
		}
	}
	/**
	 * Resolves the bundle through the session's scenario. Any failure, including a missing session
	 * or scenario, gives null, the same result as an unknown bundle name.
	 */
	public ScenarioResourceBundle getResourceBundle(String name) {
		try {
			return sessionData.getScenario().getResourcesBundle(name);
		} catch (Exception e) {
			return null;
		}
	}
	public Object getAttribute(Object key) {
		return sessionData == null ? null : sessionData.getAttribute(key);
	}
	/**
	 * With no session the value is silently dropped and null is returned. Otherwise the result is
	 * whatever the session's setAttribute returns.
	 */
	public Object setAttribute(Object key, Object obj) throws NullPointerException {
		return sessionData == null ? null : sessionData.setAttribute(key, obj);
	}
	public Object removeAttribute(Object key) throws NullPointerException {
		return sessionData == null ? null : sessionData.removeAttribute(key);
	}
	public Enumeration getAttributeKeys() {
		return sessionData == null ? null : sessionData.getAttributeKeys();
	}
	public String getSourceAddress() {
		return message == null ? null : message.getSourceAddress();
	}
	public String getDestinationAddress() {
		return message == null ? null : message.getDestinationAddress();
	}
	public boolean hasUssdServiceOp() {
		return message == null ? false : message.hasUssdServiceOp();
	}
	public int getUssdServiceOp() {
		return message == null ? -1 : message.getUssdServiceOp();
	}
	public byte[] getMessage() {
		return message == null ? null : message.getMessage();
	}
	/**
	 * A missing message reports encoding 0, while the other numeric message getters report -1.
	 */
	public int getEncoding() {
		return message == null ? 0 : message.getEncoding();
	}
	public String getMessageString() {
		return message == null ? null : message.getMessageString();
	}
	public String getConnectionName() {
		return message == null ? null : message.getConnectionName();
	}
	public int getRegion() {
		return message == null ? -1 : message.getRegion();
	}
	public String useAttributesFromPreviousStep() {
		return sessionData != null?sessionData.useAttributesFromPreviousStep():null;
	}
	public String getOperatorName() {
		return message == null ? null : message.getOperatorName();
	}
}
