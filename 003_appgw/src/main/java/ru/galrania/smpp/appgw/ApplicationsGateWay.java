/*
 * Builds and starts the whole gateway inside the constructor, from one properties resource on the
 * classpath. It reads the global settings and creates the session tracker, scenario manager,
 * session manager and both message queues, starting their polling controllers along the way. It
 * then loads the network settings into the multiplexor, starts the engine thread, attaches the
 * message and response listeners, connects, and only after that starts the sender. A step that
 * cannot continue throws InitializationException, which main reports; a numeric setting that fails
 * to parse is logged and passed on as 0.
 */
package ru.galrania.smpp.appgw;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.galrania.smpp.appgw.network.IncomingQueue;
import ru.galrania.smpp.appgw.network.Informer;
import ru.galrania.smpp.appgw.network.MessageListenerImpl;
import ru.galrania.smpp.appgw.network.MessageSender;
import ru.galrania.smpp.appgw.network.OutgoingQueue;
import ru.galrania.smpp.appgw.network.OutgoingQueueController;
import ru.galrania.smpp.appgw.network.ResponseListenerImpl;
import ru.galrania.smpp.appgw.scenario.ErrorHandler;
import ru.galrania.smpp.appgw.scenario.ScenarioErrorReporter;
import ru.galrania.smpp.appgw.scenario.ScenarioExecutor;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenariosManager;
import ru.galrania.smpp.appgw.scenario.SchemesController;
import ru.galrania.smpp.appgw.scenario.impl.GlobalErrorHandler;
import ru.galrania.smpp.appgw.session.Session;
import ru.galrania.smpp.appgw.session.SessionController;
import ru.galrania.smpp.appgw.session.SessionManager;
import ru.galrania.smpp.appgw.session.SessionTracker;
import ru.galrania.smpp.appgw.util.ConnectionPool;
import ru.galrania.smpp.appgw.util.Utils;
import ru.galrania.smpp.reporter.AlertSender;
import ru.galrania.smpp.reporter.ConnectionsStatusReporter;
import ru.galrania.smpp.reporter.Log4jAlertSender;

public class ApplicationsGateWay {

	private static final Category Log = Category.getInstance(ApplicationsGateWay.class);

	/**
	 * The argument is a resource name looked up through the class loader, not a file path. The
	 * constructor returns once everything is started, and the work goes on in the started threads.
	 */
	public ApplicationsGateWay(String globalConfig) throws InitializationException {

		Log.info("Loading global configuration ...");
		Properties config;
		// If the resource is not found, the stream is null and load throws; the broad catch turns
		// that into InitializationException. Try-with-resources skips closing a null stream.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(globalConfig)) {
			config = new Properties();
			config.load(in);
			Log.info("Global configuration loaded.");
		}
		catch (Exception e) {
			Log.error("Exception occured during loading global configuration.", e);
			throw new InitializationException("Exception occured during loading global configuration.");
		}


		// Pool set-up happens only when "init.connection.pool" is enabled, and a failure aborts
		// construction with the pool's own message.
		if (Utils.getBooleanProperty(config, "init.connection.pool", "no")) {
			Log.info("Connection Pool init...");
			try {
				ConnectionPool pool = new ConnectionPool();
				pool.init();
			}
			catch (InitializationException e) {
				Log.error("Error " + e.getMessage(), e);
				throw new InitializationException(e.getMessage());

			}
			Log.info("Connection Pool inited.");
		}

		SessionTracker sessionTracker = new SessionTracker(config.getProperty("jdbc.driver"),
				config.getProperty("jdbc.source"),
				config.getProperty("jdbc.user"),
				config.getProperty("jdbc.password"));

		ScenarioErrorReporter reporter = new ScenarioErrorReporter();
		reporter.init(config);
		ScenariosManager scenariosManager = new ScenariosManager(config.getProperty("scenarios.repository"),
				config.getProperty("scenarios.properties.file"),
				reporter);

		// Each numeric setting follows the same pattern: the value starts at 0, a parse failure is
		// logged as a warning rather than thrown, and the component below is then built with 0.
		// The shared longValue and intValue are reset before each read so that one setting never
		// carries over into the next.
		long longValue = 0;
		try {

			longValue = Utils.getLongProperty(config, "schemes.controller.pollinginterval", "60000");
		}
		catch (NullPointerException e) {
			Log.warn("\"schemes.controller.pollinginterval\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"schemes.controller.pollinginterval\" property is invalid: " + config.getProperty("schemes.controller.pollinginterval"));
		}
		new SchemesController(scenariosManager, "SchemesController", longValue).startService();


		longValue = 0;
		try {

			longValue = Utils.getLongProperty(config, "session.timeout", "120000");
		}
		catch (NullPointerException e) {
			Log.warn("\"session.timeout\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"session.timeout\" property is invalid: " + config.getProperty("session.timeout"));
		}

		int intValue = 0;
		try {

			intValue = Utils.getIntProperty(config, "max.sessions.quantity", "500");
		}
		catch (NullPointerException e) {
			Log.warn("\"max.sessions.quantity\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"max.sessions.quantity\" property is invalid: " + config.getProperty("max.sessions.quantity"));
		}

		// "recreate.session" chooses which of the two session modes, RECREATE_EXISTENT or
		// USE_EXISTENT, SessionManager receives.
		boolean recreateSession = Utils.getBooleanProperty(config, "recreate.session", "yes");

		// Here intValue holds max.sessions.quantity and longValue holds session.timeout. Both are
		// overwritten right after this call, so the reads must stay before it.
		SessionManager sessionManager = new SessionManager(intValue, longValue, recreateSession ? Session.RECREATE_EXISTENT : Session.USE_EXISTENT, scenariosManager, sessionTracker);

		longValue = 0;
		try {

			longValue = Utils.getLongProperty(config, "session.controller.pollinginterval", "10000");
		}
		catch (NullPointerException e) {
			Log.warn("\"session.controller.pollinginterval\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"session.controller.pollinginterval\" property is invalid: " + config.getProperty("session.controller.pollinginterval"));
		}

		new SessionController(sessionManager, "SessionController", longValue).startService();


		intValue = 0;
		try {

			intValue = Utils.getIntProperty(config, "incoming.queue.max.size", "100");
		}
		catch (NullPointerException e) {
			Log.warn("\"incoming.queue.max.size\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"incoming.queue.max.size\" property is invalid: " + config.getProperty("incoming.queue.max.size"));
		}

		// This one incoming queue is handed to the outgoing queue, the engine and the message
		// listener below.
		IncomingQueue inQueue = new IncomingQueue(intValue);


		longValue = 0;
		try {

			longValue = Utils.getLongProperty(config, "delivery.timeout", "30000");
		}
		catch (NullPointerException e) {
			Log.warn("\"delivery.timeout\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"delivery.timeout\" property is invalid: " + config.getProperty("delivery.timeout"));
		}

		long retryPeriod = 0;
		try {

			retryPeriod = Utils.getLongProperty(config, "retry.period", "60000");
		}
		catch (NullPointerException e) {
			Log.warn("\"retry.period\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"retry.period\" property is invalid: " + config.getProperty("retry.period"));
		}

		intValue = 0;
		try {

			intValue = Utils.getIntProperty(config, "max.retries", "3");
		}
		catch (NullPointerException e) {
			Log.warn("\"max.retries\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"max.retries\" property is invalid: " + config.getProperty("max.retries"));
		}

		// The arguments are delivery.timeout, retry.period and max.retries, read in that order
		// into longValue, retryPeriod and intValue.
		OutgoingQueue outQueue = new OutgoingQueue(longValue, retryPeriod, intValue, inQueue);


		longValue = 0;
		try {

			// Unlike the other settings, this one goes straight to Long.parseLong with no fallback
			// text. A missing property makes parseLong(null) throw NumberFormatException, so an
			// absent or bad value both leave the controller with 0.
			longValue = Long.parseLong(config.getProperty("outqueue.controller.pollinginterval"));
		}
		catch (NullPointerException e) {
			Log.warn("\"outqueue.controller.pollinginterval\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"outqueue.controller.pollinginterval\" property is invalid: " + config.getProperty("outqueue.controller.pollinginterval"));
		}

		new OutgoingQueueController(outQueue, "OutgoingQueueController", longValue).startService();

		ErrorHandler errorHandler = new GlobalErrorHandler();
		try {
			errorHandler.init(config);
		}
		catch (ScenarioInitializationException e) {
			Log.error("Can't load errors", e);
			throw new InitializationException("Can't init GlobalErrorHandler");
		}

		Multiplexor multiplexor = new Multiplexor();
		Properties netprops = new Properties();

		// A missing resource leaves the stream null, so load throws NullPointerException; that
		// exception and an IOException both stop construction.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(config.getProperty("network.properties.file"))) {
			netprops.load(in);
			Log.info("Network configuration loaded.");
		}
		catch (NullPointerException e) {
			Log.error("\"network.properties.file\" property not specified.", e);
			throw new InitializationException("\"network.properties.file\" property not specified.");
		}
		catch (IOException e) {
			Log.error("\"network.properties.file\" property is invalid.", e);
			throw new InitializationException("\"network.properties.file\" is invalid.");
		}

		try {
			// The multiplexor is initialised here, but it connects only later, after the engine,
			// the listeners and the sender exist.
			multiplexor.init(netprops, "");
			Log.info("Network multiplexor initialized.");
			longValue = 0;
		}
		catch (SMPPException e) {
			Log.error("Exception occured during initializing of multiplexor.", e);
			throw new InitializationException("Exception occured during initializing of multiplexor.");
		}

		try {
			longValue = Utils.getLongProperty(config, "appgw.engine.pollinginterval", "10000");
		}
		catch (NullPointerException e) {
			Log.warn("\"appgw.engine.pollinginterval\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"appgw.engine.pollinginterval\" property is invalid: " + config.getProperty("appgw.engine.pollinginterval"));
		}

		// The engine starts before the network listeners are attached and before connect, so it is
		// already polling the incoming queue when traffic can begin.
		ApplicationsGateWayEngine engine =
				new ApplicationsGateWayEngine(inQueue,
						outQueue,
						sessionManager,
						new ScenarioExecutor(),
						errorHandler,
						"ApplicationsGateWayEngine",
						longValue);
		engine.startService();

		// "smsc.addresses" is required. It is split on commas into a set, so "a,b,a" yields {a,
		// b}, and StringTokenizer drops empty entries such as the gap in "a,,b".
		Set smscAddresses = new HashSet();
		if (config.getProperty("smsc.addresses") == null)
			throw new InitializationException("\"smsc.addresses\" not specified.");
		StringTokenizer st = new StringTokenizer(config.getProperty("smsc.addresses"), ",");
		while (st.hasMoreTokens())
			smscAddresses.add(st.nextToken());
		multiplexor.setMessageListener(new MessageListenerImpl(multiplexor, inQueue, smscAddresses));

		ResponseListenerImpl responseListener = new ResponseListenerImpl(outQueue);
		multiplexor.setResponseListener(responseListener);

		// The optional reporter becomes the multiplexor's disconnection listener and is given 60 *
		// 1000 = 60000 ms. An IllegalArgumentException during its set-up only logs a warning, and
		// start-up continues.
		if (Utils.getBooleanProperty(config, "start.connection.reporter", "no")) {
			try {
				AlertSender alertSender =
						new Log4jAlertSender("email_alert_sender.properties");
			  ConnectionsStatusReporter statusReporter =
					  new ConnectionsStatusReporter(alertSender, 60 * 1000L);
				multiplexor.setDisconnectedListener(statusReporter);

			}
			catch (IllegalArgumentException e) {
				Log.warn("Could not initialize connection status controller.",e);
			}

		}

		longValue = 0;
		try {

			longValue = Utils.getLongProperty(config, "message.sender.pollinginterval", "10000");
		}
		catch (NullPointerException e) {
			Log.warn("\"message.sender.pollinginterval\" property not specified.");
		}
		catch (NumberFormatException e) {
			Log.warn("\"message.sender.pollinginterval\" property is invalid: " + config.getProperty("message.sender.pollinginterval"));
		}

		MessageSender messageSender =
				new MessageSender(outQueue, multiplexor, "MessageSender", longValue);
		// The sender receives the response listener's send monitor, so both work on the same
		// object.
		messageSender.setSendMonitor(responseListener.getSendMonitor());


		try {
			// Connecting comes after every listener is set. The sender starts only if connect
			// succeeds, because a failure throws before startService is reached.
			multiplexor.connect();
		}
		catch (SMPPException e) {
			Log.fatal("Exception occured during establishing connection in multiplexor.", e);
			throw new InitializationException("Exception occured during establishing connection in multiplexor.");
		}

		messageSender.startService();


		// The optional informer is started last and shares the outgoing queue.
		if (Utils.getBooleanProperty(config, "start.informer", "no"))
			new Informer(outQueue, "Informer", "informer.properties").startService();

	}

	/**
	 * Expects exactly one argument, the name of the global configuration resource; any other count
	 * prints usage and starts nothing. An InitializationException is printed with its stack trace
	 * to standard error.
	 */
	public static void main(String[] args) {
		if (args.length != 1)
			System.err.println("Use: java ApplicationsGateWay <global_config_file>");
		else {
			try {
				new ApplicationsGateWay(args[0]);
			}
			catch (InitializationException e) {
				System.err.println("Exception occured during runnig ApplicationsGateWay: " + e.getMessage() + " See logs for details.");
				e.printStackTrace(System.err);
			}
		} // end of else

	}
}
