/*
 * Maps numeric error codes to user-facing text loaded once from a properties resource, and wraps
 * that text in a MessageData reply. init must succeed before getError, because getError reads the
 * table that init fills. A code that is missing from the table falls back to the fixed default
 * message.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ErrorHandler;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;

public class GlobalErrorHandler
    implements ErrorHandler
{

    private static final Category Log = Category.getInstance(GlobalErrorHandler.class);
    private static final String DEFAULT_MESSAGE = "Unexpected exception, retry your request later.";
    private Properties errors;

    public GlobalErrorHandler() { errors = null; }

    public void init(Properties initProperties)
        throws ScenarioInitializationException
    {
        // The resource name is the simple class name plus ".properties", e.g.
        // GlobalErrorHandler.properties. The class loader resolves it from the classpath root, not
        // from the package folder.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + ".properties"))
        {
            errors = new Properties();
            errors.load(in);
            Log.info("GlobalErrorHandler created.");
        }
        catch(Exception e)
        {
            // A missing resource makes getResourceAsStream return null, so load fails and the
            // error surfaces as a ScenarioInitializationException.
            errors = null;
            Log.fatal("Exception occured during loading " + getClass().getName() + ".properties.", e);
            throw new ScenarioInitializationException("Exception occured during loading " + getClass().getName() + ".properties.");
        }
    }

    public MessageData getError(int errorCode)
    {
        // Keys are decimal strings, so code 17 looks up the key "17".
        String message = errors.getProperty(Integer.toString(errorCode));
        if(message == null)
        {
            Log.warn("Error message for code #" + errorCode + " not found, use default message.");
            message = "Unexpected exception, retry your request later.";
        }
        MessageData msg = new MessageData();
        msg.setMessageString(message);
        return msg;
    }

}
