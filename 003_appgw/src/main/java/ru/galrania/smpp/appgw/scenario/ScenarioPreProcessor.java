package ru.galrania.smpp.appgw.scenario;

import java.util.Properties;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.session.SessionData;

/**
 * <code>ScenarioPreProcessor</code> interface implementations may be used to do
 * common actions on process to any other page(s) of the scenario. This is a
 * standard preprocessor that is invoked before an invoking method on any pages
 * of the current scenario they are processed. For example, it may be used to
 * initialize some scenario-wide resources, route the user to another page, etc.
 */
public interface ScenarioPreProcessor {
    /**
     * This method is invoked by the application gateway to initialize a class
     * implementation with the correct parameters.
     * @param init parameter's name to value pairs
     * @throws ScenarioInitializationException if <code>init</code> contains
     * invalid parameters
     */
    public void init(Properties init) throws ScenarioInitializationException;
    /**
     * Called on the beginning of any scenario process. This method should
     * decide whether scenario processing should continue and what page it to
     * jump to.
     * @param sessionData a session data instance
     * @param data a current message data object
     * @return a ScenarioPreProcessorResponse instance holding the returned
     * parameters
     * @throws ScenarioPreProcessingException if preprocessing failed and thus
     * scenario should not start the new processing
     */
    public ScenarioPreProcessorResponse process(SessionData sessionData,
                                                MessageData data)
        throws ScenarioPreProcessingException;
}
