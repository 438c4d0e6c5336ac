/*
 * Keeps one conversation session per subscriber and service address pair in the inherited list,
 * and decides for each incoming SMS or USSD message whether to create, reuse, restore or rebuild
 * it. getSessionData is the usual entry point: it refreshes a matching session or falls back to
 * addSession. addSession in turn builds sessions through createSession, which first checks that
 * the destination's scenario allows the request type. Refreshed, created and recreated sessions
 * are appended to the list tail, so clear can expire from the head and stop at the first live one.
 * Every public method that touches the list synchronizes on the manager instance.
 */
package ru.galrania.smpp.appgw.session;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.appgw.scenario.Scenario;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenariosManager;

public class SessionManager extends SessionManagerBase {

    private static final Category Log = Category.getInstance(SessionManager.class);

    /**
     * Label used only in log lines to tell managers apart; the short constructor sets it to
     * "default".
     */
    private String name;

    /**
     * Same as the full constructor, with the name "default".
     */
    public SessionManager(final int maxSessionsQuantity, final long sessionTimeOut, final int existentSessionProcessingType,
                          final ScenariosManager scenariosManager, final SessionTracker sessionTracker) throws InitializationException {
        this(maxSessionsQuantity, sessionTimeOut, existentSessionProcessingType, scenariosManager, sessionTracker, "default");
    }

    public SessionManager(final int maxSessionsQuantity, final long sessionTimeOut, final int existentSessionProcessingType,
                          final ScenariosManager scenariosManager, final SessionTracker sessionTracker, final String name) throws InitializationException {
        // Values below the floor keep the inherited default: a maxSessionsQuantity of 5 leaves the
        // limit at 10, while 50 sets it to 50.
        if (maxSessionsQuantity < 10) {
            Log.info("Use default max sessions quantity: " + this.maxSessionsQuantity + ".");
        } else {
            Log.info("Use " + maxSessionsQuantity + " max sessions quantity.");
            this.maxSessionsQuantity = maxSessionsQuantity;
        }

        // Same rule for the timeout: 5000 leaves the default 120000 ms in place, while 300000 is
        // taken as given.
        if (sessionTimeOut < 10000) {
            Log.info("Use default session timeout: " + this.sessionTimeOut + " millis.");
        } else {
            Log.info("Use " + sessionTimeOut + " session timeout.");
            this.sessionTimeOut = sessionTimeOut;
        }

        // Stored unchecked: 1 recreates the session, 2 restores the last static page, and every
        // other value reuses the old session when addSession meets an existing key.
        this.existentSessionProcessingType = existentSessionProcessingType;

        // Only the scenarios manager is mandatory; sessionTracker may be null because trackSession
        // checks it before use.
        if (scenariosManager == null)
            throw new InitializationException("Could not initialize SessionManager without ScenariosManager.");
        this.scenariosManager = scenariosManager;

        this.sessionTracker = sessionTracker;

        setName(name);

        Log.info("SessionManager (" + getName() + ") created.");
    }

    /**
     * Returns the data of the session left stored for the request's key. For a key already
     * present, the outcome depends on the request kind and on existentSessionProcessingType. For a
     * new key, the list size is checked against maxSessionsQuantity first. Exceptions from
     * createSession reach the caller.
     */
    public synchronized SessionData addSession(final MessageData request) throws SessionsOverflowException, ScenarioNotFoundException,
            IllegalRequestTypeException {
        Session session;

        Log.debug("Creating session: USSD #" + request.getUssdServiceOp() + "; address #" + request.getDestinationAddress() + "; abonent #" + request.getSourceAddress() + "; message=" + request.getMessageString());

        int index;
        // The lookup key is source, '.', destination, so one subscriber talking to two service
        // addresses holds two separate sessions.
        if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) > -1) {

            Log.warn(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session already exists.");

            session = (Session) sessions.get(index);

            // No USSD operation means the message came as SMS; the SMS mode of the stored
            // session's scenario picks the branch.
            if (!request.hasUssdServiceOp()) {
                // SMS modes: 0 rejects, 1 follows existentSessionProcessingType, 2 always
                // rebuilds.
                switch (session.getSessionData().getScenario().getSms()) {
                    case 0: // scenario does not support SMS
                        Log.warn("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + session.getSessionData().getScenario().getId() + ". Scenario does not support SMS.");
                        throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + session.getSessionData().getScenario().getId() + ". Scenario does not support SMS.");
                    case 1:
                        switch (existentSessionProcessingType) {
                            case 1: // always recreate the session
                                // The old entry is removed before createSession runs, so if that
                                // call throws, the key is left with no session. Recreation needs
                                // no overflow check, since one entry is swapped for one.
                                sessions.remove(index);
                                session = createSession(request);
                                // Flags record how the session was obtained: type 1 gives "R_1",
                                // restore gives "L_2", reuse gives "O_" plus the type (for example
                                // "O_0"), a new key gives "C", an update gives "U", and an
                                // SMS-as-USSD rebuild gives "R_SU".
                                session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                                sessions.add(session);
                                Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                                break;
                            case 2: // restore last static page for the same address
                                if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
                                    // Restore only updates and marks the stored session; its
                                    // position in the list is left unchanged.
                                    session.updateLastUsed();
                                    session.getSessionData().setFlag("L_" + existentSessionProcessingType);
                                    session.getSessionData().setRestore(true);
                                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, restore last static page.");
                                } else {
                                    sessions.remove(index);
                                    session = createSession(request);
                                    session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                                    sessions.add(session);
                                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                                }
                                break;
                            default: // reuse the old session for the same address
                                // Types other than 1 and 2, including 0 and negative values, reuse
                                // the session; a different stored address forces a rebuild as in
                                // type 1.
                                if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
                                    session.getSessionData().setFlag("O_" + existentSessionProcessingType);
                                    session.updateLastUsed();
                                    session.getSessionData().setUsedOldOne(true);
                                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, use old one.");
                                } else {
                                    sessions.remove(index);
                                    session = createSession(request);
                                    session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                                    sessions.add(session);
                                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                                }
                        }
                        break;
                    case 2: // SMS handled as USSD
                        sessions.remove(index);
                        session = createSession(request);
                        session.getSessionData().setFlag("R_SU");
                        sessions.add(session);
                        Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                        break;
                    // An unknown SMS mode only logs a warning, so the caller gets the stored
                    // session back unchanged and unflagged.
                    default:
                        Log.warn("Illegal sms scernario state: Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + session.getSessionData().getScenario().getId() + ".");
                }
            } else {
                // USSD requests skip the SMS-mode check and apply existentSessionProcessingType
                // directly, with the same outcomes as SMS mode 1.
                switch (existentSessionProcessingType) {
                    case 1: // always recreate the session
                        sessions.remove(index);
                        session = createSession(request);
                        session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                        sessions.add(session);
                        Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                        break;
                    case 2: // restore last static page for the same address
                        if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
                            session.updateLastUsed();
                            session.getSessionData().setFlag("L_" + existentSessionProcessingType);
                            session.getSessionData().setRestore(true);
                            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, restore last static page.");
                        } else {
                            sessions.remove(index);
                            session = createSession(request);
                            session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                            sessions.add(session);
                            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                        }
                        break;
                    default: // reuse the old session for the same address
                        if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
                            session.updateLastUsed();
                            session.getSessionData().setFlag("O_" + existentSessionProcessingType);
                            session.getSessionData().setUsedOldOne(true);
                            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, use old one.");
                        } else {
                            sessions.remove(index);
                            session = createSession(request);
                            session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                            sessions.add(session);
                            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                        }
                }
            }

        } else {

            // The limit applies only to new keys. With the default limit of 10, the eleventh
            // distinct pair gets SessionsOverflowException, while the ten existing ones keep
            // working.
            if (sessions.size() >= maxSessionsQuantity) {
                Log.debug("Could not create session. Max sessions quantity reached.");
                throw new SessionsOverflowException("Sessions quantity is " + sessions.size() + ". Could not create new session.");
            }

            session = createSession(request);

            session.getSessionData().setFlag("C");
            // Appending at the tail keeps the newest entries last, which the early stop in clear
            // depends on.
            sessions.add(session);
            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session created.");
        }

        return session.getSessionData();
    }

    /**
     * Builds a session for the request but does not add it to the list; callers do that. The
     * destination's scenario must exist and accept the request type, otherwise an exception is
     * thrown before any Session object is made.
     */
    private Session createSession(final MessageData request) throws ScenarioNotFoundException, IllegalRequestTypeException {
        final Session session;
        final Scenario scenario;

        scenario = scenariosManager.getScenario(request.getDestinationAddress());
        if (scenario == null) {
            Log.debug("Could not create session. Scenario not found.");
            throw new ScenarioNotFoundException("Could not get scenario for address #" + request.getDestinationAddress() + ".");
        } else
            if (request.hasUssdServiceOp()) {
                // For USSD, only USSD_OP_PROC_SS_REQ_IND may start a session, and only if the
                // scenario's USSD mode is not 0; every other operation code is rejected.
                if (request.getUssdServiceOp() == MessageData.USSD_OP_PROC_SS_REQ_IND) {
                    if (scenario.getUssd() == 0)
                    {
                        Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
                        throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Request USSD #" + request.getUssdServiceOp() + ", scenario does not support USSD.");
                    }
                } else {
                    Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
                    throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Request USSD #" + request.getUssdServiceOp() + ".");
                }
            } else {
                // SMS is refused when the scenario's SMS mode is 0. Mode 2 (SMS handled as USSD)
                // also needs USSD mode 2. For example, sms=2 with ussd=1 is rejected, while sms=2
                // with ussd=2, or sms=1 with any USSD mode, passes.
                if (scenario.getSms() == 0) {
                    Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
                    throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Scenario does not support SMS.");
                }
                else if(scenario.getSms() == 2)
                  if (scenario.getUssd() != 2) {
                    Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
                    throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Scenario SMS=USSD but USSD not phase 2.");
                }
            }

        // The session data keeps the operator, connection, prefix and transaction id of the
        // creating message; getSessionData does not refresh them for later messages.
        session = new Session(request.getSourceAddress(), request.getDestinationAddress());

        session.getSessionData().setOperatorName(request.getOperatorName());

        session.getSessionData().setConnectionName(request.getConnectionName());

        session.getSessionData().setAddressPrefix(request.getAddressPrefix());

        session.getSessionData().setTransactionId(request.getTransactionId());

        session.getSessionData().setScenario(scenario);

        // The count is logged before the caller adds this session. It therefore excludes this
        // session, and on a rebuild it also excludes the one just removed.
        Log.debug("(" + getName() + "):\t" + sessions.size() + " active sessions now.");
        return session;
    }

    /**
     * Reuses a stored session only when the key exists, the request is not USSD_OP_PROC_SS_REQ_IND
     * (the only operation createSession accepts) and, for SMS, the trimmed text is not empty. A
     * USSD start request, or an SMS whose text is "  ", therefore goes to addSession, where
     * existentSessionProcessingType decides.
     */
    public synchronized SessionData getSessionData(final MessageData request) throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException {

        int index;

        if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) != -1 &&
                (!request.hasUssdServiceOp() || request.getUssdServiceOp() != MessageData.USSD_OP_PROC_SS_REQ_IND) &&
                (request.hasUssdServiceOp() || !request.getMessageString().trim().equals(""))) {


            // Removing and re-appending moves the refreshed session to the tail, keeping the order
            // by last use that clear relies on.
            final Session session = (Session) sessions.remove(index);

            session.updateLastUsed();

            session.getSessionData().setFlag("U");

            sessions.add(session);

            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session updated. ");

            return session.getSessionData();

        } else
            return addSession(request);
    }

    /**
     * Only warns when the key is missing. A removed session's data goes to the banner SMS manager
     * if one is set, and no scenario post-processor runs here, unlike expiry in clear.
     */
    public synchronized void removeSession(final MessageData request) {
        Session session;
        int index;


        if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) == -1)
            Log.warn(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session not found. Remove failed.");
        else {
            session = (Session) sessions.remove(index);

            addBannerSmsToManager(session);

            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session removed.");
        }
        Log.debug("(" + getName() + "):\t" + sessions.size() + " active sessions now.");
    }

    /**
     * Does nothing when no session exists for the key, so the initiator is only kept for sessions
     * already stored.
     */
    public synchronized void setSessionInitiator(final MessageData request, final int initiator) {
        int index;
        Session session;

        if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) > -1) {
            session = (Session) sessions.get(index);
            session.setInitiator(initiator);
            Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session initiator updated.");
        }
    }

    /**
     * -1 signals that no session exists for the request's key.
     */
    public synchronized int getSessionInitiator(final MessageData request) {
        int index;
        Session session;

        if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) > -1) {
            session = (Session) sessions.get(index);
            return session.getInitiator();
        }
        return -1;
    }

    /**
     * Expires sessions from the head and stops at the first one still within sessionTimeOut. For
     * example, with the default 120000 ms, a session last used at 1000 expires once the clock
     * passes 121000. Each expired session gets its scenario's post-processor call, then goes to
     * the banner SMS manager.
     */
    public synchronized void clear() {
        Session session, ses;

        while (sessions.size() > 0) {
            session = (Session) sessions.get(0);
            if (session.getLastUsed() + sessionTimeOut < System.currentTimeMillis()) {
                Log.debug(session.getKey() + " sid=" + session.getSessionId() + " session expired.");
                ses = (Session) sessions.remove(0);

                try {
                    final Scenario scenario = ses.getSessionData().getScenario();
                    if ((scenario != null) && scenario.hasPostProcessor())
                        scenario.getPostProcessor().process(new ScenarioState(ses.getSessionData(), null));
                } catch (Throwable e) {
                    Log.warn("Exception occured during calling session post-processor.", e);
                }

                addBannerSmsToManager(ses);

            } else {
                break;
            }
        }
        Log.debug("(" + getName() + "):\t" + sessions.size() + " active sessions now.");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Without a banner SMS manager, removed and expired sessions are simply dropped.
     */
    private void addBannerSmsToManager(final Session session) {
        if (addBannerSmsManager != null)
            addBannerSmsManager.addSMSToDB(session.getSessionData());
    }


}
