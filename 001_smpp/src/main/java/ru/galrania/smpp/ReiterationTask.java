/*
 * Task that ReiterationTaskExecutor runs repeatedly, with its period, send interval and cleanup.
 */
package ru.galrania.smpp;

public interface ReiterationTask {
	void init(String taskName) throws InitializationException;
	String getName();
	long getReiterationPeriod();
	long getSendInterval();
	void clearResources();
	boolean execute(OutgoingQueueProxy outgoingQueueProxy) throws ReiterationTaskException;

}
