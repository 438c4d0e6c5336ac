/*
 * Pluggable source of error replies: set up through init, then asked for the message matching an
 * error code.
 */
package ru.galrania.smpp.appgw.scenario;

import java.util.Properties;

import ru.galrania.smpp.MessageData;

public interface ErrorHandler
{
    void init(Properties config)
        throws ScenarioInitializationException;

    MessageData getError(int errorCode);
}
