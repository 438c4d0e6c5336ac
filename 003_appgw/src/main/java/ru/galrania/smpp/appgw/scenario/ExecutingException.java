/*
 * Checked exception for failures while an Executor runs, carrying an integer error code alongside
 * the usual message and cause.
 */
package ru.galrania.smpp.appgw.scenario;

public class ExecutingException extends Exception
{
    /**
     * Stays -1 when built with a message only, so callers can tell that no code was supplied.
     */
    private int errorCode = -1;

    public ExecutingException(String message)
    {
        super(message);
    }

    public ExecutingException(int code)
    {
        errorCode = code;
    }

    public ExecutingException(String message, int code)
    {
        super(message);
        errorCode = code;
    }

    public ExecutingException(String message, Throwable cause, int code)
    {
        super(message, cause);
        errorCode = code;
    }

    public ExecutingException(Throwable cause, int code)
    {
        super(cause);
        errorCode = code;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
