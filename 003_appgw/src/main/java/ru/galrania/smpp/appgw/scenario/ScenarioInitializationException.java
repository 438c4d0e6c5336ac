package ru.galrania.smpp.appgw.scenario;

/**
 * Thrown to indicate that initialization of the scenario object has failed in
 * some reason.
 */
public class ScenarioInitializationException extends Exception {
    /**
     * Creates an instance of the exception with the given message.
     * @param message an exception message
     */
    public ScenarioInitializationException(String message) {
        super(message);
    }

    /**
     * Creates an instance of the exception with the given message and throwable
     * source.
     * @param message an exception message
     * @param th exception source
     */
    public ScenarioInitializationException(String message, Throwable th) {
        // Keeps the cause, so the Scenario loaders can wrap reflection, instantiation and cast
        // failures.
        super(message, th);
    }
}
