/*
 * Integer error codes that ExecutingException and ProcessingException carry and
 * ErrorHandler.getError maps to a reply message. Related failures share a decade, so request,
 * page, processor, executor and HTTP errors each sit in their own range.
 */
package ru.galrania.smpp.appgw.scenario;

public class ErrorCode
{

    /**
     * Values must stay distinct; ExecutingException uses -1, which is outside this table, when no
     * code was given.
     */
    public static final int UNEXPECTED_EXCEPTION = 1;

    public static final int INVALID_REQUEST_TYPE = 10;
    public static final int SCENARIO_NOT_FOUND = 11;
    public static final int MAX_SESSIONS_QUANTITY_REACHED = 12;

    public static final int PAGE_NOT_FOUND = 20;
    public static final int PAGE_IS_FINAL = 21;
    public static final int UNAVAILABLE_COMMAND = 22;
    public static final int PAGE_IS_EMPTY = 23;
    public static final int DATABASE_ERROR = 24;
    public static final int RESOURCE_ERROR = 25;

    /**
     * Processor and executor stages step by 5 or 10 so each stage keeps its own code.
     */
    public static final int SCENARIO_PRE_PROCESSOR_EXCEPTION = 30;
    public static final int SCENARIO_POST_PROCESSOR_EXCEPTION = 35;
    public static final int PAGE_PRE_PROCESSOR_EXCEPTION = 40;
    public static final int PAGE_PROCESSOR_EXCEPTION = 43;
    public static final int PAGE_POST_PROCESSOR_EXCEPTION = 45;
    public static final int PAGE_EXECUTOR_EXCEPTION = 50;
    public static final int SEGMENT_EXECUTOR_EXCEPTION = 60;

    public static final int HTTP_REQUEST_EXCEPTION = 71;
    public static final int HTTP_BAD_RESPONSE_CODE = 72;
    public static final int HTTP_BAD_RESPONSE_TYPE = 73;
    public static final int HTTP_BAD_RESPONSE_LENG = 74;
    public static final int HTTP_RESPONSE_EXCEPTION = 75;

}
