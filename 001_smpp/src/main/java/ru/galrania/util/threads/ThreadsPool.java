/*
 * Hands each Runnable to a fixed-size executor whose threads are named ThreadsPool-1,
 * ThreadsPool-2 and so on, counted separately for each pool.
 */
package ru.galrania.util.threads;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of worker threads; its size is "threads.pool.size" of the global config (10).
 */
public class ThreadsPool {
	private final ExecutorService executor;

	public ThreadsPool(Properties config) {
		// A non-numeric size throws NumberFormatException here, so a bad config makes construction
		// fail.
		final int size = Integer.parseInt(config.getProperty("threads.pool.size", "10").trim());
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(size, job -> {
			final Thread thread = new Thread(job, "ThreadsPool-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM running once the other threads end.
			thread.setDaemon(true);
			return thread;
		});
	}

	public void execute(Runnable job) {
		executor.execute(job);
	}
}
