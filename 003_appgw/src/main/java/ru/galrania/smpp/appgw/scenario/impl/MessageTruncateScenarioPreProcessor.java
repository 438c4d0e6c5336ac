/*
 * A pre-processor that, unless pass-through is configured, redirects any non-empty incoming
 * message by rewriting the session's page. It never returns a response of its own; its only effect
 * is the page change on the session data.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessor;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import ru.galrania.smpp.appgw.session.SessionData;

public class MessageTruncateScenarioPreProcessor implements ScenarioPreProcessor
{

    private static Category CAT = Category.getInstance(MessageTruncateScenarioPreProcessor.class);
    private boolean tapPassThroung = false;
    private String redirectTarget = "MAIN_PAGE";

    public void init(Properties properties) throws ScenarioInitializationException
    {
        if (properties.containsKey("passThrough")) {
            final String pt = properties.getProperty("passThrough");
            // Only "true", "1" or "yes", in any letter case, turn pass-through on; any other value
            // leaves it off.
            if (pt.equalsIgnoreCase("true") || pt.equalsIgnoreCase("1") || pt.equalsIgnoreCase("yes"))
                tapPassThroung = true;
        }
        if (properties.containsKey("redirectTarget"))
            redirectTarget = properties.getProperty("redirectTarget", "MAIN_PAGE");
    }

    public ScenarioPreProcessorResponse process(final SessionData sessionData, final MessageData message) throws ScenarioPreProcessingException
    {
        CAT.debug("Preprocessing request \"" + message.getMessageString() + "\" for abonent " + sessionData.getAbonent());
        // An empty message is let through untouched even when pass-through is off, so only
        // non-empty text is redirected.
        if (message.getMessageString().length() == 0 || tapPassThroung) {
            CAT.debug("Passed through");
            return null;
        }
        CAT.debug("Command truncated for abonet " + sessionData.getAbonent());
        // When no redirectTarget is configured, the page becomes MAIN_PAGE.
        sessionData.setPage(redirectTarget);
        return null;
    }
}
