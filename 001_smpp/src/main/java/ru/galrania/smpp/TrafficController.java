package ru.galrania.smpp;

import ru.aurorisoft.smpp.Message;

/**
 * Traffic controller interface.
 */
public interface TrafficController
{

    /**
     * Initialize traffic controller.
     *
     * @param config - configuration string.
     */
    public void init(String config) throws IllegalArgumentException;

    /**
     * Check message traffic data and return response (status & information SMS text).
     *
     * @param message submit message.
     * @return applied policy response
     *   containing <code>submit_resp</code> message status and information SMS text.
     */
    public TrafficControllerCheckResponse checkMessage(Message message);
}
