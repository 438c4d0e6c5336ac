/*
 * Result of an Executor: either a Jump, or an array of MessageData replies together with a flag
 * saying whether to close the session.
 */
package ru.galrania.smpp.appgw.scenario;

import ru.galrania.smpp.MessageData;

public class ExecutorResponse
{
    private Jump jump = null;
    private MessageData[] data = null;
    private boolean closeSession = false;

    /**
     * Jump-only response: data stays null and closeSession stays false, so getData returns null
     * here.
     */
    public ExecutorResponse(Jump jump)
    {
        this.jump = jump;
    }

    /**
     * Wraps the text in a single new MessageData, so getData yields a one-element array.
     */
    public ExecutorResponse(String data, boolean close)
    {
        MessageData md = new MessageData();
        md.setMessageString(data);
        this.data = new MessageData[]{md};
        closeSession = close;
    }

    public ExecutorResponse(MessageData data, boolean close)
    {
        this.data = new MessageData[]{data};
        closeSession = close;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getData.
     */
    public ExecutorResponse(MessageData[] data, boolean close)
    {
        this.data = data;
        closeSession = close;
    }

    public MessageData[] getData()
    {
        return data;
    }

    public boolean isCloseSession()
    {
        return closeSession;
    }

    public Jump getJump()
    {
        return jump;
    }
}
