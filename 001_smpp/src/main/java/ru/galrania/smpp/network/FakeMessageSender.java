package ru.galrania.smpp.network;

/**
 * A MessageSender that drains the outgoing queue into a FakeMultiplexor, with the same sync mode,
 * delays and send monitor.
 */
public class FakeMessageSender extends MessageSender{

    private FakeMultiplexor multiplexor;

    public FakeMessageSender(FakeMultiplexor multiplexor, OutgoingQueue outQueue, String name, long pollingInterval){
        super(outQueue, name, pollingInterval);
        this.multiplexor = multiplexor;
    }

    protected boolean send(OutgoingObject obj){
        multiplexor.sendMessage(obj.getOutgoingMessage());
        return true;
    }
}
