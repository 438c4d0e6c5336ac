/*
 * Contract for a periodic job run by InOutReiterationTaskExecutor with both queue proxies. A true
 * result from execute re-runs it after the send interval instead of the reiteration period.
 */
package ru.galrania.smpp;

public interface InOutReiterationTask {
    public void init(String configFileName) throws InitializationException;
    public String getName();
    public long getReiterationPeriod();
    public long getSendInterval();
    public void clearResources();
    public boolean execute(IncomingQueueProxy incomingQueueProxy, OutgoingQueueProxy outgoingQueueProxy) throws ReiterationTaskException;
}
