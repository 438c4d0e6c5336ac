/*
 * Holds what a scenario preprocessor returns: an optional message, three behaviour flags and two
 * validated integer settings. The constructor routes the two integers through their setters, so an
 * out-of-range value makes construction throw IllegalArgumentException. After construction, only
 * those two settings can be changed.
 */
package ru.galrania.smpp.appgw.scenario;

import ru.galrania.smpp.MessageData;

/**
 * <code>ScenarioPreProcessorResponse</code> class used by the application
 * gateway to obtain elements returned from ScenarioPreProcessor implementation
 */
public class ScenarioPreProcessorResponse {
    public final static int ADD_AS_ARRAY = 1;
    public final static int ADD_AS_OUTGOING = 2;

    private MessageData preProcessingObject = null;
    private boolean continueExecuting = true;
    private boolean replaceIfFinal = true;
    private boolean exceptionIfEmpty = true;
    /**
     * The field initializers are always overwritten, since the only constructor assigns every
     * field.
     */
    private int pageDestination = ADD_AS_ARRAY;
    private int pageUssd = -1;

    public ScenarioPreProcessorResponse(MessageData preProcessingObject,
                                        boolean continueExecuting,
                                        boolean replaceIfFinal,
                                        boolean exceptionIfEmpty,
                                        int pageDestination, int pageUssd)
        throws IllegalArgumentException
    {
        this.preProcessingObject = preProcessingObject;
        this.continueExecuting = continueExecuting;
        this.replaceIfFinal = replaceIfFinal;
        this.exceptionIfEmpty = exceptionIfEmpty;
        setPageDestination(pageDestination);
        setPageUssd(pageUssd);
    }

    public MessageData getPreProcessingObject() {
        return preProcessingObject;
    }

    public boolean isContinueExecuting() {
        return continueExecuting;
    }

    public boolean isReplaceIfFinal() {
        return replaceIfFinal;
    }

    public boolean isExceptionIfEmpty() {
        return exceptionIfEmpty;
    }

    public int getPageDestination() {
        return pageDestination;
    }

    public void setPageDestination(int pageDestination)
        throws IllegalArgumentException
    {
        // Accepts only ADD_AS_ARRAY or ADD_AS_OUTGOING; any other value, for example 0, throws and
        // leaves the field unchanged.
        switch (pageDestination) {
        case ADD_AS_ARRAY:
            this.pageDestination = pageDestination;
            break;
        case ADD_AS_OUTGOING:
            this.pageDestination = pageDestination;
            break;
        default:
            throw new IllegalArgumentException("Illegal page destination: " +
                                               pageDestination);
        }
    }

    public int getPageUssd() {
        return pageUssd;
    }

    public void setPageUssd(int pageUssd) throws IllegalArgumentException {
        // Accepts -1 or Scenario.SCENARIO_SMS_USSD, which is 2; passing 1 throws
        // IllegalArgumentException and keeps the earlier value.
        switch (pageUssd) {
        case -1:
            this.pageUssd = pageUssd;
            break;
        case Scenario.SCENARIO_SMS_USSD:
            this.pageUssd = pageUssd;
            break;
        default:
            throw new IllegalArgumentException("Illegal page USSD: " + pageUssd);
        }
    }
}
