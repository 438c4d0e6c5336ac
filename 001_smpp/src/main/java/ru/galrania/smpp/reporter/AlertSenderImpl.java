/*
 * Sends email alerts when a named connector has been disconnected, choosing recipients from a
 * schedule file that is reloaded while the program runs. The constructor reads a properties
 * resource, checks that the required keys are present, then builds a ConfigLoader that parses the
 * schedule and stores it straight into this object's schedule field. The loader is then started as
 * a thread that re-parses the file whenever its modification time advances. sendAlert asks the
 * current schedule for the rows that match the connector, weekday, hour and outage length, gathers
 * those rows' addresses and sends one message through a JavaMail session built from the same
 * properties.
 */
package ru.galrania.smpp.reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;

public class AlertSenderImpl implements AlertSender
{
    private static final Category Log = Category.getInstance(AlertSenderImpl.class);
    /**
     * Holds both the required keys checked below and the mail.smtp.* settings that
     * Session.getInstance reads.
     */
    private Properties config = null;
    // the top-level schedule, not the nested stub class below
    private ru.galrania.smpp.reporter.AlertSchedule schedule= null;
    private Session session = null;
    private SimpleDateFormat sdf = null;

    public AlertSenderImpl(final String propFileName)
        throws IllegalArgumentException
    {
        super();

        this.schedule = null;
        this.sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // A missing resource makes the stream null, so load fails; that failure and any read error
        // leave as IllegalArgumentException.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(propFileName)) {
            this.config = new Properties();
            this.config.load(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not load properties file. The reason is: " + e.toString());
        }
        if (this.config.getProperty("mail.smtp.host") == null)
            throw new IllegalArgumentException("'mail.smtp.host' property not specified.");
        if (this.config.getProperty("sender.address") == null)
            throw new IllegalArgumentException("'sender.address' property not specified.");
        if (this.config.getProperty("message.title") == null)
            throw new IllegalArgumentException("'message.title' property not specified.");
        if (this.config.getProperty("message.body") == null)
            throw new IllegalArgumentException("'message.body' property not specified.");
        if (this.config.getProperty("alert.cofiguration") == null)
            throw new IllegalArgumentException("'alert.cofiguration' property not specified.");

        // A missing or non-numeric value leaves 0 here, and ConfigLoader then raises it to its
        // 60000 ms minimum.
        long checkInterval = 0;
        try {
            checkInterval = Long.parseLong(config.getProperty("check.interval"));
        } catch (Exception e) {
            Log.warn("'check.interval' invalid, use default.", e);
        }

        final ConfigLoader cl = new ConfigLoader(this, this.config.getProperty("alert.cofiguration"), checkInterval);
        // The first load runs synchronously so that a bad schedule fails the constructor before
        // the polling thread exists; the only sign of success is that loadConfig has written
        // owner.schedule.
        cl.loadConfig();
        if (this.schedule == null)
            throw new IllegalArgumentException("Config loading failed.");
        // After a successful first load, the stored modification time equals the file's, so the
        // thread reloads only after the file changes.
        cl.start();

        this.session = Session.getInstance(this.config, null);
        this.session.setDebug(true);
    }

    public void setSchedule(final ru.galrania.smpp.reporter.AlertSchedule schedule)
    {
        this.schedule = schedule;
    }

    /** A found connector is not alerted; a lost one is, by its disconnection time. */
    public boolean sendAlert(final String name, final ConnectionStatus status)
    {
        return status.getDisconnectionReason() != -1 && sendAlert(name, status.getDisconnectionTime());
    }

    public boolean sendAlert(final String name, final long disconnectedTime)
    {
        long now = System.currentTimeMillis();
        final List addresses = new LinkedList();
        // Calendar weekdays run from 1 (Sunday) to 7, and the hour is shifted to 1..24, so 14:30
        // is passed as 15; the outage length is given in milliseconds, and each returned index
        // selects a row whose addresses are collected.
        for (Iterator i = this.schedule.getList(name, Calendar.getInstance().get(Calendar.DAY_OF_WEEK), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1, now-disconnectedTime, false).iterator(); i.hasNext();)
            addresses.addAll(this.schedule.getRow(((Integer) i.next()).intValue()).getList());
        // With no matching recipients nothing is sent and the caller gets false.
        if (addresses == null || addresses.size() == 0)
            return false;

        try {
            final Message msg = new MimeMessage(session);
            msg.setSentDate(new Date());
            // Every collected address must be an InternetAddress, or the array conversion throws
            // inside the try.
            msg.setRecipients(Message.RecipientType.TO, (InternetAddress[])addresses.toArray(new InternetAddress[0]));
            msg.setSubject(config.getProperty("message.title"));
            // The body pattern receives the connector name as {0} and the disconnection time as
            // {1}, formatted as, for example, 05/03/2024 14:07:09.
            final Object[] bodyArgs = { name, this.sdf.format(new Date(disconnectedTime))};
            msg.setText(MessageFormat.format(config.getProperty("message.body"), bodyArgs));
            msg.setFrom(new InternetAddress(config.getProperty("sender.address")));
            Transport.send(msg);
        } catch (Exception e) {
            Log.error("sendAlert failed.", e);
        }

        // Once recipients were found, true is returned whether or not Transport.send succeeded.
        return true;
    }

    /**
     * Every method here returns 0; sendAlert works through the top-level AlertSchedule type
     * instead.
     */
    class AlertSchedule
    {
        public long getInactivityInterval()
        {
            return 0;
        }

        public long getInactivityInterval(int day)
        {
            return 0;
        }
        public long getInactivityInterval(int day, int hour)
        {
            return 0;
        }
    }

    static class ConfigLoader extends Thread
    {
        private final AlertSenderImpl owner;
        private boolean started = false;
        private long checkInteraval = 60000;
        /**
         * -1 sits below any value lastModified can return, so the first check in run sees the file
         * as changed unless a load has already succeeded.
         */
        private long lastModificationTime = -1;
        private File configFile = null;

        ConfigLoader(final AlertSenderImpl owner, final String configFileName, final long checkInterval)
            throws IllegalArgumentException
        {
            super();

            this.owner = owner;
            this.started = false;
            this.checkInteraval = 60000;
            this.lastModificationTime = -1;
            this.configFile = null;
            long interval;

            try {
                // The resource must resolve to a URI that java.io.File accepts; a missing resource
                // gives a null URL, which is caught and reported.
                this.configFile = new File(this.getClass().getClassLoader().getResource(configFileName).toURI());
                // Intervals at or below one minute are raised to 60000 ms, so 30000 becomes 60000
                // and 120000 stays.
                interval = (checkInterval > 60000) ? checkInterval : 60000;
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not get config file. The reason is: " + e.getMessage());
            }
            this.checkInteraval = interval;
        }

        public void run()
        {
            started = true;
            // Runs until shutdown clears the flag; an interrupted sleep is ignored and polling
            // continues.
            while (started) {
                if (configFile.lastModified() > lastModificationTime) {
                    loadConfig();
                }
                try { sleep(checkInteraval); } catch (InterruptedException e) {}
            }
        }

        public void shutdown()
        {
            started = false;
        }

        void loadConfig()
        {
            try {
                final BufferedReader br = new BufferedReader(new FileReader(configFile));
                String line = null;
                // The schedule is read whole before the owner gets it, so alerts sent meanwhile
                // see the previous one.
                final ru.galrania.smpp.reporter.AlertSchedule schedule = new ru.galrania.smpp.reporter.AlertSchedule();
                while ((line = br.readLine()) != null) {
                    // Only a # in the very first column marks a comment, because the test runs on
                    // the untrimmed line.
                    if (line.startsWith("#") || line.trim().equals("")) {
                        continue;
                    }
                    try {
                        // A row that AlertScheduleRow rejects is logged and skipped, and the rest
                        // of the file still loads.
                        schedule.addRow(new AlertScheduleRow(line.trim()));
                    } catch (IllegalArgumentException e) {
                        Log.warn("Row " + line.trim() + " ignored", e);
                    }
                }
                br.close();
                // A file whose rows were all skipped counts as a failed load.
                if (schedule.getRowsCount() == 0) {
                    throw new Exception("Schedule is empty.");
                }
                owner.schedule = schedule;

                // The time is recorded only after success, so a file that fails to load is tried
                // again on each poll until it loads.
                lastModificationTime = configFile.lastModified();
                Log.info("Config loaded.");
            } catch (Exception e) {
                // A failure keeps the previous schedule; after a failed first load the owner has
                // none.
                Log.error("Could not load config.", e);
            }
        }
    }
}
