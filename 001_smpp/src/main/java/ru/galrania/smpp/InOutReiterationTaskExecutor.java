/*
 * Runs one InOutReiterationTask on its own thread. While started, run calls execute over and over.
 * A true result repeats after getSendInterval, and a false one waits getReiterationPeriod.
 * stopService clears the started flag, wakes the loop through monitor and waits on shutmonitor
 * until the loop exits, then clears the task's resources. Any throwable from execute makes the
 * executor stop itself from its own thread.
 */
package ru.galrania.smpp;

import org.apache.log4j.Category;

public class InOutReiterationTaskExecutor extends Thread {

    private static final Category Logger = Category.getInstance(InOutReiterationTaskExecutor.class);
    /**
     * Set by startService and cleared under monitor by stopService. The loop rechecks it under
     * monitor before each idle wait, so a stop is never slept through.
     */
    private boolean started = false;
    /**
     * Both pauses wait on this object, so notifyAll from stopService cuts either one short.
     */
    private Object monitor = new Object();
    /**
     * The run thread notifies on this when its loop has ended, releasing a waiting stopService.
     */
    private Object shutmonitor = new Object();
    private IncomingQueueProxy inQueueProxy = null;
    private OutgoingQueueProxy outQueueProxy = null;
    private InOutReiterationTask task = null;

    public InOutReiterationTaskExecutor(final IncomingQueueProxy inQueueProxy, final OutgoingQueueProxy outQueueProxy, final InOutReiterationTask task) throws InitializationException {
        super();

        if (inQueueProxy == null) {
            throw new InitializationException("Could not construct InOutReiterationTaskExecutor with NULL incoming queue proxy.");
        }
        if (outQueueProxy == null) {
            throw new InitializationException("Could not construct InOutReiterationTaskExecutor with NULL outgoing queue proxy.");
        }
        if (task == null) {
            throw new InitializationException("Could not construct InOutReiterationTaskExecutor with NULL task.");
        }
        // A period of 0 passes this check; in run it makes the idle wait last until a notify.
        if (task.getReiterationPeriod() < 0) {
            throw new InitializationException("Invalid reiteration period: " + task.getReiterationPeriod() + " in task: " + task.getName());
        }

        this.inQueueProxy = inQueueProxy;
        this.outQueueProxy = outQueueProxy;
        this.task = task;
        if (Logger.isInfoEnabled()) {
            Logger.info("InOutReiterationTaskExecutor for task: " + task.getName() + " successfully created.");
        }
    }

    /**
     * Call it once only: Thread.start throws IllegalThreadStateException on a second call. started
     * is set before start so that the first pass runs execute.
     */
    public void startService() {
        started = true;
        start();
        if (Logger.isInfoEnabled()) {
            Logger.info(task.getName() + " started.");
        }
    }

    public void stopService() {
        // shutmonitor is held until wait releases it. The run thread's final notifyAll therefore
        // cannot fire before this thread waits, so stopService blocks until the loop has exited.
        // The run thread itself, stopping after a failed execute, does not wait for its own loop.
        synchronized (shutmonitor) {
            synchronized (monitor) {
                started = false;
                monitor.notifyAll();
            }
            try {
                if (Thread.currentThread() != this) shutmonitor.wait();
            } catch (InterruptedException e) {
                Logger.warn(task.getName() + " shutting down exception:", e);
            }
        }
        try {
            // Reached after the loop has exited, unless the run thread called this itself. A
            // failure here is only logged, so stopping still completes.
            task.clearResources();
        } catch (Exception e) {
            Logger.warn(task.getName() + " clearing resources exception:", e);
        }
        if (Logger.isInfoEnabled()) {
            Logger.info(task.getName() + " stopped.");
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void run() {
        while (true) {
            boolean executed = false;

            // Once stopped, execute is skipped and control falls to the block below, which breaks
            // out.
            if (isStarted()) {
                try {
                    executed = task.execute(inQueueProxy, outQueueProxy);
                    if (executed) {

                        // pause between task executions
                        if (task.getSendInterval() > 0) {
                            synchronized (monitor) {
                                try {
                                    monitor.wait(task.getSendInterval());
                                } catch (InterruptedException e) {
                                    Logger.warn("Waiting interrupted.", e);
                                }
                            }
                        }
                        continue;
                    }
                } catch (Throwable t) {
                    // This also catches Errors. stopService runs on this thread, skips the
                    // shutmonitor wait and clears resources. continue then reaches the break
                    // below, because started is now false.
                    Logger.error(task.getName() + " executing exception:", t);

                    stopService();
                    continue;
                }
            }

            synchronized (monitor) {
                if (started) {
                    try {
                        // wait(0) blocks until notified, so a zero reiteration period idles until
                        // stopService. An interrupt only resumes the loop.
                        monitor.wait(task.getReiterationPeriod());
                    } catch (InterruptedException e) {
                        if (Logger.isDebugEnabled()) {
                            Logger.debug(task.getName() + " was interrupted.", e);
                        }
                    }
                } else {
                    break;
                }
            }
        }

        // Releases any stopService caller blocked on shutmonitor.
        synchronized (shutmonitor) {
            shutmonitor.notifyAll();
        }
    }
}
