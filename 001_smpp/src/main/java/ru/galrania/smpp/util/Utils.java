package ru.galrania.smpp.util;

import java.util.Properties;
import java.util.StringTokenizer;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.MessageData;

/**
 * Helpers shared by the SME's components.
 */
public class Utils {

	/** The default when the key is absent; a malformed value throws NumberFormatException. */
	public static long getLongProperty(Properties config, String key, long defaultValue) {
		final String value = config.getProperty(key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public static int getIntProperty(Properties config, String key, int defaultValue) {
		final String value = config.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/** true/yes/1 and false/no/0, in any case; anything else throws NumberFormatException. */
	public static boolean getBooleanProperty(Properties config, String key, boolean defaultValue) {
		final String value = config.getProperty(key);
		if (value == null)
			return defaultValue;
		final String v = value.trim().toLowerCase();
		if (v.equals("true") || v.equals("yes") || v.equals("1"))
			return true;
		if (v.equals("false") || v.equals("no") || v.equals("0"))
			return false;
		throw new NumberFormatException("Not a boolean value of " + key + ": " + value);
	}

	/** Joins a comma list of regexps into one: "123.*, 456" gives "(123.*)|(456)". */
	public static String aggregateRegexp(String masks) {
		final StringBuffer regexp = new StringBuffer();
		for (final StringTokenizer st = new StringTokenizer(masks, ","); st.hasMoreTokens();) {
			final String mask = st.nextToken().trim();
			if (mask.length() == 0)
				continue;
			if (regexp.length() > 0)
				regexp.append('|');
			regexp.append('(').append(mask).append(')');
		}
		return regexp.toString();
	}

	/** An independent copy, the id included; null for null. */
	public static MessageData cloneMessageData(MessageData messageData) {
		if (messageData == null)
			return null;
		final MessageData copy = new MessageData(messageData);
		copy.setId(messageData.getId());
		return copy;
	}

	/**
	 * The data of one part of an outgoing message: every submit field of the original, which
	 * new MessageData(Message) does not copy, with the body that the caller then sets.
	 */
	public static MessageData cloneMessageDataFromOriginal(Message original) {
		final MessageData data = new MessageData(original);
		if (original.getScheduleDeliveryTime() != null)
			data.setScheduleDeliveryTime(original.getScheduleDeliveryTime());
		if (original.getValidityPeriod() != null)
			data.setValidityPeriod(original.getValidityPeriod());
		data.setReceiptRequested(original.getReceiptRequested());
		data.setReplaceIfPresent(original.isReplaceIfPresent());
		if (original.getMsValidity() != -1)
			data.setMsValidity(original.getMsValidity());
		if (original.getMsMsgWaitFacilities() != -1)
			data.setMsMsgWaitFacilities(original.getMsMsgWaitFacilities());
		data.setForceMessagePayload(original.isForceMessagePayload());
		return data;
	}
}
