/*
 * Runs a polling thread that takes incoming SMPP messages from the incoming queue and hands each
 * one to a thread pool. There, a request processor chosen by regular expression builds the
 * replies, which are put on the outgoing queue. At construction, properties named
 * request.processor.<name> define the processor classes, their masks and their config files. The
 * masks become one regexp per processor, and processors whose regexps have more letters, digits
 * and backslashes are tried first. Lookup uses either the connector name or the destination
 * address and falls back to a built-in processor that answers with a fixed text. startService
 * starts the thread, and stopService blocks until the loop has exited.
 */
package ru.galrania.smpp;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.network.IncomingObject;
import ru.galrania.smpp.network.IncomingQueue;
import ru.galrania.smpp.network.OutgoingObject;
import ru.galrania.smpp.network.OutgoingQueue;
import ru.galrania.smpp.util.RegionManager;
import ru.galrania.smpp.util.Utils;
import ru.galrania.util.threads.ThreadsPool;

/**
 * The <code>SmeEngine</code> class represents SME engine thread that
 * processes incoming SMS notifications and provides SMS-responses.
 */
class SmeEngine extends Thread
{
    private static final Category Logger = Category.getInstance(SmeEngine.class);

    /* Config */
    /**  Request processor will be picked according with the
          connector name of the message. */
    private static final int BY_CONNECTOR_NAME = 1;

    /** Request processor will be picked according with the
         destination address of the message. */
    private static final int BY_DESTINATION_ADDRESS = 2;

    /**
     * Read by run on every pass; set true by startService before the thread starts, and set false
     * by stopService while holding monitor.
     */
    private boolean started = false; // Indicates current service state
    /**
     * Always replaced in the constructor by engine.pollinginterval (default 10000) and capped at
     * 10000; e.g. a configured 30000 becomes 10000.
     */
    private long pollingInterval = 1000;  // In milliseconds

    private IncomingQueue inQueue = null; // Incoming messages queue
    private OutgoingQueue outQueue = null; // Outgoing messages queue
    private ThreadsPool threadsPool = null; // Pool of threads

    /**
     * Wait/notify object for the run loop; it is notified by stopService and is also registered
     * with the incoming queue.
     */
    private Object monitor = new Object();        // Queue monitor
    /**
     * Lets stopService wait until run has left its loop.
     */
    private Object shutmonitor = new Object();            // Shutdown monitor

    /**
     * Holds BY_CONNECTOR_NAME or BY_DESTINATION_ADDRESS once the constructor returns; any other
     * selector setting makes the constructor throw.
     */
    private int selectProcessorType = 0;
    /**
     * Holds RequestProcessorObject entries, sorted by descending priority once
     * initRequestProcessorsMapping ends, so the first regexp match in getRequestProcessor wins.
     */
    private List processors = new LinkedList(); // SMS request processors
    /**
     * Answers whenever no key can be built or no regexp matches the key.
     */
    private RequestProcessor defaultRequestProcessor = null;

    private RegionManager regionManager = null;

    /**
     * Creates new <code>SmeEngine</code> instance.
     *
     * @param config a <code>Properties</code> that contains all necessary
     *   service configuration.
     * @param inQueue a <code>IncomingQueue</code> with
     *   headers (usually came from SMSC).
     * @param outQueue a <code>OutgoingQueue</code> with
     *   messages to sent (usually to SMSC).
     * @param threadsPool a <code>ThreadsPool</code> the request tasks will be distributed by.
     * @param regionManager a <code>RegionManager</code> provides the mapping
     *   between address prefixes(MSCs) and regions.
     * @exception InitializationException if an error occurs.
     */
    protected SmeEngine(Properties config, IncomingQueue inQueue,
                        OutgoingQueue outQueue, ThreadsPool threadsPool, RegionManager regionManager) throws InitializationException
    {

        // Log name
        setName("SmeEngine");

        // Service params
        pollingInterval = Utils.getLongProperty(config, "engine.pollinginterval", 10000);

        // Do not allow long polling intervals
        if (pollingInterval > 10000)
            pollingInterval = 10000;

        // Init default request processor
        defaultRequestProcessor = new DefaultRequestProcessor(config.getProperty("default.request.processor.message", "Dannyj nomer ne obsluzhivaetsya."));

        // Init queues
        this.inQueue = inQueue;
        this.outQueue = outQueue;

        this.threadsPool = threadsPool;
        this.regionManager = regionManager;

        // Shares with the incoming queue the same monitor object that run waits on.
        inQueue.setNotifyMonitor(monitor);

        // Init request processors
        initRequestProcessorsMapping(config);
    }

    /**
     * A processor named sms is configured by request.processor.sms (the class name),
     * request.processor.sms.masks and request.processor.sms.config.file.
     */
    private static final String RP_PREFIX = "request.processor.";
    private static final String RP_MASKS_SUFFIX = ".masks";
    private static final String RP_CONFIG_SUFFIX = ".config.file";

    /**
     * Reads request.processor.selector.type ("connector" or "dest.address", trimmed,
     * case-insensitive) and creates a processor for each remaining request.processor.* class key,
     * then sorts the processors by priority. A missing or unknown selector type aborts
     * construction, while a single processor that fails is logged and skipped.
     */
    private void initRequestProcessorsMapping(Properties config) throws InitializationException
    {

        // Init mapping selector type (key: connector name or destination address)
        if (config.getProperty("request.processor.selector.type") == null ||
            config.getProperty("request.processor.selector.type").trim().length() == 0)
            throw new InitializationException("\"request.processor.selector.type\" not specified.");
        else if (config.getProperty("request.processor.selector.type").trim().equalsIgnoreCase("connector"))
            selectProcessorType = BY_CONNECTOR_NAME;
        else if (config.getProperty("request.processor.selector.type").trim().equalsIgnoreCase("dest.address"))
            selectProcessorType = BY_DESTINATION_ADDRESS;
        else
            throw new InitializationException("\"request.processor.selector.type\" is invalid: " +
                                              config.getProperty("request.processor.selector.type") + ". Use \"connector\" or \"dest.address\".");

        // Init request processors and masks of their keys
        for (Enumeration keysEnum = config.keys(); keysEnum.hasMoreElements();) {

            // Init request processor if current property key contains request proessor configuration
            String key = (String) keysEnum.nextElement();

            // Only bare class-name keys pass this filter; their .masks and .config.file siblings
            // are read by name below.
            if (key.startsWith(RP_PREFIX) && !key.equals("request.processor.selector.type") && !key.endsWith(RP_MASKS_SUFFIX) && !key.endsWith(RP_CONFIG_SUFFIX)) {

                String name = key.substring(RP_PREFIX.length());

                // Init request processor
                try {

                    // Aggregate the key masks into a single regexp.
                    String masks = config.getProperty(key + RP_MASKS_SUFFIX);

                    // A processor without masks is rejected through the catch below, so it is
                    // logged and left out rather than stopping startup.
                    if (masks == null)
                        throw new InitializationException("\"" + key + RP_MASKS_SUFFIX + "\" not specified.");

                    // Arguments are evaluated left to right, so the masks are aggregated before
                    // the processor class is loaded; if aggregation throws, no instance is
                    // created.
                    processors.add(new RequestProcessorObject(Utils.aggregateRegexp(masks), initRequestProcessor(config, key)));

                } catch (Exception exc) { // keep going if something goes wrong

                    // Catching Exception also covers init failures inside the processor and a
                    // ClassCastException for a class that does not implement RequestProcessor.
                    Logger.error(getName() + " could not initialize SMS request processor: " + name, exc);
                }
            }
        }

        // Reorder processors by descending regexp priority
        LinkedList tempList = null;
        // Selection sort: each pass removes the highest-priority entry still in tempList and
        // appends it to processors.
        int i, j, pr;

        if (processors.size() > 1) {

            tempList = new LinkedList(processors);
            processors.clear();

            while (tempList.size() > 0) {

                j  = -1;
                int priority;
                // Priorities are character counts and so never negative; starting at -1 guarantees
                // that j is set on every pass.
                pr = -1;

                for (i = 0; i < tempList.size(); i++) {

                    priority = ((RequestProcessorObject) tempList.get(i)).getPriority();

                    // The strict comparison keeps the earliest of equal priorities, so ties stay
                    // in the order the property keys were enumerated.
                    if (pr < priority) {

                        pr = priority;
                        j  = i;
                    }
                }

                processors.add(tempList.remove(j));
            }
        }
    }

    /** Instantiates and initializes the request processor configured under the given key. */
    private RequestProcessor initRequestProcessor(Properties config, String key) throws InitializationException {

        RequestProcessor requestProcessorObject = null;
        String name = null;

        // rpConfig is null when no .config.file property exists and is passed to init unchanged.
        try {
            // Name & registry
            if (!key.startsWith(RP_PREFIX))
                throw new InitializationException("Unexpected request processor key: " + key);

            name = key.substring(RP_PREFIX.length());

            // Configuration
            String rpConfig = config.getProperty(key + RP_CONFIG_SUFFIX);

            if (Logger.isInfoEnabled())
                Logger.info(getName() + " initialize request processor: " +
                            "name=" + name +
                            "; class=" + config.getProperty(key) +
                            "; config.file=" + rpConfig+" ...");

            // Instantiate
            requestProcessorObject = (RequestProcessor) Class.forName(config.getProperty(key)).newInstance();

            // Initialize
            requestProcessorObject.init("[" + name + "]", rpConfig);

            return requestProcessorObject;

        } catch (InstantiationException exc) {

            // Reflection failures are wrapped in InitializationException, which
            // initRequestProcessorsMapping logs before skipping the processor.
            throw new InitializationException("Could not instantiate request processor: " + name, exc);

        } catch (IllegalAccessException exc) {

            throw new InitializationException("Could not instantiate request processor: " + name, exc);

        } catch (ClassNotFoundException exc) {

            throw new InitializationException("Could not find request processor class: " + config.getProperty(key), exc);

        }

    }

    /**
     * Starts <code>SmeEngine</code> service.
     *
     */
    public void startService()
    {

        // started must be true before start; otherwise the first pass of run would find it false
        // and exit at once.
        started = true;
        start();
    }

    /**
     * Stops <code>SmeEngine</code> service.
     *
     */
    public void stopService()
    {

    // shutmonitor is held from before started is cleared until wait releases it, so run cannot
    // reach its final notifyAll early and the notification cannot be lost.
    synchronized (shutmonitor) {

            synchronized (monitor) {

                started = false;
                // Wakes run if it is in its timed wait, so it sees started == false without
                // waiting out the polling interval.
                monitor.notifyAll();
            }

        try {

                // Returns once run notifies shutmonitor; jobs already handed to the thread pool
                // are not waited for.
                shutmonitor.wait();

            } catch (InterruptedException exc) {

                Logger.warn(getName() + " shutting down exception:", exc);
            }
        }
    }

    /**
     * Does the service started at the moment ?
     *
     * @return <code>true</code> if the service started.
     */
    public boolean isStarted()
    {

        return started;
    }

    /**
     * Starts engine thread.
     *
     */
    public void run()
    {

    // Each pass either dispatches one queued message or waits; a message is taken only while
    // started is true, and the loop ends only through the break below.
    while (true) {

            IncomingObject obj = null;

            // If notified - do not wait and peek the element ! Once stopped, nothing more is taken
            // from the queue.
            if (started == true && (obj = inQueue.getIncomingObject()) != null) {
                try {

                    // The engine thread only dispatches; RequestProcessingJob runs the request on
                    // the pool.
                    threadsPool.execute (new RequestProcessingJob(obj));
                } catch (Throwable exc) {

                    Logger.error(getName() + ": Unexpected exception occured during processing request.", exc);
                }
            } else {

        // started is checked again under monitor, so a stopService that ran between the first
        // check and here is seen before waiting.
        synchronized (monitor) {

                    if (started == true) {

            try {

                            // Timed wait: even without a notify, the queue is polled again after
                            // pollingInterval ms.
                            monitor.wait(pollingInterval);
                        } catch (InterruptedException exc) {

                            // An interrupt only ends the current wait; the loop then continues.
                            if (Logger.isDebugEnabled())
                                Logger.debug(getName() + " was interrupted.", exc);
                        }
            } else
                        break;
                }
            }
        }

    // Releases stopService, which holds shutmonitor until its wait begins, so this block cannot
    // run before that wait.
    synchronized (shutmonitor) {

            shutmonitor.notifyAll();
        }
    }

    /**
     * Pool task for one incoming object; any Throwable is logged so a failing request does not
     * escape into the pool thread.
     */
    class RequestProcessingJob implements Runnable {

        private IncomingObject obj = null;

        public RequestProcessingJob(IncomingObject obj) {
            this.obj = obj;
        }

        public void run() {
            try {
                processResponse(obj.getMessage());
            } catch (Throwable exc) {

                Logger.error(getName() + ": Unexpected exception occured during processing request.", exc);
            }
        }
    }

    /**
     * Builds and queues the replies for one request. A fixed version-request text is answered
     * directly with Sme.version; otherwise the selected processor's Response is queued according
     * to its type. A null Response, whether returned by the processor or set after a
     * RequestProcessingException, queues nothing. The finally block logs the elapsed time even if
     * processing threw.
     */
    private void processResponse(Message message)
    {

        Response response = null;

        long tm = System.currentTimeMillis();
        try {

            if (Logger.isDebugEnabled())
                Logger.debug(getName() + " processes request: " +
                             "USSD op #" + message.getUssdServiceOp() +
                             "; source #" + message.getSourceAddress() +
                             "; prefix #" + message.getAddressPrefix() +
                             "; dest #" + message.getDestinationAddress() +
                             "; trid #" + message.getTransactionId() +
                             "; connector \"" + message.getConnectionName() + "\"" +
                             "; message \"" + message.getMessageString() + "\"");

            // Version request: reply with the service version
            if (message.getMessageString().equals("414151617181901")) {

                // The reply is built from the request, with source and destination swapped so it
                // goes back to the sender.
                MessageData messageData = new MessageData(message);

                // Set destination address
                messageData.setDestinationAddress(message.getSourceAddress());

                // Set source address
                messageData.setSourceAddress(message.getDestinationAddress());

                // PSSR indication is answered with PSSR response
                if (message.hasUssdServiceOp() && message.getUssdServiceOp() == MessageData.USSD_OP_PROC_SS_REQ_IND) {
                    // A PSSR indication is answered with a PSSR response carrying the request's
                    // user message reference.
                    messageData.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);

                    // Copy user message reference from request to response
                    messageData.setUserMessageReference(message.getUserMessageReference());
                }

                messageData.setMessageString(Sme.version.trim());

                // Add to the outgoing queue
                outQueue.addOutgoingObject(new OutgoingObject(messageData));

                // Exit processResponse
                return;
            }

            // --
            // Let find request processor and process request.

            RequestProcessor requestProcessor = getRequestProcessor(message);

            if (Logger.isDebugEnabled())
                Logger.debug(getName() + " selected \"" + requestProcessor.getName() + "\" request processor.");

            try {

                MessageData messageData = new MessageData(message);
                // The region is looked up from the source address before the processor runs, so
                // processors can read it from messageData.
                messageData.setRegion(regionManager.getRegion(messageData.getSourceAddress()));
                if (Logger.isDebugEnabled())
                    Logger.debug("messageData.getRegion(): " + messageData.getRegion());
                response = requestProcessor.process(messageData);
            } catch (RequestProcessingException exc) {

                // A processing failure is treated like a null response: it is logged and no reply
                // is sent.
                Logger.warn(getName() + ": Request processor \"" + requestProcessor.getName() + "\" could not process request.", exc);
                response = null;
            }

            // Process messages -------------------------------------------
            if (response != null) {

                // Process response by type
                switch (response.getResponseType()) {
                // Type 0: each message is queued as its own OutgoingObject, in array order.
                case 0: // single message response !

                // Add messages to the queue as single messages
                for (int i = 0; i < response.getMessages().length; i++) {

                        MessageData messageData = response.getMessages()[i];

                        // A request of type 259 gives every reply that same type; otherwise
                        // replies keep the type the processor set.
                        if (message.getType() == 259)
                            messageData.setType(259);

                        if (Logger.isDebugEnabled())
                            Logger.debug(getName() + " processes response message [" + i + "]: " + messageData.toString());

                        // Add to the outgoing queue
                        outQueue.addOutgoingObject(new OutgoingObject(messageData));
                }

            break;

                // Type 1: the first message is queued together with the rest as its sequence in
                // one OutgoingObject, e.g. 3 messages give firstResponse = messages[0] and a
                // sequence of messages[1] and messages[2]. A single message is queued with no
                // sequence.
                case 1:
                    MessageData[] sequence = null;
                    MessageData firstResponse = null;

                // Add messages to the queue as messages sequence
                sequence = new MessageData[response.getMessages().length - 1];

                for (int i = 0; i < response.getMessages().length; i++) {

                        MessageData messageData = response.getMessages()[i];

                        if (message.getType() == 259)
                            messageData.setType(259);

                        if (i == 0) {

                        if (Logger.isDebugEnabled())
                                Logger.debug(getName() + " processes response message [" + i + "]: " + messageData.toString());

                            firstResponse = messageData;

                } else {

                            if (Logger.isDebugEnabled())
                                Logger.debug(getName() + " add message to the response sequence [" + (i - 1) + "]: " + messageData.toString());

                            // The index shifts down by one because element 0 is kept out of the
                            // sequence.
                            sequence[i - 1] = messageData;
                        }
                    }

                // Add to the outgoing queue
            if (sequence.length > 0)
                        outQueue.addOutgoingObject(new OutgoingObject(firstResponse, sequence));
            else
                        outQueue.addOutgoingObject(new OutgoingObject(firstResponse));

            break;

                // Any other response type is logged, and nothing is queued.
                default:

                    Logger.warn(getName() + " received unexpected response, type=" + response.getResponseType());

                    break;
                }

            } else {

                Logger.warn(getName() + " skippes request.");
            } // end if (response != null)

            // --------------------------------------------------------------
        } finally {

            // Debug
            if (response != null) {

                // msg count is logged as -1 when the Response carries no message array.
                if (Logger.isDebugEnabled())
                    Logger.debug(getName() + " processed request in " + (System.currentTimeMillis() - tm) + "ms: " +
                                 "source #" + message.getSourceAddress() +
                                 "; prefix #" + message.getAddressPrefix() +
                                 "; dest #" + message.getDestinationAddress() +
                                 "; trid #" + message.getTransactionId() +
                                 "; connector \"" + message.getConnectionName() + "\"" +
                                 "; type=" + response.getResponseType() +
                                 "; msg count=" + (response.getMessages() == null ? -1 : response.getMessages().length));
            } else {

                if (Logger.isDebugEnabled())
                    Logger.debug(getName() + " processed request in " + (System.currentTimeMillis() - tm) + "ms" +
                                 "source #" + message.getSourceAddress() +
                                 "; prefix #" + message.getAddressPrefix() +
                                 "; dest #" + message.getDestinationAddress() +
                                 "; trid #" + message.getTransactionId() +
                                 "; connector \"" + message.getConnectionName() + "\"");

            }
        }
    }

    /**
     * Takes the key from the connector name or the destination address, as the selector type says.
     * It returns the first processor in priority order whose regexp matches the whole key. With a
     * null key or no match it returns the default processor, and a miss is also logged. E.g. with
     * aggregated regexps 123\d+ (priority 5) and \d+ (priority 2), destination 1234 picks the
     * first and 5678 picks the second.
     */
    private RequestProcessor getRequestProcessor(Message message)
    {

        RequestProcessor result = null;

        String key = null;
        int index = -1;

        switch (selectProcessorType) {
        case BY_CONNECTOR_NAME:
            key = message.getConnectionName();
          break;

        case BY_DESTINATION_ADDRESS:
            key = message.getDestinationAddress();
          break;

        default:
            break;
        }

        if (key != null) {
        // LinkedList.indexOf calls equals on the RegexpKey with each list element, so
        // RegexpKey.equals performs the regexp match here.
        if ((index = processors.indexOf(new RegexpKey(key))) > -1)
                result = ((RequestProcessorObject) processors.get(index)).getRequestProcessor();
        else
                Logger.warn(getName() + " could not find request processor by key=" + key);
        }

        return (result == null ? defaultRequestProcessor : result);

    }

    class RequestProcessorObject
    {

        private String regexp = null;
        private int priority = 0;
        private RequestProcessor requestProcessor = null;

        public RequestProcessorObject(String regexp, RequestProcessor requestProcessor)
        {
            this.regexp = regexp;
            this.requestProcessor = requestProcessor;
            // Computed once from the aggregated regexp; it drives the sort in
            // initRequestProcessorsMapping.
            priority = priorityCount();
        }

        public String getRegexp()
        {
            return regexp;
        }

        public RequestProcessor getRequestProcessor()
        {
            return requestProcessor;
        }

        public int getPriority()
        {
            return priority;
        }

        /**
         * Counts letters, digits and backslashes, so regexps with more literal or escaped
         * characters rank higher; e.g. [0-9]+ scores 2, while 79\d{9} scores 5.
         */
        private int priorityCount()
        {
            int pr = 0;
            char ch;
            for (int i = 0; i < regexp.length(); i++) {
                ch = regexp.charAt(i);
                if (Character.isDigit(ch) || Character.isLetter(ch) || ch == '\\')
                    ++pr;
            }
            return pr;
        }
    }

    /**
     * Wraps a lookup key so that list searches match it against each processor's regexp; equals is
     * true only for a RequestProcessorObject whose regexp matches the whole key.
     */
    class RegexpKey
    {

        private String key = null;

        public RegexpKey(String key)
        {
            this.key = key;
        }

        public boolean equals(Object o)
        {

            if (!(o instanceof RequestProcessorObject))
                return false;

            String regexpKey = ((RequestProcessorObject) o).getRegexp();
            if (Logger.isDebugEnabled())
                Logger.debug("RegexpKey.equals(" + regexpKey + ") on value: " + key + ". Result=" + Pattern.matches(regexpKey, key));

      // Pattern.matches compiles the regexp anew on each comparison.
      return Pattern.matches(regexpKey, key);
        }

        public int hashCode()
        {

            // Depends on the key only; the list lookup uses equals alone.
            return (key != null ? key.hashCode() : 0);
        }
    }

    /**
     * Fallback processor: copies the request, swaps its addresses and replies with the text from
     * default.request.processor.message.
     */
    class DefaultRequestProcessor implements RequestProcessor
    {

        private String message = null;
        private String name = "DefaultRequestProcessor";

        protected DefaultRequestProcessor(String message)
        {
            this.message = message;
        }

        public void init(String name, String propertiesFile) throws InitializationException
        {

            this.name = name;
        }

    public void init(String name, Properties config) throws InitializationException
    {

        this.name = name;
    }

        public Response process(MessageData request) throws RequestProcessingException
        {

            MessageData resp = Utils.cloneMessageData(request);

            resp.setDestinationAddress(request.getSourceAddress());
            resp.setSourceAddress(request.getDestinationAddress());

            resp.setMessageString(message);

            // For USSD requests, the user message reference is copied and the operation decides
            // whether a reply is sent; non-USSD requests always get the text reply.
            if (request.hasUssdServiceOp()) {
                resp.setUserMessageReference(request.getUserMessageReference());

                switch (request.getUssdServiceOp()) {
              // If USSD service operation is PSSR indication, set
              // PSSR response USSD service operation
              case MessageData.USSD_OP_PROC_SS_REQ_IND:
                resp.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
                  break;

              // If USSD service operation is USSN confirm, do not
              // generate response.
              case MessageData.USSD_OP_SS_NOTIFY_CONF:
                  // A null resp makes process return null, which processResponse logs as a skipped
                  // request.
                  resp = null;
                  break;

              // If USSD service operation is USSR confirm, we
              // couldn't detect USSD session initiator to close session.
              // Try PSSR-resp instead.
              case MessageData.USSD_OP_SS_REQUEST_CONF:
                  Logger.warn("Received USSR conf request. DefaultRequestProcessor could not determine USSD session initiator. Try PSSR resp to close session.");
                // The PSSR response replaces the USSR confirm operation on the reply.
                resp.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
                  break;

              // Unexpected USSD service operation, don't send response.
              default:
                  Logger.warn("DefaultRequestProcessor received unexpected USSD request, USSD operation=" + request.getUssdServiceOp());
                  resp = null;
              }
            }

            // The reply is wrapped as a type 0 Response, which processResponse queues as a single
            // message.
            return (resp == null ? null : new Response(0, new MessageData[]{resp}));

        }

        public String getName()
        {

            return this.name;
        }
    }

    static class RegexpException extends Exception
    {
        private final SmeEngine smeEngine;

        public RegexpException(final SmeEngine smeEngine, String message)
        {
            super(message);
            this.smeEngine = smeEngine;
        }

        public RegexpException(final SmeEngine smeEngine, String message, Throwable cause)
        {
            super(message, cause);
            this.smeEngine = smeEngine;
        }
    }
}
