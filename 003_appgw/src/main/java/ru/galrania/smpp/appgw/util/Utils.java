package ru.galrania.smpp.appgw.util;

import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.galrania.smpp.appgw.util.xml.ParseException;

/**
 * Helpers of the gateway: property getters with String defaults and the scenario parser's XML and
 * text helpers.
 */
public class Utils {

	/** A malformed value throws NumberFormatException. */
	public static long getLongProperty(Properties config, String key, String defaultValue) {
		return Long.parseLong(config.getProperty(key, defaultValue).trim());
	}

	public static int getIntProperty(Properties config, String key, String defaultValue) {
		return Integer.parseInt(config.getProperty(key, defaultValue).trim());
	}

	/** yes, true and 1 in any case are true; anything else is false. */
	public static boolean getBooleanProperty(Properties config, String key, String defaultValue) {
		return isTrue(config.getProperty(key, defaultValue));
	}

	private static boolean isTrue(String value) {
		final String v = value == null ? "" : value.trim();
		return v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true") || v.equals("1");
	}

	/** The document as XML text, for the log. */
	public static String getDocumentAsString(Document document) {
		try {
			final StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			return String.valueOf(document);
		}
	}

	public static int getIntegerAttributeValue(Element element, String attribute) throws ParseException {
		try {
			return Integer.parseInt(element.getAttribute(attribute).trim());
		} catch (NumberFormatException e) {
			throw new ParseException("Attribute " + attribute + " of " + element.getTagName() + " is not an integer: \"" + element.getAttribute(attribute) + "\"");
		}
	}

	/** yes/true/1 or no/false/0. */
	public static boolean getBooleanAttributeValue(Element element, String attribute) throws ParseException {
		final String value = element.getAttribute(attribute).trim();
		if (isTrue(value))
			return true;
		if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false") || value.equals("0"))
			return false;
		throw new ParseException("Attribute " + attribute + " of " + element.getTagName() + " is not a boolean: \"" + value + "\"");
	}

	/** Element text as shown: each line without its indentation, no blank lines at the ends. */
	public static String trim(String text) {
		if (text == null)
			return null;
		final StringBuffer result = new StringBuffer();
		final String[] lines = text.trim().split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				result.append('\n');
			result.append(lines[i].trim());
		}
		return result.toString();
	}

	/** Backslash escapes of an attribute value: \n, \t, \\; any other escaped character stands for itself. */
	public static String unescape(String text) {
		if (text == null)
			return null;
		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			result.append(c);
		}
		return result.toString();
	}

	/** The first part of the text that the page's command pattern matches, or null. */
	public static String parseCommand(String text, Pattern pattern) {
		final Matcher matcher = pattern.matcher(text);
		return matcher.find() ? matcher.group() : null;
	}
}
