/*
 * Keeps the per-subscriber traffic counts across restarts by writing them to a serialized file
 * named after the current rdate. init loads the config, restores the counts from that rdate's file
 * if one exists, and then starts a polling thread that reloads the config and saves the cache
 * every minute. A second, unstarted instance of the same thread class is registered as a JVM
 * shutdown hook and saves the cache once at exit. The config, cache and lastRdate are inherited
 * state shared with the superclass and with both threads.
 */
package ru.galrania.smpp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.log4j.Category;

public class MTSUralPersistentTrafficController extends MTSUralTrafficController
{
    private static final Category Logger = Category.getInstance(MTSUralPersistentTrafficController.class);

    /**
     * The config is loaded first, so a missing or unreadable config throws
     * IllegalArgumentException before any cache is read or any thread is started.
     */
    public void init(String configFileName) throws IllegalArgumentException
    {
        this.configFileName = configFileName;

        loadConfig();

        // Only the file for the current rdate is looked for, so counts saved under an earlier
        // rdate are never restored.
        File cacheFile = new File(getCacheFileName());
        if (cacheFile.exists()) {
            try {
                if (Logger.isInfoEnabled())
                    Logger.info("Loading traffic controller cache from "+cacheFile.getPath());

                // readObject returns null if the file is gone by the time it is opened; cache is
                // then null and lastRdate is left unchanged.
                cache = (HashMap) readObject(cacheFile);

            } catch (IOException e) {
                Logger.error("Error while trying to load traffic controller cache, using empty: "+e,e);
                cache = new HashMap(50000);
            } catch (ClassCastException e) {
                Logger.error("Error while trying to load traffic controller cache, using empty: "+e,e);
                cache = new HashMap(50000);
            }
            // The restored counts belong to today, so the first message must not clear them.
            if (cache != null) lastRdate = getCurrentRdate();
        }

        // A Thread can be started only once, so the polling thread and the shutdown hook must be
        // two separate instances.
        TCPersistenceController persistence = new TCPersistenceController(this);
        persistence.startService();

        persistence = new TCPersistenceController(this);
        // The flag is set before registration so that run(), when the JVM starts the hook, takes
        // the single-save path and skips the config reload.
        persistence.setShutdownHook(true);
        Runtime.getRuntime().addShutdownHook(persistence);
    }

    /**
     * If getCurrentRdate() returns N, the path is traffic/traffic.cache.N, relative to the working
     * directory; if the traffic directory is missing, the save fails and the polling thread turns
     * saving off.
     */
    protected String getCacheFileName()
    {
        return "traffic/traffic.cache." + getCurrentRdate();
    }

    /**
     * Writes one buffered serialized object; the finally block flushes and closes even when
     * writeObject throws, and the exception still reaches the caller.
     */
    protected void saveObject(Object obj, File file) throws IOException
    {
        if (file == null)
            throw new IOException("Invalid file argument: "+file);

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(file.getAbsolutePath());
            oos = new ObjectOutputStream(new BufferedOutputStream(fos));
        } catch (IOException e) {
            if (oos != null) try {
                oos.flush();
                oos.close();
            } catch (IOException f) {
            }
            throw e;
        }
        try {
            oos.writeObject(obj);
            if (Logger.isInfoEnabled())
                Logger.info("Object saved to filestore.");
        } finally {
            oos.flush();
            oos.close();
        }
    }

    /**
     * A missing file yields null rather than an exception, and ClassNotFoundException is rethrown
     * as IOException, so callers handle a single exception type; the returned object is unchecked
     * and is cast by the caller.
     */
    protected Object readObject(File file) throws IOException
    {
        if (file == null)
            throw new IOException("Invalid file argument: "+file);

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file.getAbsolutePath());
            BufferedInputStream bis = new BufferedInputStream(fis);
            ois = new ObjectInputStream(bis);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            if (ois != null) try {
                ois.close();
            } catch (IOException f) {
            }
            ois = null;
            // A header that cannot be read leaves ois null, with the file still open.
            try {
                fis.close();
            } catch (IOException f) {
            }

            throw e;
        }

        Object obj = null;

        try {

            // Closing ois in the finally block also closes the buffered and file streams beneath
            // it.
            obj = ois.readObject();

        } catch (ClassNotFoundException e) {
            throw new IOException("Invalid object in file: " + file.getName());
        } finally {
            if (ois != null) try {
                ois.close();
            } catch (IOException f) {
            }
        }

        if (Logger.isDebugEnabled())
            Logger.debug("Object readed from filestore");

        return obj;
    }


    /**
     * Each pass reloads the config (except in the hook), saves the cache if that is allowed, then
     * waits pollingInterval on monitor while started is true; stopService clears started, wakes
     * the thread and blocks on shutmonitor until the loop signals that it has left.
     */
    static class TCPersistenceController extends Thread
    {
        private boolean started;
        private long pollingInterval;
        private Object monitor;
        private Object shutmonitor;
        /**
         * Each instance has its own flag, so an IO error in the polling thread does not stop the
         * shutdown hook from trying its own save.
         */
        private boolean cacheSaveEnabled;
        private boolean isShutdownHook;
        private final MTSUralPersistentTrafficController outer;

        public TCPersistenceController(MTSUralPersistentTrafficController outer)
        {
            this.outer = outer;
            started = false;
            // 60 * 1000 = 60000 ms, so one pass runs per minute unless the thread is woken early.
            pollingInterval = 60*1000L;
            monitor = new Object();
            shutmonitor = new Object();
            cacheSaveEnabled = true;
            isShutdownHook = false;
            setName("TCPersistenceController");
            if (Logger.isInfoEnabled()) Logger.info(getName()+" use default polling interval: "+pollingInterval+" millis");
            if (Logger.isInfoEnabled()) Logger.info(getName()+" created.");
        }

        public void startService()
        {
            started = true;
            if (Logger.isInfoEnabled()) Logger.info(getName()+" started.");
            start();
        }

        public void stopService()
        {
            // shutmonitor is held from before started is cleared until wait() releases it, and
            // run() must take shutmonitor to notify, so that notify cannot fire before this wait
            // begins.
            synchronized (shutmonitor) {
                synchronized (monitor) {
                    started = false;

                    monitor.notifyAll();
                }
                try {
                    shutmonitor.wait();
                }
                catch (InterruptedException e) {
                    Logger.warn(getName() + " shutting down exception:", e);
                }
            }
        }

        public boolean isStarted()
        {
            return started;
        }

        public boolean isShutdownHook()
        {
            return isShutdownHook;
        }

        public void setShutdownHook(boolean shutdownHook)
        {
            isShutdownHook = shutdownHook;
        }

        public void run()
        {
            for (;;) {
                // The hook does not reload config, because it only saves once at exit. A failed
                // reload keeps the criteria loaded before, and saving and polling go on.
                if (!isShutdownHook) try {
                    outer.loadConfig();
                } catch (IllegalArgumentException e) {
                    Logger.warn(getName() + ": " + e.getMessage());
                }
                else if (Logger.isInfoEnabled()) Logger.info(getName()+" shutdown");

                // A null or empty cache is not written, so the file for the rdate keeps its last
                // saved contents.
                if (cacheSaveEnabled && outer.cache != null && outer.cache.size() > 0) {
                    File cacheFile = new File(outer.getCacheFileName());
                    if (Logger.isInfoEnabled())
                        Logger.info("Saving traffic controller cache into "+cacheFile.getPath());
                    try {
                        outer.saveObject(outer.cache, cacheFile);
                    } catch (IOException e) {
                        Logger.error("IO Error while saving traffic controller cache: "+e,e);
                        // After the first failed save, this instance never tries to save again.
                        cacheSaveEnabled = false;
                        Logger.warn("Traffic controller cache saving disabled!");
                    }
                } else if (!cacheSaveEnabled) {
                    if (Logger.isDebugEnabled())
                        Logger.debug("Traffic controller disabled");

                } else if (Logger.isDebugEnabled()) Logger.debug("Traffic controller cache is empty");


                if (!isShutdownHook) {
                    synchronized (monitor) {
                        if (started) {
                            try {
                                // If stopService wakes the wait early, continue still runs one
                                // more reload and save before started is checked again; an
                                // interrupt just starts the next pass.
                                monitor.wait(pollingInterval);
                            }
                            catch (InterruptedException e) {
                                if (Logger.isDebugEnabled()) Logger.debug(getName()+" was interrupted.", e);
                            }
                            continue;
                        }
                    }
                    // Reached only after started has been cleared; this wakes the caller blocked
                    // in stopService.
                    synchronized (shutmonitor) {
                        shutmonitor.notifyAll();
                    }
                    break;
                }
                else {
                    // the shutdown hook saves the cache once and finishes
                    break;
                }
            }
        }


    }
    
}
