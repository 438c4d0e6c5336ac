/*
 * Limits how many requests each subscriber may send to a configured service within a time window,
 * using rules read from a classpath config file. init loads the rules and starts a thread that
 * re-reads the file every minute while it is unchanged-or-changed. checkMessage finds the rule by
 * destination address and counts messages per source/destination pair in a two-level map that is
 * discarded whenever the rdate advances. Once the count passes the rule's barrier, only USSD
 * session-start requests are rejected, and only the first rejection carries the notification text.
 * The rule map is replaced as a whole on each reload.
 */
package ru.galrania.smpp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

public class MTSUralSessionTrafficController extends AbstractTrafficController
{
    private static final Category Logger = Category.getInstance(MTSUralTrafficController.class);

    /**
     * Maps source address to a map of destination address to TrafficControllerCacheObject; it is
     * protected so that the persistent subclass can save and restore it.
     */
    protected HashMap cache = null;
    /**
     * It is swapped for a fully built map, so checkMessage sees either the old rule set or the new
     * one, never a half-filled map.
     */
    private volatile HashMap criterias = null;
    /**
     * Starting at -1, which is below any non-negative rdate, makes the first checked message build
     * a fresh cache.
     */
    protected long lastRdate = -1;
    protected String configFileName = null;
    /**
     * The modification time of the last loaded file; -1 forces the first load.
     */
    private long configModificationTime = -1;

    public void init(String configFileName) throws IllegalArgumentException
    {
        this.configFileName = configFileName;
        loadConfig();
        TCConfigController configController = new TCConfigController(this);
        configController.startService();
    }

    protected void loadConfig() throws IllegalArgumentException
    {
        File configFile = null;
        try {
            // File(URI) accepts only file: URIs, so a config packed inside a jar fails here, and a
            // missing resource fails with a NullPointerException; both are rethrown as
            // IllegalArgumentException.
            configFile = new File(getClass().getClassLoader().getResource(configFileName).toURI());

            if (configModificationTime == configFile.lastModified()) {
                return;
            } else {
                // The timestamp is stored before parsing, so a file that then fails to load is not
                // retried until it is modified again.
                configModificationTime = configFile.lastModified();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not get config file: "+e.getMessage());
        }
        if (Logger.isInfoEnabled()) Logger.info("Load config from: " + configFile.getName() + " ...");
        HashMap _criterias = null;
        BufferedReader br = null;
        try {
            _criterias = new HashMap();
            br = new BufferedReader(new FileReader(configFile));
            String line = null;
            TrafficControllerCriteria criteria = null;
            while ((line = br.readLine()) != null) {
                // Only lines whose very first character is '#' count as comments; a line that
                // fails criteria.init is logged and skipped without failing the whole load.
                if (!line.startsWith("#") && !line.trim().equals("")) {

                    try {
                        criteria = new TrafficControllerCriteria();
                        criteria.init(line);

                        // Rules are keyed by service, so for a repeated service the later line
                        // replaces the earlier one.
                        TrafficControllerCriteria oldCriteria = (TrafficControllerCriteria) _criterias.put(criteria.getService(), criteria);

                        if (Logger.isInfoEnabled()) Logger.info("Added barrier: service: " + criteria.getService() + "; barrier: " + criteria.getBarrier()+
                                ";interval: "+criteria.getInterval()+"; error: "+criteria.getErrorCode()+"; text: "+criteria.getText());
                        if (oldCriteria != null) {
                            Logger.warn("This barrier replace previous one: service: " + oldCriteria.getService() + "; barrier: " + oldCriteria.getBarrier()+
                                    ";interval: "+oldCriteria.getInterval()+"; error: "+oldCriteria.getErrorCode()+"; text: "+oldCriteria.getText());
                        }
                    } catch (IllegalArgumentException e) {
                       Logger.warn("Barrier "+line.trim()+" ignored", e);
                    }
                }
            }

            br.close();
            // The new map is published only after the whole file is read; on any exception,
            // criterias keeps the rules it had before.
            criterias = _criterias;
            if (Logger.isInfoEnabled()) Logger.info("Config loaded.");
        } catch (Exception e) {
            Logger.error("Config loading failed.", e);
            if (br != null) try {
                br.close();
            } catch (IOException f) {
            }
            throw new IllegalArgumentException("Could not read config from " + configFile.getName() + ": " +e.getMessage());
        }
    }


    public TrafficControllerCheckResponse checkMessage(Message message)
    {
        // With no rules, nothing is counted and the cache is not rolled over.
        if (criterias == null || criterias.isEmpty()) {
            return new TrafficControllerCheckResponse(0, null);
        }

        // When the rdate advances, every subscriber's counts are dropped at once rather than one
        // by one.
        if (lastRdate < getCurrentRdate()) {
            if (Logger.isInfoEnabled()) Logger.info("Clear cache.");
            cache = new HashMap(50000);
            lastRdate = getCurrentRdate();
        }

        // The configured service key is matched against the message's destination address.
        TrafficControllerCriteria criteria = (TrafficControllerCriteria) criterias.get(message.getDestinationAddress());
        if (criteria == null || !criteria.isControlMessage(message)) {
            return new TrafficControllerCheckResponse(0, null);
        }

        HashMap abonentCache = (HashMap) cache.get(message.getSourceAddress());

        TrafficControllerCacheObject co = null;
        if (abonentCache == null || !abonentCache.containsKey(message.getDestinationAddress())) {
            if (abonentCache == null) {
                abonentCache = new HashMap();
            }

            co = new TrafficControllerCacheObject(message, criteria.getInterval());
            abonentCache.put(message.getDestinationAddress(), co);
            cache.put(message.getSourceAddress(), abonentCache);
            // The size counts distinct source addresses; going over 10000 only logs a warning and
            // is not a limit.
            if (cache.size() > 10000) Logger.warn("WARNING! Cache size is more then 10000!");
        } else {
            co = (TrafficControllerCacheObject) abonentCache.get(message.getDestinationAddress());
            // Inside the entry's interval the count is advanced; once the interval has passed, the
            // entry starts a new window.
            if (co.isCurrent()) {
                co.update();
            } else {
                co.reset();
            }
        }

        // For example, with a barrier of 3, counts 1 to 3 pass here and a count of 4 goes on to
        // the rejection check.
        if (co.getCounter() <= criteria.getBarrier()) {
            return new TrafficControllerCheckResponse(0, null);
        }

        // only the start of a USSD session is rejected
        if (message.hasUssdServiceOp() && message.getUssdServiceOp() == MessageData.USSD_OP_PROC_SS_REQ_IND)
        {
            if (Logger.isInfoEnabled()) Logger.info("TrafficController rejects request from: " + co.getSource() +
                    " to : " + co.getDestination() +
                    "; date: " + co.getRdate() +
                    "; counter=" + co.getCounter() +
                    "; status=" + criteria.getErrorCode() +
                    (!co.isNotified() ? "; SMS="+criteria.getText() : ""));
            // The notified flag on the entry means the text is returned only on the first
            // rejection; later rejections carry the error code alone.
            if (!co.isNotified()) {
                co.notified();
                return new TrafficControllerCheckResponse(criteria.getErrorCode(), criteria.getText());
            } else {
                return new TrafficControllerCheckResponse(criteria.getErrorCode(), null);
            }
        }
        else
        {
            // The request is over the barrier but is not a session start, so it passes, even
            // though its message still advanced the counter above.
            if (Logger.isInfoEnabled()) Logger.info("TrafficController lets request pass (not start of session)." +
                    " Request from: " + co.getSource() +
                    " to : " + co.getDestination() +
                    "; date: " + co.getRdate() +
                    "; counter=" + co.getCounter() +
                    "; status=" + criteria.getErrorCode() +
                    (!co.isNotified() ? "; SMS="+criteria.getText() : ""));
        }
        return new TrafficControllerCheckResponse(0, null);
    }

    /**
     * Runs the same wait and stop handshake as the persistence thread, but each pass only calls
     * loadConfig.
     */
    static class TCConfigController extends Thread
    {
        private boolean started;
        private long pollingInterval;
        private Object monitor;
        private Object shutmonitor;
        private final MTSUralSessionTrafficController outer;

        public TCConfigController(MTSUralSessionTrafficController outer)
        {
            this.outer = outer;
            started = false;
            pollingInterval = 60*1000L;
            monitor = new Object();
            shutmonitor = new Object();
            setName("TCConfigController");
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
            // shutmonitor is held until wait() releases it, so run()'s notifyAll cannot fire
            // before this call is waiting.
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

        public void run()
        {
            for (;;) {
                // This re-reads the config only if the file's modification time has changed. A
                // failed reload keeps the criteria loaded before, and polling goes on.
                try {
                    outer.loadConfig();
                } catch (IllegalArgumentException e) {
                    Logger.warn(getName() + ": " + e.getMessage());
                }

                synchronized (monitor) {
                    if (started) {
                        try {
                            monitor.wait(pollingInterval);
                        }
                        catch (InterruptedException e) {
                            if (Logger.isDebugEnabled()) Logger.debug(getName()+" was interrupted.", e);
                        }
                        continue;
                    }
                }
                synchronized (shutmonitor) {
                    shutmonitor.notifyAll();
                }
                break;
            }
        }
    }
}
