/*
 * Background thread that reloads the alert schedule file when its modification time moves forward.
 * The run method polls every checkInteraval milliseconds and wakes early when stopService clears
 * started under monitor. It then signals on shutmonitor, and stopService blocks until that signal
 * arrives. Each load parses every non-comment line into a fresh AlertSchedule, skips rows that
 * fail to parse, and passes the schedule to the sender only if it is not empty.
 */
package ru.galrania.smpp.reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Category;

class ConfigLoader extends Thread
{
    private static final Category Logger = Category.getInstance(ConfigLoader.class);
    private boolean started;
    private long checkInteraval;
    /**
     * Starts at -1 so any real timestamp compares newer; it is updated only after a successful
     * load.
     */
    private long lastModificationTime;
    private File configFile;
    private Object monitor;
    private Object shutmonitor;
    private AlertSender sender;

    ConfigLoader(String configFileName, long checkInterval, AlertSender sender)
        throws IllegalArgumentException
    {
        started = false;
        checkInteraval = 60000L;
        lastModificationTime = -1L;
        configFile = null;
        monitor = new Object();
        shutmonitor = new Object();
        this.sender = null;
        try
        {
            // Resolves the file through the class loader URL; a missing resource ends as
            // IllegalArgumentException.
            configFile = new File(getClass().getClassLoader().getResource(configFileName).toURI());
            if (Logger.isInfoEnabled())
                Logger.info("Config file: " + configFile.getName());
        } catch (Exception e)
        {
            throw new IllegalArgumentException("Could not get config file. The reason is: " + e.getMessage());
        }
        // The poll interval is at least 60000 ms: 0 or 30000 become 60000, while 120000 is kept.
        checkInteraval = checkInterval <= 60000L ? 60000L : checkInterval;
        this.sender = sender;
        if (Logger.isInfoEnabled())
            Logger.info("ConfigLoader created.");
    }

    public void startService()
    {
        // Set before start() so the thread's first check does not exit at once.
        started = true;
        start();
        if (Logger.isInfoEnabled())
            Logger.info("ConfigLoader started.");
    }

    public void stopService()
    {
        // Holding shutmonitor before clearing started means run cannot reach its notifyAll until
        // this thread is already waiting, so the signal is not lost.
        synchronized (shutmonitor)
        {
            synchronized (monitor)
            {
                started = false;
                monitor.notifyAll();
            }
            try
            {
                shutmonitor.wait();
            } catch (InterruptedException e)
            {
                Logger.warn("ConfigLoader shutting down exception:", e);
            }
        }
        if (Logger.isInfoEnabled())
            Logger.info("ConfigLoader stopped.");
    }

    public void run()
    {
        do
        {
            if (!started)
                break;
            // Reloads only when the file timestamp is newer than the last successful load; a
            // failed load leaves it unchanged, so it is retried at each poll.
            if (configFile.lastModified() > lastModificationTime)
                loadConfig();
            synchronized (monitor)
            {
                // This is checked again under monitor, so a stop that lands between the top check
                // and wait() is seen instead of sleeping a full interval.
                if (!started)
                    break;
                try
                {
                    // The timed wait is the poll period; an interrupt is logged and the loop
                    // carries on.
                    monitor.wait(checkInteraval);
                } catch (InterruptedException e)
                {
                    if (Logger.isDebugEnabled())
                        Logger.debug("ConfigLoader was interrupted.", e);
                }
            }
        } while (true);
        // Wakes stopService, which is blocked on shutmonitor.
        synchronized (shutmonitor)
        {
            shutmonitor.notifyAll();
        }
    }

    protected void loadConfig()
    {
        if (Logger.isDebugEnabled()) Logger.debug("Load config ...");
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(configFile));
            String line = null;
            AlertSchedule _schedule = new AlertSchedule();
            while ((line = br.readLine()) != null)
            {
                // Only lines whose first character is "#" count as comments; an indented "#" line
                // is parsed as a row.
                if (line.startsWith("#") || line.trim().equals(""))
                    continue;
                try
                {
                    _schedule.addRow(new AlertScheduleRow(line.trim()));
                    if (Logger.isDebugEnabled())
                        Logger.debug("Row: " + line.trim() + " loaded");
                } catch (IllegalArgumentException e)
                {
                    Logger.warn("Row: " + line.trim() + " ignored", e);
                }
            }
            br.close();
            // An empty result is treated as a failure, so the current schedule stays in place.
            if (_schedule.getRowsCount() == 0)
                throw new Exception("Schedule is empty.");
            sender.setSchedule(_schedule);
            lastModificationTime = configFile.lastModified();
            if (Logger.isDebugEnabled()) Logger.debug("Config loaded.");
        } catch (Exception e)
        {
            // Errors are logged, not thrown; callers detect a failed first load by the sender's
            // schedule still being null.
            Logger.error("Config loading failed.", e);
        }
    }
}
