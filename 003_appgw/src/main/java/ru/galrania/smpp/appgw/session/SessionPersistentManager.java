/*
 * Keeps SMS and USSD sessions, keyed by source and destination address, in an in-memory list
 * backed by a FileStore, and creates, continues, recreates or removes them for each incoming
 * MessageData. Lookups go through findSession, which checks the list first and otherwise swaps the
 * session in from the store, binding it to the scenario now mapped to its address. getSessionData
 * either continues a session or passes the request to addSession, which applies the scenario's sms
 * mode and existentSessionProcessingType; createSession checks the request type against the
 * scenario. The constructor loads all valid stored sessions, and clear runs the expiry pass, which
 * swaps idle or surplus sessions out from the front of the list and lets the store expire its
 * files. Most request-handling methods synchronize on the manager, and findSession and load also
 * lock the list.
 */
package ru.galrania.smpp.appgw.session;

import java.io.IOException;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.appgw.scenario.Scenario;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenariosManager;

public class SessionPersistentManager extends SessionManagerBase {

  private static final Category Log = Category.getInstance(SessionPersistentManager.class);

  /**
   * Label used only in debug log lines; the shorter constructor sets it to default.
   */
  private String name;

  /**
   * Idle thresholds in seconds: processMaxIdleSwaps swaps a session out only when its idle time
   * exceeds both values, and processMaxActiveSwaps requires it to exceed minIdleSwap; a negative
   * maxIdleSwap turns idle swapping off.
   */
  protected int minIdleSwap = 25;
  protected int maxIdleSwap = 30;
  /**
   * Upper bound on sessions kept in memory; above it processMaxActiveSwaps moves the oldest to the
   * store, and a negative value disables that.
   */
  protected int maxActiveSessions;

  public SessionPersistentManager(final int maxSessionsQuantity, final long sessionTimeOut,
                                  final int existentSessionProcessingType, final ScenariosManager scenariosManager,
                                  final SessionTracker sessionTracker, final AddBannerSmsManager addBannerSmsManager,
                                  final String path, final int minIdleSwap, final int maxIdleSwap,
                                  final int maxActiveSessions)
      throws InitializationException {
    this(maxSessionsQuantity, sessionTimeOut, existentSessionProcessingType, scenariosManager, sessionTracker, addBannerSmsManager,
        path, minIdleSwap, maxIdleSwap, maxActiveSessions, "default");
  }

  public SessionPersistentManager(final int maxSessionsQuantity, final long sessionTimeOut,
                                  final int existentSessionProcessingType, final ScenariosManager scenariosManager,
                                  final SessionTracker sessionTracker, final AddBannerSmsManager addBannerSmsManager,
                                  final String path, final int minIdleSwap, final int maxIdleSwap,
                                  final int maxActiveSessions, final String name)
      throws InitializationException {
    super();

    // Values under 10 are not stored, so the inherited maxSessionsQuantity stays in effect; the
    // log line reports 10 for that case.
    if (maxSessionsQuantity < 10) {
      Log.info("Use default max sessions quantity: " + 10 + ".");
    } else {
      Log.info("Use " + maxSessionsQuantity + " max sessions quantity.");
      this.maxSessionsQuantity = maxSessionsQuantity;
    }
    // Likewise a timeout under 10000 ms is not stored and the inherited value stays, with 120000
    // reported in the log.
    if (sessionTimeOut < 10000) {
      Log.info("Use default session timeout: " + 120000 + " millis.");
    } else {
      Log.info("Use " + sessionTimeOut + " session timeout.");
      this.sessionTimeOut = sessionTimeOut;
    }
    // The swap thresholds and the active limit are taken as given, without range checks.
    this.minIdleSwap = minIdleSwap;
    Log.info("Use " + minIdleSwap + " session minIdleSwap.");
    this.maxIdleSwap = maxIdleSwap;
    Log.info("Use " + maxIdleSwap + " session maxIdleSwap.");
    this.maxActiveSessions = maxActiveSessions;
    Log.info("Use " + maxActiveSessions + " session maxActiveSessions.");
    // Each manager gets its own FileStore; without a path the store keeps its own directory
    // setting, and setManager links the store back to this manager.
    store = new FileStore();
    if (path != null) {
      store.setDirectory(path);
    }
    store.setManager(this);
    this.existentSessionProcessingType = existentSessionProcessingType;

    // This check comes after the store is built but before load(), which needs scenariosManager to
    // rebind each stored session to its scenario.
    if (scenariosManager == null) {
      throw new InitializationException("Could not initialize SessionManager without ScenariosManager.");
    }
    this.scenariosManager = scenariosManager;
    this.sessionTracker = sessionTracker;
    this.addBannerSmsManager = addBannerSmsManager;
    setName(name);

    // Must run last, once scenariosManager and the store are set, because it reads every stored
    // session and resolves its scenario.
    load();
    Log.info("SessionManager created.");
  }

  public int getMaxSessionsQuantity() {
    return maxSessionsQuantity;
  }

  public void setMaxSessionsQuantity(final int maxSessionsQuantity) {
    this.maxSessionsQuantity = maxSessionsQuantity;
  }

  public int getMaxActiveSessions() {
    return maxActiveSessions;
  }

  public void setMaxActiveSessions(final int maxActiveSessions) {
    this.maxActiveSessions = maxActiveSessions;
  }

  /**
   * Creates or reuses the session for the source.destination key and returns its data. For an
   * existing session, an SMS request goes by the scenario's sms mode and then by
   * existentSessionProcessingType, and a USSD request by existentSessionProcessingType alone. The
   * flag set on the data records the path: R_n recreated, L_n restore last page, O_n reused, R_SU
   * SMS handled as USSD, C newly created. Recreated sessions are removed and appended at the tail
   * of the list.
   */
  public synchronized SessionData addSession(final MessageData request)
      throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException {
    if (Log.isDebugEnabled()) {
      Log.debug("Creating session: USSD #" + request.getUssdServiceOp() + "; address #" + request.getDestinationAddress() + "; abonent #" +
          request.getSourceAddress() + "; message=" + request.getMessageString());
    }
    // find session
    int index;
    // The swap-in result is not used directly; swapIn appends a valid session to the list, so the
    // second indexOf finds it. A swap-in error is only logged, and the request then falls through
    // to creation.
    if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) == -1) {
      try {
        // session swaped in!!
        swapIn(request.getSourceAddress() + '.' + request.getDestinationAddress());
      } catch (IOException e) {
        Log.error(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session swapIn error.", e);
      }
    }
    Session session;
    if ((index = sessions.indexOf(new SessionIndex(request.getSourceAddress() + '.' + request.getDestinationAddress()))) > -1) {
      Log.warn(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session already exists.");
      session = (Session) sessions.get(index);
      // A stored session whose address has no scenario any more is treated as createSession treats
      // a new one.
      if (session.getSessionData().getScenario() == null)
        throw new ScenarioNotFoundException("Could not get scenario for address #" + request.getDestinationAddress() + ".");
      if (!request.hasUssdServiceOp()) {
        // sms mode 0 refuses SMS, 1 applies existentSessionProcessingType, 2 always recreates, and
        // any other value leaves the session untouched.
        switch (session.getSessionData().getScenario().getSms()) {
          case 0: // scenario without SMS support
            Log.warn("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + session.getSessionData().getScenario().getId()
                + ". Scenario does not support SMS.");
            throw new IllegalRequestTypeException(
                "Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + session.getSessionData().getScenario().getId()
                    + ". Scenario does not support SMS.");
          case 1:
            // Type 1 always recreates; type 2 restores the last static page when the stored
            // address equals the destination; any other type reuses the old session under the same
            // address test.
            switch (existentSessionProcessingType) {
              case 1:
                sessions.remove(index);
                session = createSession(request);
                session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                sessions.add(session);
                if (Log.isDebugEnabled()) {
                  Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                }
                break;
              case 2:
                if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
                  session.updateLastUsed();
                  session.getSessionData().setFlag("L_" + existentSessionProcessingType);
                  session.getSessionData().setRestore(true);
                  if (Log.isDebugEnabled()) {
                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, restore last static page.");
                  }
                } else {
                  sessions.remove(index);
                  session = createSession(request);
                  session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                  sessions.add(session);
                  if (Log.isDebugEnabled()) {
                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                  }
                }
                break;
              default:
                if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
                  session.getSessionData().setFlag("O_" + existentSessionProcessingType);
                  session.updateLastUsed();
                  session.getSessionData().setUsedOldOne(true);
                  if (Log.isDebugEnabled()) {
                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, use old one.");
                  }
                } else {
                  sessions.remove(index);
                  session = createSession(request);
                  session.getSessionData().setFlag("R_" + existentSessionProcessingType);
                  sessions.add(session);
                  if (Log.isDebugEnabled()) {
                    Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
                  }
                }
                break;
            }
            break;
          case 2: // SMS handled as USSD
            sessions.remove(index);
            session = createSession(request);
            session.getSessionData().setFlag("R_SU");
            sessions.add(session);
            if (Log.isDebugEnabled()) {
              Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
            }
            break;
          // The existing session is returned unchanged, with no new flag and no updated last-used
          // time.
          default:
            Log.warn("Illegal sms scernario state: Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + session.getSessionData().getScenario().getId()
                + ".");
            break;
        }
      } else {
        // USSD requests skip the sms-mode check and go straight to existentSessionProcessingType,
        // with the same three outcomes as for SMS.
        switch (existentSessionProcessingType) {
          case 1:
            sessions.remove(index);
            session = createSession(request);
            session.getSessionData().setFlag("R_" + existentSessionProcessingType);
            sessions.add(session);
            if (Log.isDebugEnabled()) {
              Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
            }
            break;
          case 2:
            if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
              session.updateLastUsed();
              session.getSessionData().setFlag("L_" + existentSessionProcessingType);
              session.getSessionData().setRestore(true);
              if (Log.isDebugEnabled()) {
                Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, restore last static page.");
              }
            } else {
              sessions.remove(index);
              session = createSession(request);
              session.getSessionData().setFlag("R_" + existentSessionProcessingType);
              sessions.add(session);
              if (Log.isDebugEnabled()) {
                Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
              }
            }
            break;
          default:
            if (session.getSessionData().getAddress().equals(request.getDestinationAddress())) {
              session.updateLastUsed();
              session.getSessionData().setFlag("O_" + existentSessionProcessingType);
              session.getSessionData().setUsedOldOne(true);
              if (Log.isDebugEnabled()) {
                Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " has session with same address, use old one.");
              }
            } else { // create new address session
              // Unlike the other recreate paths, this one sets no flag on the new session.
              sessions.remove(index);
              session = createSession(request);
              sessions.add(session);
              if (Log.isDebugEnabled()) {
                Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session recreated.");
              }
            }
            break;
        }
      }
    } else {
      // The limit is checked against store.getSize() rather than the in-memory list size. With
      // maxSessionsQuantity 10 and a store size of 10, the request is refused.
      if (store.getSize() >= maxSessionsQuantity) {
        Log.debug("Could not create session. Max sessions quantity reached.");
        throw new SessionsOverflowException("Sessions quantity is " + store.getSize() + ". Could not create new session.");
      }
      // createSession may still throw ScenarioNotFoundException or IllegalRequestTypeException
      // here, leaving the list unchanged.
      session = createSession(request);
      session.getSessionData().setFlag("C");
      sessions.add(session);
      if (Log.isDebugEnabled()) {
        Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session created.");
      }
    }
    return session.getSessionData();
  }

  /**
   * Checks the request against the destination's scenario and builds a session that is not yet in
   * the list; callers append it. USSD requests must carry USSD_OP_PROC_SS_REQ_IND and need a
   * scenario whose ussd value is not 0. SMS requests need an sms value other than 0, and sms 2
   * also requires ussd 2.
   */
  private Session createSession(final MessageData request)
      throws ScenarioNotFoundException, IllegalRequestTypeException {

    Scenario scenario = scenariosManager.getScenario(request.getDestinationAddress());
    if (scenario == null) {
      if (Log.isDebugEnabled()) {
        Log.debug("Could not create session. Scenario not found.");
      }
      throw new ScenarioNotFoundException("Could not get scenario for address #" + request.getDestinationAddress() + ".");
    }

    if (request.hasUssdServiceOp()) {
      if (request.getUssdServiceOp() != MessageData.USSD_OP_PROC_SS_REQ_IND) {
        if (Log.isDebugEnabled()) {
          Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
        }
        throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Request USSD #"
            + request.getUssdServiceOp() + ".");
      }
      if (scenario.getUssd() == 0) {
        if (Log.isDebugEnabled()) {
          Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
        }
        throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Request USSD #"
            + request.getUssdServiceOp() + ", scenario does not support USSD.");
      }
    } else {
      if (scenario.getSms() == 0) {
        if (Log.isDebugEnabled()) {
          Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
        }
        throw new IllegalRequestTypeException(
            "Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId() + ". Scenario does not support SMS.");
      } else if (scenario.getSms() == 2) {
        if (scenario.getUssd() != 2) {
          if (Log.isDebugEnabled()) {
            Log.debug("Could not create session. Illegal request type for scenario #" + scenario.getId() + ".");
          }
          throw new IllegalRequestTypeException("Could not create session for address #" + request.getDestinationAddress() + ", scenario #" + scenario.getId()
              + ". Scenario SMS=USSD but USSD not phase 2.");
        }
      }
    }

    final Session session = new Session(request.getSourceAddress(), request.getDestinationAddress());

    session.setMaxInactiveInterval(sessionTimeOut);
    session.getSessionData().setOperatorName(request.getOperatorName());
    session.getSessionData().setConnectionName(request.getConnectionName());
    session.getSessionData().setAddressPrefix(request.getAddressPrefix());
    session.getSessionData().setTransactionId(request.getTransactionId());
    session.getSessionData().setScenario(scenario);

    if (Log.isDebugEnabled()) {
      // Counted before the caller appends the new session, so the figure excludes it.
      Log.debug("(" + getName() + "):\t" + sessions.size() + " active sessions now.");
    }

    return session;
  }

  /**
   * Returns the data of an existing session after giving it a fresh last-used time and flag U,
   * moving it to the tail of the list and writing it back to the store; otherwise hands the
   * request to addSession. A failed write is ignored, so the in-memory update still stands.
   */
  public synchronized SessionData getSessionData(final MessageData request)
      throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException {
    Session session = null;
    try {
      // A new session is started when none exists, when the USSD operation is 1, or when an SMS
      // has blank text. Otherwise the existing session is continued, unless its address has no
      // scenario any more, which addSession refuses.
      if (((session = findSession(request.getSourceAddress() + '.' + request.getDestinationAddress())) == null) ||
          session.getSessionData().getScenario() == null ||
          (request.hasUssdServiceOp() && (request.getUssdServiceOp() == MessageData.USSD_OP_PROC_SS_REQ_IND)) ||
          (!request.hasUssdServiceOp() && request.getMessageString().trim().equals(""))) {
        return addSession(request);
      } else {
        // Removing and re-adding keeps the list ordered from least to most recently used, which
        // the swap passes rely on when they scan from index 0.
        sessions.remove(session);
        session.updateLastUsed();
        session.getSessionData().setFlag("U");
        sessions.add(session);
        try {
          writeSession(session);
        } catch (IOException e) {
        }
        if (Log.isDebugEnabled()) {
          Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session updated.");
        }
        return session.getSessionData();
      }
    } catch (IOException e) {
      Log.error(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session update error.", e);
      return null;
    }
  }

  /**
   * Drops the session from memory, deletes its stored copy, then hands its data to the banner
   * manager. findSession may first swap it in from the store, so a session held only on disk is
   * removed the same way. The scenario post-processor is not run here, unlike in sessionEnd.
   */
  public synchronized void removeSession(final MessageData request) {
    try {
      final Session session = findSession(request.getSourceAddress() + '.' + request.getDestinationAddress());
      if (session == null) {
        Log.warn(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session not found. Remove failed.");
      } else {
        sessions.remove(session);
        if (Log.isDebugEnabled()) {
          Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session removed.");
        }
        removeSession(request.getSourceAddress() + '.' + request.getDestinationAddress());
        if (Log.isDebugEnabled()) {
          Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " sid=" + session.getSessionId() + " session removed from FileStore.");
        }
        addBannerSmsToManager(session);
      }
    } catch (IOException e) {
      Log.error(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session remove error.", e);
    }
    if (Log.isDebugEnabled()) {
      Log.debug("(" + getName() + "):\t" + sessions.size() + " active sessions now.");
    }
  }

  /**
   * A session held only on disk is swapped in first. The new initiator is set in memory and
   * reaches the store only on a later write, such as from getSessionData or saveSession.
   */
  public synchronized void setSessionInitiator(final MessageData request, final int initiator) {
    try {
      Session session = findSession(request.getSourceAddress() + '.' + request.getDestinationAddress());
      if (session != null) {
        session.setInitiator(initiator);
        if (Log.isDebugEnabled()) {
          Log.debug(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session initiator updated.");
        }
      }
    } catch (IOException e) {
      Log.error(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session set initiator IO error.", e);
    }
  }

  /**
   * Returns -1 when no session is found in memory or in the store.
   */
  public synchronized int getSessionInitiator(final MessageData request) {
    Session session = null;
    try {
      session = findSession(request.getSourceAddress() + '.' + request.getDestinationAddress());
    } catch (IOException e) {
      Log.error(request.getSourceAddress() + '.' + request.getDestinationAddress() + " session set initiator IO error.", e);
    }
    if (session != null) {
      return session.getInitiator();
    }
    return -1;
  }

  public int getMaxIdleSwap() {
    return maxIdleSwap;
  }

  public void setMaxIdleSwap(final int max) {
    maxIdleSwap = max;
  }

  public int getMinIdleSwap() {
    return minIdleSwap;
  }

  public void setMinIdleSwap(final int min) {
    minIdleSwap = min;
  }

  /**
   * Counts sessions that report themselves invalid, only for the log, then runs the idle and
   * active-count swaps and the store's own expiry. Called from clear.
   */
  private synchronized void processExpires() {
    final long timeNow = System.currentTimeMillis();

    int expireHere = 0;

    if (Log.isDebugEnabled()) {
      Log.debug("Start expire sessions " + getName() + " at " + timeNow + " sessioncount " + sessions.size());
    }
    Session session = null;
    // The loop only counts; it removes nothing from the list.
    for (int i = 0; i < sessions.size(); i++) {
      session = (Session) sessions.get(i);
      if (!session.isValid()) {
        expireHere++;
      }
    }
    processPersistenceChecks();
    getStore().processExpires();

    final long timeEnd = System.currentTimeMillis();

    if (Log.isDebugEnabled()) {
      Log.debug("End expire sessions " + getName() + " processingTime " + (timeEnd - timeNow) + " expired sessions: " + expireHere);
    }
  }

  private void processPersistenceChecks() {
    processMaxIdleSwaps();
    processMaxActiveSwaps();
  }

  /**
   * Looks in memory under a lock on the list, then falls back to swapIn. Any exception, including
   * one from swapIn, is logged and yields null, so callers see a missing session rather than an
   * error.
   */
  private Session findSession(final String key) throws IOException {
    Session session = null;
    try {
      synchronized (sessions) {
        int index;
        if ((index = sessions.indexOf(new SessionIndex(key))) > -1) {
          session = (Session) sessions.get(index);
        }
      }
      if (session != null) {
        return session;
      }
      else {
        session = swapIn(key);
      }
    } catch (Exception e) {
      Log.error("Find Session error", e);
    }
    return session;
  }

  /**
   * Not synchronized on the manager, unlike the request methods, and write failures are ignored.
   */
  public void saveSession(final String key) {
    try {
      final Session session = findSession(key);
      if (session == null)
        return;
      writeSession(session);
    } catch (IOException ioex) {
    }
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setStore(final FileStore store) {
    this.store = store;
  }

  private FileStore getStore() {
    return store;
  }

  /**
   * Loads the session from the store and, if it is valid, rebinds it to its scenario and appends
   * it to the list. An invalid session is expired, removed from memory and store, and ended
   * through sessionEnd, and null is returned. A class-loading failure is logged and treated as no
   * session.
   */
  protected Session swapIn(final String id)
      throws IOException {
    if (store == null)
      return null;
    Session session = null;
    try {
      session = store.load(id);
    } catch (ClassNotFoundException e) {
      Log.error("session " + id + " swapped in error.", e);
    }
    if (session == null) {
      return null;
    } else if (!session.isValid()) {
      Log.error("session swapped in is invalid or expired");
      session.expire();
      this.remove(session);
      removeSession(id);
      sessionEnd(session);
      return null;
    }
    // The scenario is looked up afresh and overwrites the stored one, so a changed address mapping
    // applies on swap-in; it may be null, which addSession and getSessionData then handle.
    Scenario scenario = scenariosManager.getScenario(session.getSessionData().getAddress());
    session.getSessionData().setScenario(scenario);
    sessions.add(session);
    Log.info("session " + session.getKey() + " swapIn ok. " + session.getSessionData().toString(true));
    return session;
  }

  /**
   * Deletes the stored copy only; failures are logged and not thrown.
   */
  protected void removeSession(final String id) {
    try {
      store.remove(id);
    } catch (Exception e) {
      Log.error("removing session " + id + " error.", e);
    }
  }

  /**
   * Writes, then drops from memory. writeSession skips invalid sessions, so such a session leaves
   * memory without a stored copy; if the write throws, the session stays in the list.
   */
  protected void swapOut(final Session session)
      throws IOException {
    if (store == null)
      return;
    writeSession(session);
    this.remove(session);
  }

  /**
   * Rebuilds the list from every stored key. If the key listing fails the list stays empty, and a
   * key that fails to load is logged and skipped. Invalid stored sessions are left out of memory,
   * and the list order follows the key order, not last use.
   */
  private void load() {
    sessions.clear();
    String[] keys = null;
    try {
      keys = getStore().keys();
    } catch (Exception e) {
      return;
    }
    for (int i = 0; i < keys.length; i++) {
      try {
        Session session = getStore().load(keys[i]);
        if (session != null) {
          synchronized (sessions) {
            if (session.isValid()) {
              Scenario scenario = scenariosManager.getScenario(session.getSessionData().getAddress());
              session.getSessionData().setScenario(scenario);
              sessions.add(session);
            }
          }
        }
      } catch (Exception e) {
        Log.error("FileStore processExpires error", e);
      }
    }
  }

  /**
   * Skips when there is no store or the session is invalid; an IOException is logged and rethrown
   * so the caller decides what to do.
   */
  private void writeSession(final Session session) throws IOException {
    if ((store == null) || !session.isValid()) {
      return;
    }
    try {
      store.save(session);
    } catch (IOException e) {
      Log.error("Error serializing Session " + session.getSessionId() + ":", e);
      throw e;
    }
  }

  /**
   * Runs the expiry pass; it does not empty the session list itself.
   */
  public synchronized void clear() {
    processExpires();
    if (Log.isDebugEnabled()) {
      Log.debug("(" + getName() + "):\t" + sessions.size() + " active sessions now.");
    }
  }

  /**
   * Swap idle sessions out to Store if
   * they are idle too long.
   */
  protected void processMaxIdleSwaps() {

    if (maxIdleSwap < 0) {
      return;
    }

    // Walks from the head, the least recently used end, and stops at the first session not idle
    // long enough. With minIdleSwap 25 and maxIdleSwap 30, a session last used 40 s ago is swapped
    // out, and one used 28 s ago ends the pass. Each swapOut removes index 0, so the next session
    // moves up.
    final long timeNow = System.currentTimeMillis();

    for (; ;) {
      if (sessions.size() > 0) {
        Session session = (Session) sessions.get(0);
        // Idle time in whole seconds, truncated toward zero.
        final int timeIdle = (int) ((timeNow - session.getLastUsed()) / 1000L);
        if ((timeIdle > maxIdleSwap) && (timeIdle > minIdleSwap)) {
          try {
            swapOut(session);
          } catch (IOException e) {
            // writeSession has logged it; the session stays in memory until a later pass.
            break;
          }
        } else {
          break;
        }
      } else {
        break;
      }
    }
  }

  /**
   * Swaps sessions out from the head until the in-memory count would fall to maxActiveSessions,
   * taking only those idle longer than minIdleSwap seconds. Example: 120 in memory with a limit of
   * 100 gives toswap 20; with minIdleSwap 25, the pass ends early at the first head session idle
   * 25 s or less.
   */
  protected void processMaxActiveSwaps() {
    if (getMaxActiveSessions() < 0)
      return;
    if (getMaxActiveSessions() >= sessions.size())
      return;

    int toswap = sessions.size() - getMaxActiveSessions();
    final long timeNow = System.currentTimeMillis();
    for (; (sessions.size() > 0) && (toswap > 0); toswap--) {
      Session session = (Session) sessions.get(0);
      final int timeIdle = (int) ((timeNow - session.getLastUsed()) / 1000L);
      if (timeIdle > minIdleSwap) {
        // A failed swap is ignored but still uses up one of toswap; the session stays at the head,
        // so the next iteration tries it again.
        try {
          swapOut(session);
        } catch (Exception e) {
        }
      } else {
        break;
      }
    }
  }

  /**
   * Runs the scenario's post-processor with the final session data, then always hands the data to
   * the banner manager. Any Throwable from the post-processor is logged, so the banner step still
   * happens.
   */
  public void sessionEnd(final Session session) {
    try {
      final Scenario scenario = session.getSessionData().getScenario();
      if (scenario != null && scenario.hasPostProcessor()) {
        scenario.getPostProcessor().process(new ScenarioState(session.getSessionData(), null));
      }
    } catch (final Throwable t) {
      Log.warn("Exception occured during calling session post-processor.", t);
    }
    addBannerSmsToManager(session);
  }

  /**
   * Does nothing when no banner manager was given.
   */
  private void addBannerSmsToManager(final Session session) {
    if (addBannerSmsManager != null) {
      addBannerSmsManager.addSMSToDB(session.getSessionData());
    }
  }

}
