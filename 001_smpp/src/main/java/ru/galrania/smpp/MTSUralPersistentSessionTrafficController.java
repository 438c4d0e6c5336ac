/*
 * Adds persistence across restarts to the session traffic controller's cache. init loads the
 * config, restores the cache from today's serialized file if that file exists, and starts two
 * TCPersistenceController threads. One reloads the config and saves the cache every 60000 ms. The
 * other is a JVM shutdown hook that saves once at exit. Files are written and read with Java
 * serialization through saveObject and readObject.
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

public class MTSUralPersistentSessionTrafficController  extends MTSUralSessionTrafficController {
    private static final Category Logger = Category.getInstance(MTSUralPersistentTrafficController.class);


    /**
     * If loadConfig throws, no cache is restored and no thread is started.
     */
    public void init(final String configFileName) throws IllegalArgumentException {
        this.configFileName = configFileName;
        loadConfig();

        // Only today's file is checked, so a cache saved on an earlier day is ignored after a
        // restart.
        final File cach = new File(getCacheFileName());
        if (cach.exists()) {
            // try to load existent cache
            try {
                if (Logger.isInfoEnabled()) {
                    Logger.info("Loading traffic controller cache from " + cach.getPath());
                }
                // readObject returns null when the file vanished between exists and opening. cache
                // is then left null and lastRdate is not set.
                cache = (HashMap) readObject(cach);
            } catch (IOException e) {
                Logger.error("Error while trying to load traffic controller cache, using empty: " + e, e);
                // A failed or foreign file is replaced by an empty map with initial capacity
                // 50000; the file itself is left as is until the next save.
                cache = new HashMap(50000);
            } catch (ClassCastException e) {
                Logger.error("Error while trying to load traffic controller cache, using empty: " + e, e);
                cache = new HashMap(50000);
            }
            // The restored counts belong to today, so the first message must not clear them.
            if (cache != null) lastRdate = getCurrentRdate();
        }

        // Periodic config reload and cache saving
        final TCPersistenceController persistenceController = new TCPersistenceController(this);
        persistenceController.startService();

        // Cache persistense on shutdown
        final TCPersistenceController cachePersistenceController = new TCPersistenceController(this);
        cachePersistenceController.setShutdownHook(true);
        Runtime.getRuntime().addShutdownHook(cachePersistenceController);
    }

    /**
     * The path is relative to the working directory, as traffic/traffic.cache.<yyyymmdd>. The
     * traffic directory has to exist, because opening the file there fails otherwise, and the
     * IOException then turns off saving in TCPersistenceController.
     */
    protected String getCacheFileName() {
        return "traffic/traffic.cache." + getCurrentRdate();
    }

    /**
     * Serializes obj into file, replacing any earlier contents. A null file, or a failure to open,
     * throws IOException to the caller.
     */
    protected void saveObject(final Object obj, final File file) throws IOException {
        if (file == null) {
            throw new IOException("Invalid file argument: " + file);
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(file.getAbsolutePath());
            oos = new ObjectOutputStream(new BufferedOutputStream(fos));
        } catch (IOException e) {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException f) {
                }
            }
            throw e;
        }
        try {
            oos.writeObject(obj);
            if (Logger.isInfoEnabled()) {
                Logger.info("Object saved to filestore.");
            }
        } finally {
            // Runs even when writeObject fails; an exception from flush or close then replaces the
            // one from the write.
            oos.flush();
            oos.close();
        }

    }

    /**
     * Deserializes one object from file. Returns null when the file cannot be found. A class
     * missing from the classpath becomes an IOException naming the file. The object stream is
     * closed in the finally block.
     */
    protected Object readObject(final File file) throws IOException {
        if (file == null) {
            throw new IOException("Invalid file argument: " + file);
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            fis = new FileInputStream(file.getAbsolutePath());
            final BufferedInputStream bis = new BufferedInputStream(fis);
            ois = new ObjectInputStream(bis);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException f) {
                }
                ois = null;
            }
            // A header that cannot be read leaves ois null, with the file still open.
            try {
                fis.close();
            } catch (IOException f) {
            }
            throw e;
        }
        try {
            try {
                // Returns whatever type the file holds; init casts it to HashMap and handles a
                // ClassCastException.
                obj = ois.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException("Invalid object in file: " + file.getName());
            }
            if (Logger.isDebugEnabled()) {
                Logger.debug("Object readed from filestore");
            }
            return obj;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException f) {
                }
            }
        }
    }

    /**
     * Thread that on each pass reloads the owner's config, unless it is the shutdown hook, and
     * saves the owner's cache when it is non-empty. A normal instance repeats every
     * pollingInterval until stopService; the hook instance makes a single pass.
     */
    static class TCPersistenceController extends Thread {

        private boolean started;
        private long pollingInterval;
        private Object monitor;
        private Object shutmonitor;
        /**
         * Cleared for good on the first failed save; later passes only log.
         */
        private boolean cacheSaveEnabled;
        private final MTSUralPersistentSessionTrafficController owner;

        /**
         * Must be set before the thread starts, since run reads it to choose single-pass mode.
         */
        private boolean isShutdownHook;

        public TCPersistenceController(final MTSUralPersistentSessionTrafficController owner) {
            this.owner = owner;
            this.started = false;
            this.pollingInterval = 60000;
            this.monitor = new Object();
            this.shutmonitor = new Object();
            this.cacheSaveEnabled = true;
            this.isShutdownHook = false;
            setName("TCPersistenceController");
            if (Logger.isInfoEnabled()) {
                Logger.info(getName() + " use default polling interval: " + pollingInterval + " millis");
            }
            if (Logger.isInfoEnabled()) {
                Logger.info(getName() + " created.");
            }
        }

        public void startService() {
            this.started = true;
            if (Logger.isInfoEnabled()) {
                Logger.info(getName() + " started.");
            }
            start();
        }

        /**
         * Blocks until run has ended. The wait starts while shutmonitor is still held, so the
         * final notifyAll in run cannot come before it.
         */
        public void stopService() {
            synchronized (shutmonitor) {
                synchronized (monitor) {
                    started = false;
                    monitor.notifyAll();
                }
                try {
                    shutmonitor.wait();
                } catch (InterruptedException e) {
                    Logger.warn(getName() + " shutting down exception:", e);
                }
            }
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isShutdownHook() {
            return isShutdownHook;
        }

        public void setShutdownHook(boolean shutdownHook) {
            isShutdownHook = shutdownHook;
        }

        public void run() {
            while (true) {
                // The shutdown hook skips config reload and only saves. A failed reload keeps the
                // criteria loaded before, and saving and polling go on.
                if(!isShutdownHook) {
                    try {
                        owner.loadConfig();
                    } catch (IllegalArgumentException e) {
                        Logger.warn(getName() + ": " + e.getMessage());
                    }
                }
                else {
                    if (Logger.isInfoEnabled()) {
                        Logger.info(getName() + " shutdown");
                    }
                }

                // A null or empty cache is not written, so an existing file keeps its earlier
                // contents.
                if (cacheSaveEnabled && owner.cache != null && owner.cache.size() > 0) {
                    // The name is recomputed on every pass, so once the day changes, saves go to
                    // the new day's file.
                    final File cach = new File(owner.getCacheFileName());
                    if (Logger.isInfoEnabled()) {
                        Logger.info("Saving traffic controller cache into " + cach.getPath());
                    }
                    try {
                        owner.saveObject(owner.cache, cach);
                    } catch (IOException e) {
                        Logger.error("IO Error while saving traffic controller cache: " + e, e);
                        cacheSaveEnabled = false;
                        Logger.warn("Traffic controller cache saving disabled!");
                    }
                } else if (!cacheSaveEnabled) {
                    if (Logger.isDebugEnabled())
                        Logger.debug("Traffic controller disabled");
                } else if (Logger.isDebugEnabled()) {
                    Logger.debug("Traffic controller cache is empty");
                }
                if(!isShutdownHook) {
                    synchronized (monitor) {
                        // Only an instance started through startService waits here. An instance
                        // started any other way ends after its first pass.
                        if (started) {
                            try {
                                monitor.wait(pollingInterval);
                            } catch (InterruptedException e) {
                                if (Logger.isDebugEnabled()) {
                                    Logger.debug(getName() + " was interrupted.", e);
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
                else {
                    // the shutdown hook saves the cache once and finishes
                    break;
                }
            }
            synchronized (shutmonitor) {
                shutmonitor.notifyAll();
            }
        }
    }
}
