/*
 * Broadcasts one stored inform message to every phone returned by a configured query, one
 * recipient per call of execute, as a repeating task. init loads a properties resource, checks
 * that the connection pool answers and keeps the SQL texts. execute keeps the current message and
 * the abonents still to be sent in fields across calls. When the list runs out, it deletes the
 * message row and records the start and end minutes of the dispatch. Each database helper takes
 * its own pooled connection and releases it through closeTransaction.
 */
package ru.galrania.smpp.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.InitializationException;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.OutgoingQueueProxy;
import ru.galrania.smpp.ReiterationTask;
import ru.galrania.smpp.ReiterationTaskException;
import ru.galrania.smpp.Response;
import ru.galrania.smpp.util.DBConnectionManager;

public class Informer implements ReiterationTask{
    private final static Category Logger = Category.getInstance(Informer.class);
    /**
     * Minute-precision pattern; registerDispatchTime parses its output as a 12-digit long, so
     * seconds are dropped.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Defaults hold until init overrides them; init never lets the period drop below one minute.
     */
    private long reiterationInterval = 60000L;
    private long sendInterval = 200L;
    /**
     * When true, execute marks each outgoing message with esm_class 2.
     */
    private boolean transactionalMode = true;

    /**
     * Kept so getAbonents can reload the same resource to read sql.select.phones, which is not
     * held in a field.
     */
    private String configFile = null;
    private String poolName = null;
    private String delMessage = null;
    private String getMessage = null;
    private String registerDispatch = null;

    private String sourceAddress = null;

    /**
     * State carried between execute calls: the message being broadcast, the abonents not yet sent
     * to, and the millisecond time its dispatch began; a null message means no broadcast is in
     * progress.
     */
    private InformMessage message = null;
    private List abonents = null;
    private long start = 0L;

    public Informer() {
    }
    public void init(final String configFile) throws InitializationException {
        {
            Properties config = null;
            // The config name is a classpath resource, looked up through this class's loader.
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(configFile)) {
                config = new Properties();
                config.load(in);
                // Stored only after a successful load.
                this.configFile = configFile;
            } catch (final IOException e) {
                Logger.error("Could not load configuration from " + configFile, e);
            }

            // Values below a minute are raised, so 30000 becomes 60000.
            reiterationInterval = Long.parseLong(config.getProperty("reiteration.interval", "60000"));
            if (reiterationInterval < 60000L)
                reiterationInterval = 60000L;
            sendInterval = Long.parseLong(config.getProperty("send.interval", "200"));
            // Out-of-range values fall back to the default rather than being clamped: 1500 and -5
            // both become 200.
            if (sendInterval < 0L || sendInterval > 1000L)
                sendInterval = 200L;

            sourceAddress = config.getProperty("source.address", "");
            if (sourceAddress.length() == 0)
                throw new InitializationException("\"source.address\" not specified.");

            // Matching trims and ignores case, so " False " or "NO" turn transactional mode off.
            // "1", "yes", "true", a missing key or any other value leave it on.
            if (config.getProperty("transactional.mode") == null) {
                if (Logger.isInfoEnabled())
                    Logger.info("\"transactional.mode\" not specified. Use transactional send by defaul.");
            }
            else if (config.getProperty("transactional.mode").trim().equals("0")
                    || config.getProperty("transactional.mode").trim().toLowerCase().equals("no")
                    || config.getProperty("transactional.mode").trim().toLowerCase().equals("false")) {
                transactionalMode = false;
                if (Logger.isInfoEnabled())
                    Logger.info("Send mode is non transactional.");
            }
            else if (config.getProperty("transactional.mode").trim().equals("1")
                    || config.getProperty("transactional.mode").trim().toLowerCase().equals("yes")
                    || config.getProperty("transactional.mode").trim().toLowerCase().equals("true")) {
                if (Logger.isInfoEnabled())
                    Logger.info("Send mode is transactional.");
            }
            else if (Logger.isInfoEnabled())
                Logger.info("\"transactional.mode\" value is invalid: " + config.getProperty("transactional.mode") + ". Use transactional send by defaul.");

            poolName = config.getProperty("connection.pool.name", "");
            if (poolName.length() == 0)
                throw new InitializationException("\"connection.pool.name\" not specified.");
            // Takes one connection and releases it at once, only to prove at startup that the pool
            // answers; a failure aborts init.
            Connection connection = null;
            try {
                connection = DBConnectionManager.getInstance().getConnectionFromPool(poolName);
            } catch (final SQLException e) {
                throw new InitializationException("Could not get connection from pool " + poolName, e);
            } finally {
                // Runs on both paths; closeTransaction skips the null connection left when the
                // pool throws.
                closeTransaction(connection, null, null);
            }

            // All three statements are required, and each is checked only for an empty value, not
            // parsed.
            delMessage = config.getProperty("sql.delete.message", "");
            if (delMessage.length() == 0)
                throw new InitializationException("\"sql.delete.message\" not specified.");
            getMessage = config.getProperty("sql.select.message", "");
            if (getMessage.length() == 0)
                throw new InitializationException("\"sql.select.message\" not specified.");
            registerDispatch = config.getProperty("sql.register.dispatch", "");
            if (registerDispatch.length() == 0)
                throw new InitializationException("\"sql.register.dispatch\" not specified.");

            if (Logger.isInfoEnabled())
                Logger.info(getName() + " initialized.");
        }
    }
    public String getName() {
        return "Informer";
    }
    public long getReiterationPeriod() {
        return reiterationInterval;
    }
    public long getSendInterval() {
        return sendInterval;
    }
    public void clearResources() {
    }
    /**
     * Returns true after queuing one message for one abonent. Returns false when there is no
     * message, when the abonent query fails, or when the broadcast has just finished. A list of n
     * abonents therefore takes n true calls, and the next call, finding the list empty, does the
     * cleanup.
     */
    public boolean execute(final OutgoingQueueProxy queueProxy) throws ReiterationTaskException {
        if (message == null) {
            message = getInformMessage();
            if (message == null)
                return false;
            if (Logger.isDebugEnabled())
                Logger.debug("Processing inform message from #" + sourceAddress + ". Message: " + message.getMsgEngString());
            // The start time is taken after the message is read but before the abonent query, so
            // the recorded dispatch time includes that query.
            start = System.currentTimeMillis();
            abonents = getAbonents();
            // A null list means the abonent query failed: the message stays and is read again on
            // the next run.
            if (abonents == null) {
                message = null;
                return false;
            }
        }
        // An empty list ends the run and deletes the message. If the delete throws, the executor
        // stops the task.
        if (abonents.size() == 0) {
            deleteInformMessage(message.getId());
            message = null;
            abonents = null;
            registerDispatchTime(start, System.currentTimeMillis());
            return false;
        }
        else {
            // Removing from the head keeps the query's order and shrinks the list toward the empty
            // case above.
            AbonentInfo abonent = (AbonentInfo)abonents.remove(0);
            if (Logger.isDebugEnabled())
                Logger.debug("Processing inform message from #" + sourceAddress + " to #" + abonent.getPhone() + ". Message: " + message.getMsgEngString());
            MessageData msg = new MessageData();
            msg.setSourceAddress(sourceAddress);
            msg.setDestinationAddress(abonent.getPhone());
            // Language 1 prefers the Russian text and falls back to English when it is null; every
            // other value prefers English and falls back to Russian.
            switch (abonent.getLanguage()) {
                case 1:
                    if( message.getMsgRus() != null )
                        msg.setMessageString(message.getMsgRusString());
                    else
                        msg.setMessageString(message.getMsgEngString());
                    break;
                default:
                    if( message.getMsgEng() != null )
                        msg.setMessageString(message.getMsgEngString());
                    else
                        msg.setMessageString(message.getMsgRusString());
                    break;
            }
            // esm_class 2 sets the SMPP messaging-mode bits to transaction (forward) mode.
            if (transactionalMode)
                msg.setEsmClass((byte)2);
            queueProxy.addOutgoingObject(new Response(0, new MessageData[]{ msg }));
            return true;
        }
    }
    private void deleteInformMessage(final long id) throws ReiterationTaskException {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = DBConnectionManager.getInstance().getConnectionFromPool(poolName);
            stmt = connection.prepareStatement(delMessage);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            // Commits only when the pooled connection has auto-commit off; with auto-commit on,
            // the update is already final.
            if (!connection.getAutoCommit())
                connection.commit();
        } catch (final SQLException e) {
            Logger.fatal("Could not delete inform message #" + id, e);
            throw new ReiterationTaskException("Could not delete inform message #" + id, e);
        } finally {
            closeTransaction(connection, stmt, null);
        }
    }
    /**
     * Only the first row of the select is used, and its columns must be id, charset name, English
     * blob and Russian blob in that order. Any exception, including an I/O error while reading a
     * blob, is logged and yields null, which execute treats the same as no pending message.
     */
    private InformMessage getInformMessage() {
        InformMessage result = null;
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            connection = DBConnectionManager.getInstance().getConnectionFromPool(poolName);
            stmt = connection.prepareStatement(getMessage);
            rs = stmt.executeQuery();
            if (rs.next()) {
                final int id = rs.getInt(1);
                final String charsetName = rs.getString(2);
                final Blob msgEng = rs.getBlob(3);
                final Blob msgRus = rs.getBlob(4);
                // A null blob stays null so execute can fall back to the other language.
                result = new InformMessage(id, charsetName,
                    msgEng == null ? null : getContent(msgEng.getBinaryStream(), true),
                    msgRus == null ? null : getContent(msgRus.getBinaryStream(), true));
            }
        } catch (final Exception e) {
            Logger.error("Could not get inform message.", e);
            result = null;
        } finally {
            closeTransaction(connection, stmt, rs);
        }
        return result;
    }
    /**
     * Returns an empty list when the query yields no rows and null on any failure. execute relies
     * on that difference: for an empty list it sends nothing and deletes the message, but for null
     * it keeps the message. Column 1 is the phone and column 2 the language.
     */
    private List getAbonents() {
        List result = new LinkedList();
        Connection connection = null;
        PreparedStatement getPhones = null;
        ResultSet rs = null;
        // The phones query is read from the resource again on each call instead of from a field
        // set in init.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(configFile)) {
            final Properties config = new Properties();
            config.load(in);
            connection = DBConnectionManager.getInstance().getConnectionFromPool(poolName);
            getPhones = connection.prepareStatement(config.getProperty("sql.select.phones"));
            rs = getPhones.executeQuery();
            while (rs.next()) {
                final AbonentInfo abonentInfo = new AbonentInfo(rs.getString(1));
                // A failed language read only loses the language; the abonent is still added.
                try {
                    abonentInfo.setLanguage(rs.getInt(2));
                } catch (final SQLException e) {
                    Logger.warn("Could not read abonent #" + abonentInfo.getPhone() + " language.", e);
                }
                result.add(abonentInfo);
            }
        } catch (final Exception e) {
            Logger.error("Could not get abonents list.", e);
            result = null;
        } finally {
            closeTransaction(connection, getPhones, rs);
        }
        return result;
    }
    /**
     * Both bounds are sent as yyyyMMddHHmm numbers, so a start and stop within the same minute
     * give equal values. A failure is only logged, and the message has already been deleted by
     * then.
     */
    private void registerDispatchTime(final long start, final long stop) {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = DBConnectionManager.getInstance().getConnectionFromPool(poolName);
            stmt = connection.prepareStatement(registerDispatch);
            stmt.setLong(1, Long.parseLong(sdf.format(new Date(start))));
            stmt.setLong(2, Long.parseLong(sdf.format(new Date(stop))));
            stmt.executeUpdate();
            if (!connection.getAutoCommit())
                connection.commit();
        } catch (final SQLException e) {
            Logger.warn("Could not register dispatching.", e);
        } finally {
            closeTransaction(connection, stmt, null);
        }
    }
    /**
     * Copies the stream in 256-byte chunks until end of stream; a null stream gives null and an
     * empty one a zero-length array. With close set, the input is closed even when reading throws.
     */
    private byte[] getContent(final InputStream in, final boolean close) throws IOException {
        if (in == null)
            return null;
        ByteArrayOutputStream result = null;
        try {
            result = new ByteArrayOutputStream();
            final byte[] buf = new byte[256];
            int read;
            while ((read = in.read(buf)) != -1)
                result.write(buf, 0, read);
            return result.size() == 0 ? new byte[0] : result.toByteArray();
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (final IOException e) {
                    Logger.warn("Could not close ByteArrayOutputStream.", e);
                }
            if (close)
                try {
                    in.close();
                } catch (final IOException e) {
                    Logger.warn("Could not close InputStream.", e);
                }
        }
    }
    /**
     * Closes in reverse order of opening and logs each failure without stopping, so a failed
     * ResultSet close still lets the statement and connection be closed. Null arguments are
     * skipped.
     */
    private void closeTransaction(final Connection connection, final PreparedStatement stmt, final ResultSet rs) {
        if (rs != null)
            try {
                rs.close();
            } catch (final SQLException e) {
                Logger.warn("Could not close ResultSet.", e);
            }
        if (stmt != null)
            try {
                stmt.close();
            } catch (final SQLException e) {
                Logger.warn("Could not close PreparedStatement.", e);
            }
        if (connection != null)
            try {
                connection.close();
            } catch (final SQLException e) {
                Logger.warn("Could not close Connection.", e);
            }
    }
}
