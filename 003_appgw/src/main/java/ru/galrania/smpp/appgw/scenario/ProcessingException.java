/*
 * Checked exception carrying an integer error code; unlike ExecutingException, every constructor
 * requires the code, so there is no default value.
 */
package ru.galrania.smpp.appgw.scenario;

public class ProcessingException extends Exception
{
    /**
     * Set only by the constructors and read through getErrorCode.
     */
    private int errorCode;

    public ProcessingException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public ProcessingException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ProcessingException(String message, Throwable cause, int errorCode)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ProcessingException(Throwable cause, int errorCode)
    {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

}
