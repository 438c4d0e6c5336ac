/*
 * Starts an SMPP service from a classpath properties resource by wiring queues, a multiplexor,
 * listeners and background services in a fixed order inside the constructor. The incoming and
 * outgoing queues are the shared state: the engine, the message listener, the response listener,
 * the sender and every reiteration executor receive the same two instances. Listeners and the
 * statistics collector are attached to the multiplexor before it connects, and the message sender
 * starts only after the connection succeeds. Failures in required parts become
 * InitializationException; optional parts (statistics, traffic controller, reporter, reiteration
 * tasks) log a warning or error and startup continues.
 */
package ru.galrania.smpp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.galrania.smpp.network.FullStatisticsCollector;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.network.MessageListenerImpl;
import ru.galrania.smpp.network.MessageSender;
import ru.galrania.smpp.network.OutgoingQueue;
import ru.galrania.smpp.network.OutgoingQueueController;
import ru.galrania.smpp.network.ResponseListenerImpl;
import ru.galrania.smpp.network.TextSlicersManager;
import ru.galrania.smpp.reporter.AlertSender;
import ru.galrania.smpp.reporter.ConnectionsStatusReporter;
import ru.galrania.smpp.reporter.Log4jAlertSender;
import ru.galrania.smpp.util.DBConnectionManager;
import ru.galrania.smpp.util.RegionManager;
import ru.galrania.smpp.util.Utils;
import ru.galrania.util.threads.ThreadsPool;

public class Sme
{
  private static final Category Logger = Category.getInstance(Sme.class);
  /**
   * The leading and trailing spaces let the static block form "<Customer> ExampleSoft SME
   * <Version>" by prefixing one manifest attribute and appending the other.
   */
  public static String version = " ExampleSoft SME ";

  // When running from sme.jar, the version string is built from the manifest's Customer and Version attributes
  static {
    // Only when the class was loaded from a location whose path ends in sme.jar is the manifest
    // read; otherwise version keeps its default text.
    final URL codeBase = Sme.class.getProtectionDomain().getCodeSource().getLocation();
    if (codeBase.getPath().endsWith("sme.jar")) {
      JarInputStream jin = null;
      try {
        jin = new JarInputStream(codeBase.openStream());
        final Manifest manifest = jin.getManifest();
        version = manifest.getMainAttributes().getValue("Customer") + version;
        version += manifest.getMainAttributes().getValue("Version");
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (jin != null)
          try {
            jin.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }
    }
  }

  /**
   * Builds and starts every component; required steps throw InitializationException, optional ones
   * are skipped with a log entry.
   */
  public Sme(final String globalConfig) throws InitializationException
  {
    Properties config = null;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(globalConfig)) {
      config = new Properties();
      // globalConfig is a classpath resource name, not a file system path; a missing one gives a
      // null stream, which load rejects.
      config.load(in);
    } catch (IOException | NullPointerException e) {
      Logger.error("Exception occured during loading global configuration.", e);
      throw new InitializationException("Exception occured during loading global configuration.", e);
    }

    IncomingQueue inQueue = null;
    try {
      // Called first so a database manager failure surfaces as InitializationException in the
      // outer catch; the inner catch below would otherwise swallow it.
      DBConnectionManager.getInstance();
      String inQueueClassName = "ru.galrania.smpp.network.IncomingQueue";
      try {
        // An absent or blank value falls back to the default IncomingQueue class.
        inQueueClassName = config.getProperty("incoming.queue.class", "ru.galrania.smpp.network.IncomingQueue");
        if (inQueueClassName.trim().equals("")) inQueueClassName = "ru.galrania.smpp.network.IncomingQueue";
      } catch (NullPointerException e) {
        Logger.warn("\"incoming.queue.class\" property not specified. Usage class: " + inQueueClassName);
      }
      try {
        // The class must have a public constructor taking Properties. Any failure is logged here,
        // and startup stops below.
        final Class inQueueClass = Class.forName(inQueueClassName);
        final Class[] inQueueClassParams = {Properties.class};
        final Constructor inQueueClassConstructor = inQueueClass.getConstructor(inQueueClassParams);
        final Object[] params = {config};
        inQueue = (IncomingQueue) inQueueClassConstructor.newInstance(params);
      } catch (Exception e) {
        Logger.error("Could not initialize IncomingQueue: " + inQueueClassName, e);
      }
    } catch (InitializationException e) {
      Logger.error("Could not get DB connection manager.", e);
      throw new InitializationException("Could not get DB connection manager.", e);
    }
    // inQueue is still null only when the reflective construction above failed, so that logged
    // error becomes fatal here.
    if (inQueue == null)
      throw new InitializationException("Could not initialize IncomingQueue.");

    // For each numeric setting below, if the Utils call throws, the variable keeps its initial 0
    // rather than the default passed in; for example an invalid delivery.timeout gives 0, not
    // 30*1000.
    long deliveryTimeout = 0;
    try {
      deliveryTimeout = Utils.getLongProperty(config, "delivery.timeout", 30*1000);
    } catch (NullPointerException e) {
      Logger.warn("\"delivery.timeout\" property not specified.");
    } catch (NumberFormatException e) {
      Logger.warn("\"delivery.timeout\" property is invalid: " + config.getProperty("delivery.timeout"));
    }

    long rePeriod = 0;
    try {
      rePeriod = Utils.getLongProperty(config, "retry.period", 1 * 60 * 1000);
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

    final TextSlicersManager textSlicersManager = new TextSlicersManager();
    textSlicersManager.init(config);
    // The slicers manager must be initialised before being handed to the queue together with the
    // three retry values.
    final OutgoingQueue outQueue = new OutgoingQueue(deliveryTimeout, rePeriod, maxRetries, textSlicersManager);

    long pollingInterval = 0;
    try {
      // Long.parseLong(null) throws NumberFormatException, so a missing key is reported by the
      // second catch as invalid with value null, and the interval stays 0.
      pollingInterval = Long.parseLong(config.getProperty("outqueue.controller.pollinginterval"));
    } catch (NullPointerException e) {
      Logger.warn("\"outqueue.controller.pollinginterval\" property not specified.");
    } catch (NumberFormatException e) {
      Logger.warn("\"outqueue.controller.pollinginterval\" property is invalid: " +
              config.getProperty("outqueue.controller.pollinginterval"));
    }
    // The controller starts working on outQueue at once, before the multiplexor or sender exist.
    new OutgoingQueueController(outQueue, "OutgoingQueueController", pollingInterval).startService();


    final Multiplexor multiplexor = new Multiplexor();
    FullStatisticsCollector statcol = null;
    // A collector is built only when the named database connection exists; if construction fails
    // statcol stays null and the multiplexor is initialised without one.
    if (DBConnectionManager.getInstance().hasConnection(config.getProperty("default.stats.collector.connection"))) {
      try {
        statcol = new FullStatisticsCollector(DBConnectionManager.getInstance().
                getConnection(config.getProperty("default.stats.collector.connection")),
                config.getProperty("default.stats.collector.failed.records.file", "failed_smppstats.lst"));
      } catch (Exception e) {
        Logger.warn("Could not prepare default statistics collector.", e);
      }
    } else {
      if (Logger.isInfoEnabled())
        Logger.info("Default statistics collector disabled.");
    }
    try {
      multiplexor.init(config, "", statcol);
    } catch (SMPPException e) {
      Logger.error("Exception occured during initializing of multiplexor.", e);
      // The SMPPException is logged but not attached as the cause of the thrown exception.
      throw new InitializationException("Exception occured during initializing of multiplexor.");
    }

    final ThreadsPool threadsPool = new ThreadsPool(config);
    final RegionManager regionManager = RegionManager.getInstance(config);

    // The engine starts with both queues before any multiplexor listener is registered.
    SmeEngine engine = new SmeEngine(config, inQueue, outQueue, threadsPool, regionManager);
    engine.startService();


    TrafficController trafficController = null;
    if (config.getProperty("traffic.controller") != null) {
      try {
        final Class trafficControllerClass = Class.forName(config.getProperty("traffic.controller"));
        trafficController = (TrafficController) trafficControllerClass.newInstance();
        // The instance is assigned before init runs, so an exception from init leaves
        // trafficController non-null.
        trafficController.init(config.getProperty("traffic.controller.config"));
      } catch (Exception e) {
        Logger.error("Could not create traffic controller.", e);
      }
    }


    final Set smscAddresses = new HashSet();
    // smsc.addresses must be present; StringTokenizer rejects a null string, which escapes the
    // constructor. "a,b,a" yields the set {a, b}.
    for (final StringTokenizer st = new StringTokenizer(config.getProperty("smsc.addresses"), ","); st.hasMoreTokens();)
      smscAddresses.add(st.nextToken());
    multiplexor.setMessageListener(new MessageListenerImpl(multiplexor, inQueue, outQueue, trafficController, smscAddresses,
            Utils.getBooleanProperty(config, "messagelistener.check.emptysourceaddr", false),
            Utils.getBooleanProperty(config, "messagelistener.check.binary", false)));

    // Kept in a variable because its send monitor can only be set once the sender exists.
    final ResponseListenerImpl responseListener = new ResponseListenerImpl(outQueue, inQueue);
    multiplexor.setResponseListener(responseListener);

    if (Utils.getBooleanProperty(config, "enable.reporter", false)) {
      try {
        AlertSender reporter = null;
        // Without reporter.class the fallback always reads email_alert_sender.properties and
        // ignores reporter.config; when the named class fails, the fallback honours
        // reporter.config.
        if (config.getProperty("reporter.class") == null) {
          Logger.warn("\"reporter.class\" property not specified. Use ru.galrania.smpp.reporter.Log4jAlertSender by default.");
          reporter = new Log4jAlertSender("email_alert_sender.properties");
        } else {
          try {
            final Class reporterClass = Class.forName(config.getProperty("reporter.class"));
            final Class[] reporterClassParams = {String.class};
            final Constructor reporterClassConstructor = reporterClass.getConstructor(reporterClassParams);
            final Object[] params = {config.getProperty("reporter.config", "email_alert_sender.properties")};
            reporter = (AlertSender) reporterClassConstructor.newInstance(params);
          } catch (Exception e) {
            Logger.error("Could not initialize " + config.getProperty("reporter.class") + " reporter.", e);
            Logger.warn("\"reporter.class\" property is invalid. Use ru.galrania.smpp.reporter.Log4jAlertSender by default.");
            reporter = new Log4jAlertSender(config.getProperty("reporter.config", "email_alert_sender.properties"));
          }
        }
        // The same reporter object is registered for both connect and disconnect events.
        final ConnectionsStatusReporter connectionsStatusReporter = new ConnectionsStatusReporter(reporter,
                Utils.getLongProperty(config, "reporter.checking.interval", 60 * 1000));
        multiplexor.setDisconnectedListener(connectionsStatusReporter);
        multiplexor.setConnectedListener(connectionsStatusReporter);
      } catch (IllegalArgumentException e) {
        Logger.warn("Could not initialize connection status controller.", e);
      }
    }

    // The sender takes messages from outQueue and sends them through the multiplexor; the polling
    // interval defaults to 10000.
    final MessageSender messageSender = new MessageSender(outQueue,
            multiplexor,
            "MessageSender",
            Utils.getLongProperty(config, "message.sender.pollinginterval", 10000));
    messageSender.enableSyncMode(Utils.getBooleanProperty(config, "enable.sync.mode", false));
    messageSender.setSyncSendTimeout(Utils.getLongProperty(config, "sync.mode.send.timeout", 10000));
    messageSender.setThrottledErrorDelay(Utils.getLongProperty(config, "throttled.error.delay", -1));

    messageSender.setSendDelay(Utils.getLongProperty(config, "send.delay", 0));

    // Wired before connect, so the response listener already holds the monitor when the link comes
    // up.
    responseListener.setSendMonitor(messageSender.getSendMonitor());

    try {
      // All listeners must be set by now; a connect failure aborts startup with the cause only
      // logged.
      multiplexor.connect();
    } catch (SMPPException e) {
      Logger.fatal("Exception occured during establishing connection in multiplexor.", e);
      throw new InitializationException("Exception occured during establishing connection in multiplexor.");
    }
    // Starts only after connect has succeeded.
    messageSender.startService();
    // A key reiteration.task.class.night names the class and "night" selects
    // reiteration.task.config.file.night as its init argument. Each task gets its own executor
    // over outQueue, and a failure skips only that task. Tasks start in the Properties enumeration
    // order, which is not the file order.
    for (final Enumeration reiterationKeys = config.keys(); reiterationKeys.hasMoreElements();) {
      final String key = (String) reiterationKeys.nextElement();
      if (key.startsWith("reiteration.task.class.")) {
        final String name = key.substring("reiteration.task.class.".length());
        try {
          final ReiterationTask reiterationTask = (ReiterationTask) Class.forName(config.getProperty(key)).newInstance();
          reiterationTask.init(config.getProperty("reiteration.task.config.file." + name));
          new ReiterationTaskExecutor(outQueue, reiterationTask).startService();
        } catch (Exception e) {
          Logger.warn("Reiteration task \"" + name + "\" not started.", e);
        }
      }
    }
    // Same scheme for the ioreiteration prefix; these executors receive both queues.
    for (final Enumeration reiterationKeys = config.keys(); reiterationKeys.hasMoreElements();) {
      final String key = (String) reiterationKeys.nextElement();
      if (key.startsWith("ioreiteration.task.class.")) {
        final String name = key.substring("ioreiteration.task.class.".length());
        try {
          final InOutReiterationTask reiterationTask = (InOutReiterationTask) Class.forName(config.getProperty(key)).newInstance();
          reiterationTask.init(config.getProperty("ioreiteration.task.config.file." + name));
          new InOutReiterationTaskExecutor(inQueue, outQueue, reiterationTask).startService();
        } catch (Exception e) {
          Logger.warn("IN-OUT Reiteration task \"" + name + "\" not started.", e);
        }
      }
    }
  }

  public static void main(String[] args)
  {
    // Exactly one argument, a classpath resource name, is required; otherwise only the usage line
    // is printed.
    if (args.length != 1)
      System.err.println("Use: java ru.galrania.smpp.Sme <global_config_file>");
    else
      try {
        new Sme(args[0]);
      } catch (InitializationException e) {
        System.err.println("Exception occured during runnig Sme: " + e.getMessage() + " See logs for details.");
        e.printStackTrace(System.err);
      }
  }
}
