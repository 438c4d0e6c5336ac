/*
 * One part of a page's output: either fixed message content or an Executor loaded by class name,
 * plus optional transport and content types for this message and for the expected next one. The
 * types are stamped onto the stored MessageData whenever content is set, and again when it is
 * read. validate reports a segment that has both an executor and content or neither, and checks
 * the first segment's text length against limits taken from the reporter.
 */
package ru.galrania.smpp.appgw.scenario;

import java.lang.reflect.Method;
import java.util.Properties;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.util.Utils;

/**
 *                transportType [optional], contentType [optional], nextTransportType [optional], nextContentType[optional]
 */


public class Segment {

	private MessageData content = null;
	private Executor executor = null;
	private String executorName = null;

	/**
	 * 0 means unset for both transport-type bytes. The setters ignore 0 rather than storing it.
	 */
	private byte transportType = 0;
	private String contentType = null;
	private byte expectedTransportType = 0;
	private String expectedContentType = null;

	public Segment() {}

	/**
	 * Parses transport type names from strings.
	 */
	public Segment(String transportType, String contentType, String expectedTransportType, String expectedContentType) throws IllegalArgumentException {
		// A blank name maps to 0 (unset). An unknown name maps to -1, which setTransportType
		// rejects with IllegalArgumentException.
		setTransportType(parseTransportType(transportType));
		setContentType(contentType);
		setExpectedTransportType(parseTransportType(expectedTransportType));
		setExpectedContentType(expectedContentType);
	}

	public Segment(byte transportType, String contentType, byte expectedTransportType, String expectedContentType) throws IllegalArgumentException {
		setTransportType(transportType);
		setContentType(contentType);
		setExpectedTransportType(expectedTransportType);
		setExpectedContentType(expectedContentType);
	}

	/**
	 * The name is upper-cased but not trimmed before matching, so surrounding spaces make it
	 * unknown (-1). A match returns the TT value at the same index as the name in TT_NAMES.
	 */
	private byte parseTransportType(String transportType) {
		if (transportType == null || transportType.trim().equals("")) return 0;
		for (int i=0; i<MessageData.TT_NAMES.length; i++) {
			if (MessageData.TT_NAMES[i].equals(transportType.toUpperCase())) return MessageData.TT[i];
		}
		return -1;
	}

	public MessageData getContent() {
		MessageData result = Utils.cloneMessageData(content);
		// A segment without stored content, such as an executor's, has nothing to set them on.
		if (content != null) setTypes();
		return result;
	}

	/**
	 * An empty string is ignored and any earlier content is kept. setTypes stamps the types
	 * already set by the constructor onto the new message.
	 */
	protected void setContent(String content) {
		if (content == null || content.equals("")) return;
		this.content = new MessageData();
		this.content.setMessageString(content);
		setTypes();
	}

	protected void setContent(byte[] content, int encoding){
		if (content == null) return;
		this.content = new MessageData();
		this.content.setMessage(content, encoding);
		setTypes();
	}

	/**
	 * The caller's object is kept as is, not copied, so setTypes later changes that same instance.
	 * Content with a null message string is refused.
	 */
	protected void setContent(MessageData content) {
		if (content == null || content.getMessageString() == null) return;
		this.content = content;
		setTypes();
	}

	/**
	 * Only the types that have been set are written. Unset ones leave the message's own values
	 * alone.
	 */
	private void setTypes() {
		if (hasTransportType())  this.content.setMessageTransportType(getTransportType());
		if (hasContentType())  this.content.setMessageContentType(getContentType());
		if (hasExpectedTransportType())  this.content.setExpectedMessageTransportType(getExpectedTransportType());
		if (hasExpectedContentType())  this.content.setExpectedMessageContentType(getExpectedContentType());
	}

	public Executor getExecutor() {
		return executor;
	}

	/**
	 * Prefers a public getInstance method with no arguments and falls back to the no-argument
	 * constructor. It then calls init with the properties. executorName is recorded only after
	 * init succeeds. A ScenarioInitializationException is rethrown unchanged, and any other
	 * failure is wrapped in one. A blank class name does nothing.
	 */
	protected void setExecutor(String className, Properties initProperties) throws ScenarioInitializationException {
		if (className == null || className.trim().equals("")) return;
		try {
			Class esClass = Class.forName(className.trim());
			try {
				Method getInstanceMethod = esClass.getMethod("getInstance", null);
				executor = (Executor)(getInstanceMethod.invoke(esClass, null));
			} catch (NoSuchMethodException e) {
				executor = (Executor)(esClass.newInstance());
			}
			executor.init(initProperties);
			executorName = className;
		} catch (Exception e) {
			if (e instanceof ScenarioInitializationException)
				throw (ScenarioInitializationException)e;
			throw new ScenarioInitializationException("Could not initialize Executor \""+className.trim()+"\".", e);
		}
	}

	public boolean hasExecutor() {
		return getExecutor() != null;
	}

	public boolean hasTransportType() {
		return transportType != 0;
	}

	public byte getTransportType() {
		return transportType;
	}

	public void setTransportType(byte transportType) throws IllegalArgumentException {
		if (transportType == 0) return;
		// Accepts 1 to TT.length inclusive. The -1 that parseTransportType gives for an unknown
		// name fails this check.
		if (transportType < 0 || transportType > MessageData.TT.length) throw new IllegalArgumentException("Illegal transport type value: "+transportType);
		this.transportType = transportType;
	}

	public boolean hasContentType() {
		return contentType != null;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		if (contentType == null || contentType.trim().equals("")) return;
		// The content type is trimmed here; setExpectedContentType stores its value untrimmed.
		this.contentType = contentType.trim();
	}

	public boolean hasExpectedTransportType() {
		return expectedTransportType != 0;
	}

	public byte getExpectedTransportType() {
		return expectedTransportType;
	}

	public void setExpectedTransportType(byte expectedTransportType) throws IllegalArgumentException {
		if (expectedTransportType == 0) return;
		if (expectedTransportType < 0 || expectedTransportType > MessageData.TT.length) throw new IllegalArgumentException("Illegal expected transport type value: "+expectedTransportType);
		this.expectedTransportType = expectedTransportType;
	}

	public boolean hasExpectedContentType() {
		return expectedContentType != null;
	}

	public String getExpectedContentType() {
		return expectedContentType;
	}

	public void setExpectedContentType(String expectedContentType) {
		if (expectedContentType == null || expectedContentType.trim().equals("")) return;
		this.expectedContentType = expectedContentType;
	}

	public String toString() {
		String sb = "SEGMENT:";
		// The type byte is used directly as the index into TT_NAMES. The labels match the XML
		// segment attribute names.
		if (hasTransportType()) sb += " trType="+MessageData.TT_NAMES[getTransportType()]+";";
		if (hasContentType()) sb += " ctType="+getContentType()+";";
		if (hasExpectedTransportType()) sb += " nextTrType="+MessageData.TT_NAMES[getExpectedTransportType()]+";";
		if (hasExpectedContentType()) sb += " nextCtType="+getExpectedContentType()+";";
		// An executor segment prints its class name. Any other segment prints its content string,
		// or an empty line when there is no content.
		if (hasExecutor()) sb += " executor="+executorName+"; END_SEGMENT\r\n";
		else sb += "\r\n" + (getContent()==null?"":getContent().getMessageString()) + "\r\nEND_SEGMENT\r\n";
		return sb;
	}

	/**
	 * Returns one message per segment. Level 1 means both executor and content are present (the
	 * content is ignored). Level 2 means neither is present, or the first segment is too long.
	 * Level 0 means it passed. order is 0-based, so only order 0 gets the length check, and only
	 * when the reporter enables it for this SME address.
	 */
	public ValidationMessage validate(String smeAddress, String scenario, Page page, ScenarioErrorReporter reporter, int order) {
		if (hasExecutor()) {
			if (content != null) return new ValidationMessage(1, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". Segment #"+order+" contains executor and content. Content will be ignored.");
		} else if (content == null || content.getMessageString() == null) return new ValidationMessage(2, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". Segment #"+order+" does not contain executor and content.");

		// an executor-only segment has no static content to check
		if (order == 0 && reporter.isCheckFirstSegment(smeAddress) && content != null) {
			// The limit is picked by UCS2 encoding and by whether the page has a shortcut, giving
			// four reporter limits. Example: non-UCS2 text on a shortcut page, trimmed to 141
			// characters, against a shortcut limit of 140 gives level 2.
			if (content.getEncoding() == MessageData.ENCODING_UCS2) {
				if (page.hasShortCut()) {
					if (content.getMessageString().trim().length() > reporter.getSegmentFirstUnicodeShortcutLength())
						return new ValidationMessage(2, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment constains USC2 characters and length is > "+reporter.getSegmentFirstUnicodeShortcutLength()+" and page has a shortcut.");
				} else {
					if (content.getMessageString().trim().length() > reporter.getSegmentFirstUnicodeLength())
						return new ValidationMessage(2, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment constains USC2 characters and length is > "+reporter.getSegmentFirstUnicodeLength()+".");
				}
			} else {
				if (page.hasShortCut()) {
					if (content.getMessageString().trim().length() > reporter.getSegmentFirstShortcutLength())
						return new ValidationMessage(2, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment length is > "+reporter.getSegmentFirstShortcutLength()+" and page has a shortcut.");
				} else {
					if (content.getMessageString().trim().length() > reporter.getSegmentFirstLength())
						return new ValidationMessage(2, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment length is > "+reporter.getSegmentFirstLength()+".");
				}
			}
		}
		return new ValidationMessage(0, smeAddress + " scenarios. Scenario #"+scenario+". Page #"+page.getId()+". Segment #"+order+" validated.");
	}
}
