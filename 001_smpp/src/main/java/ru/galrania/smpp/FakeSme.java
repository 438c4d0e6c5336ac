/*
 * Builds and starts a simulated SME process from one properties resource. The constructor loads
 * the config, checks the DB connection manager, creates the incoming queue by reflection, builds
 * the outgoing queue from timeout and retry settings, and starts its controller. It then creates
 * the fake multiplexor, engine, message listener and sender, and starts them. Last, it starts one
 * reiteration task per "reiteration.task.class." property. Each service is started before the
 * constructor returns. The multiplexor gets its listener, and the response listener gets the
 * sender's monitor, before those services start. main only calls the constructor.
 */
package ru.galrania.smpp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.galrania.smpp.network.FakeMessageListenerImpl;
import ru.galrania.smpp.network.FakeMessageSender;
import ru.galrania.smpp.network.FakeMultiplexor;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.network.OutgoingQueue;
import ru.galrania.smpp.network.OutgoingQueueController;
import ru.galrania.smpp.network.ResponseListenerImpl;
import ru.galrania.smpp.network.TextSlicersManager;
import ru.galrania.smpp.util.DBConnectionManager;
import ru.galrania.smpp.util.RegionManager;
import ru.galrania.smpp.util.Utils;
import ru.galrania.util.threads.ThreadsPool;

public class FakeSme {

    private static final Category Logger = Category.getInstance(FakeSme.class);

    /**
     * Only the config, DB manager and incoming queue steps turn failures into
     * InitializationException. Later parse errors, such as a bad fake.multiplexor.pollinginterval,
     * escape as unchecked exceptions. A reiteration task that fails is logged and skipped.
     */
    public FakeSme(final String globalConfig) throws InitializationException {

        Properties config;
        IncomingQueue inQueue = null;
        String inQueueClassName;
        OutgoingQueue outQueue;
        TextSlicersManager textSlicersManager;
        final FakeMultiplexor multiplexor;
        // try-with-resources closes the stream afterwards; when the stream is null there is
        // nothing to close, so only the NullPointerException from load is caught.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(globalConfig)) {
            config = new Properties();
            // The name is resolved as a classpath resource, not as a file path; a missing one gives
            // a null stream, which load rejects.
            config.load(in);
        } catch (IOException | NullPointerException e) {
            Logger.error("Exception occured during loading global configuration.", e);
            throw new InitializationException("Exception occured during loading global configuration.", e);
        }

        try {
            // The result is not kept. The call only makes start-up fail early when the DB
            // connection manager cannot be obtained.
            DBConnectionManager.getInstance();
        } catch (InitializationException e) {
            Logger.error("Could not get DB connection manager.", e);
            throw new InitializationException("Could not get DB connection manager.", e);
        }

        inQueueClassName = "ru.galrania.smpp.network.IncomingQueue";
        //init incoming queue
        try {
            inQueueClassName = config.getProperty("incoming.queue.class", "ru.galrania.smpp.network.IncomingQueue");
            // A blank value falls back to the default class, the same as an absent one.
            if (inQueueClassName.trim().equals("")) inQueueClassName = "ru.galrania.smpp.network.IncomingQueue";
        } catch (NullPointerException e) {
            Logger.warn("\"incoming.queue.class\" property not specified. Usage class: " + inQueueClassName);
        }
        try {
            // The class must have a public constructor taking Properties. Any failure stops
            // start-up.
            Class inQueueClass = Class.forName(inQueueClassName);
            Class[] inQueueClassParams = {Properties.class};
            Constructor inQueueClassConstructor = inQueueClass.getConstructor(inQueueClassParams);
            Object[] params = {config};
            inQueue = (IncomingQueue) inQueueClassConstructor.newInstance(params);
        } catch (Exception e) {
            Logger.error("Could not initialize IncomingQueue: " + inQueueClassName, e);
            throw new InitializationException("Could not initialize IncomingQueue: " + inQueueClassName, e);
        }

        // If Utils throws for this value, it stays 0 and only a warning is logged. The same holds
        // for retry.period and max.retries below, whose Utils defaults are 60000 and 1.
        long deliveryTimeout = 0;
        try {
            deliveryTimeout = Utils.getLongProperty(config, "delivery.timeout", 30000);
        } catch (NullPointerException e) {
            Logger.warn("\"delivery.timeout\" property not specified.");
        } catch (NumberFormatException e) {
            Logger.warn("\"delivery.timeout\" property is invalid: " + config.getProperty("delivery.timeout"));
        }

        long rePeriod = 0;
        try {
            rePeriod = Utils.getLongProperty(config, "retry.period", 60000);
        } catch (NullPointerException e) {
            Logger.warn("\"retry.period\" property not specified.");
        } catch (NumberFormatException e) {
            Logger.warn("\"retry.period\" property is invalid: " + config.getProperty("retry.period"));
        }

        int maxRetries = 0;
        try {
            maxRetries = Utils.getIntProperty(config, "max.retries", 1);
        } catch (NullPointerException e) {
            Logger.warn("\"max.retries\" property not specified.");
        } catch (NumberFormatException e) {
            Logger.warn("\"max.retries\" property is invalid: " + config.getProperty("max.retries"));
        }

        // The slicers read their own settings from the same properties before they go to the
        // outgoing queue.
        textSlicersManager = new TextSlicersManager();
        textSlicersManager.init(config);

        // The outgoing queue is built from the three values above, each either read from the
        // config or left at 0 after a logged error.
        outQueue = new OutgoingQueue(deliveryTimeout, rePeriod, maxRetries, textSlicersManager);

        // A missing or invalid polling interval leaves 0.
        long pollingInterval = 0;
        try {
            pollingInterval = Long.parseLong(config.getProperty("outqueue.controller.pollinginterval"));
        } catch (NullPointerException e) {
            Logger.warn("\"outqueue.controller.pollinginterval\" property not specified.");
        } catch (NumberFormatException e) {
            Logger.warn("\"outqueue.controller.pollinginterval\" property is invalid: " + config.getProperty("outqueue.controller.pollinginterval"));
        }
        // The controller service is started at once with the interval read above, before any
        // sender or listener exists.
        new OutgoingQueueController(outQueue, "OutgoingQueueController", pollingInterval).startService();

        // The polling interval defaults to 1000, and each of the four storage table and sequence
        // names is null when absent. A non-numeric polling value throws NumberFormatException out
        // of the constructor.
        multiplexor = new FakeMultiplexor(inQueue, Long.parseLong(config.getProperty("fake.multiplexor.pollinginterval", "1000")),
                config.getProperty("fake.multiplexor.incoming.message.sorage.table", null),
                config.getProperty("fake.multiplexor.incoming.message.sorage.sequence", null),
                config.getProperty("fake.multiplexor.outcoming.message.sorage.table", null),
                config.getProperty("fake.multiplexor.outcoming.message.sorage.sequence", null));


        ThreadsPool threadsPool = new ThreadsPool(config);
        RegionManager regionManager = RegionManager.getInstance(config);

        // The engine gets both queues, the threads pool and the region manager, and is started
        // before the multiplexor and sender.
        SmeEngine engine = new SmeEngine(config, inQueue, outQueue, threadsPool, regionManager);
        engine.startService();

        //setting message listener
        Set smscAddresses = new HashSet();
        // smsc.addresses must be present, since StringTokenizer needs a non-null string. It is
        // split on commas, so "a,b,a" gives the set {a, b}.
        StringTokenizer st = new StringTokenizer(config.getProperty("smsc.addresses"), ",");
        while(st.hasMoreTokens()) smscAddresses.add(st.nextToken());
        // Both check flags default to false when their properties are absent.
        multiplexor.setMessageListener(new FakeMessageListenerImpl(multiplexor, inQueue, smscAddresses,
                Utils.getBooleanProperty(config, "messagelistener.check.emptysourceaddr", false),
                Utils.getBooleanProperty(config, "messagelistener.check.binary", false)));

        //setting response listener
        ResponseListenerImpl responseListener = new ResponseListenerImpl(outQueue, inQueue);
        FakeMessageSender messageSender = new FakeMessageSender(multiplexor, outQueue, "FakeMessageSender",
                Utils.getLongProperty(config, "message.sender.pollinginterval", 10000L));
        // All sender settings are applied before startService below. throttled.error.delay
        // defaults to -1 and send.delay to 0.
        messageSender.enableSyncMode(Utils.getBooleanProperty(config, "enable.sync.mode", false));
        messageSender.setSyncSendTimeout(Utils.getLongProperty(config, "sync.mode.send.timeout", 10000L));
        messageSender.setThrottledErrorDelay(Utils.getLongProperty(config, "throttled.error.delay", -1));
        messageSender.setSendDelay(Utils.getLongProperty(config, "send.delay", 0L));
        // Shares the sender's send monitor with the response listener; this is done before either
        // the sender or the multiplexor starts.
        responseListener.setSendMonitor(messageSender.getSendMonitor());
        messageSender.startService();
        // The multiplexor starts last, after its message listener and the sender are in place.
        multiplexor.startService();

        //init reiteration tasks
        String reiterationTaskName;
        final String propertyPrefix = "reiteration.task.class.";
        // A key reiteration.task.class.daily gives the task name daily, whose config file name
        // comes from reiteration.task.config.file.daily. The class needs a public no-argument
        // constructor. Keys come in hash order, so the start order of tasks is not defined. One
        // failed task does not stop the others.
        for (Enumeration enumeration = config.keys(); enumeration.hasMoreElements();) {
            final String property = (String) enumeration.nextElement();
            if (property.startsWith(propertyPrefix)) {
                reiterationTaskName = property.substring(propertyPrefix.length());
                try {
                    final ReiterationTask reiterationTask = (ReiterationTask) Class.forName(config.getProperty(property)).newInstance();
                    reiterationTask.init(config.getProperty("reiteration.task.config.file." + reiterationTaskName));
                    new ReiterationTaskExecutor(outQueue, reiterationTask).startService();
                } catch (Exception e) {
                    Logger.warn("Reiteration task \"" + reiterationTaskName + "\" not started.", e);
                }
            }
        }
    }

    /**
     * Takes exactly one argument, the config resource name; any other count prints usage. A
     * start-up failure is reported on stderr with its stack trace.
     */
    public static void main(final String[] args) {

        if (args.length != 1) System.err.println("Use: java ru.galrania.smpp.FakeSme <global_config_file>");
        else try {
            new FakeSme(args[0]);
        } catch (InitializationException e) {
            System.err.println("Exception occured during runnig FakeSme: " + e.getMessage() + " See logs for details.");
            e.printStackTrace(System.err);
        }
    }
}
