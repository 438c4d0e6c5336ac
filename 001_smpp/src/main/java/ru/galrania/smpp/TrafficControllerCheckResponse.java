package ru.galrania.smpp;

/**
 * The <code>TrafficControllerCheckResponse</code> describes response to submit request applied by TC.
 */
public class TrafficControllerCheckResponse
{

    /**
     * Immutable after construction. The text is stored as given and may be null.
     */
    private int submitResponseStatus = 0;
    private String informationSmsText = null;

    // ----------------------------------------------

    /**
     * Create response.
     *
     * @param submitResponseStatus <code>submit_resp</code> message status.
     * @param informationSmsText TC information SMS text.
     */
    public TrafficControllerCheckResponse(int submitResponseStatus, String informationSmsText)
    {
        this.submitResponseStatus = submitResponseStatus;
        this.informationSmsText = informationSmsText;
    }

    public int getSubmitResponseStatus()
    {
        return submitResponseStatus;
    }

    public String getInformationSmsText()
    {
        return informationSmsText;
    }
}
