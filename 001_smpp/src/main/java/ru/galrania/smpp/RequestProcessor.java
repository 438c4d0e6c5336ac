/*
 * Service handler set up from properties or a config file name; turns MessageData into a Response
 * or throws RequestProcessingException.
 */
package ru.galrania.smpp;

import java.util.Properties;

public interface RequestProcessor {

	void init(String serviceId, Properties props) throws InitializationException;
	void init(String serviceId, String configFile) throws InitializationException;

	String getName();

	Response process(MessageData mData) throws RequestProcessingException;
}
