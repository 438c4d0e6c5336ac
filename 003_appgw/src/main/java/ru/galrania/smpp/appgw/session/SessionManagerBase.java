/*
 * Holds the state shared by session managers: the session list, the size and timeout limits with
 * their defaults, the scenario source, and the optional tracker, banner SMS manager and store.
 * Subclasses implement the request-based operations; this class adds key lookup, tracking and
 * store clearing.
 */
package ru.galrania.smpp.appgw.session;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ScenariosManager;

public abstract class SessionManagerBase implements ISessionManager {
  protected static final Category Log = Category.getInstance(SessionManagerBase.class);

  /**
   * Entries are Session objects, found with indexOf on a SessionIndex built from the key; the list
   * order from head to tail is what expiry scans.
   */
  protected List sessions = new LinkedList();

  /**
   * The defaults hold when constructor arguments fall below the subclass floors: 10 sessions and
   * 120000 ms (two minutes).
   */
  protected int  maxSessionsQuantity = 10;
  protected long sessionTimeOut      = 60*2*1000;
  protected ScenariosManager scenariosManager = null;

  protected SessionTracker sessionTracker = null;
  protected AddBannerSmsManager addBannerSmsManager = null;

  /**
   * The default 1 means an existing session is always recreated when addSession sees its key
   * again.
   */
  protected int existentSessionProcessingType = 1;

  protected FileStore store=null;

  public abstract SessionData addSession(final MessageData request) throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException;
  public abstract void removeSession(final MessageData request);
  public abstract void setSessionInitiator(final MessageData request, final int initiator);
  public abstract int getSessionInitiator(final MessageData request);
  public abstract void clear();
  public abstract SessionData getSessionData(final MessageData request) throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException;

  /**
   * Locks the list object itself, whereas the synchronized methods lock the manager instance.
   */
  public void remove(final Session session) {
      synchronized (sessions) {
          sessions.remove(session);
      }
  }

  /**
   * A null store makes this a no-op; failures are logged and not rethrown.
   */
  public void clearStore(){
    if(store==null){
      return;
    }
    try{
        store.clear();
    }catch(Exception e){
        Log.error("Exception clearing the Store: "+e);
        e.printStackTrace();
    }
  }

  /**
   * The key must use the same source '.' destination form that the subclass builds for its
   * lookups.
   */
  public synchronized boolean isLoaded(final String key) {
    final int index;
    if ((index = sessions.indexOf(new SessionIndex(key))) > -1) {
      return true;
    } else
      return false;
  }

  public synchronized void trackSession(final SessionTrackingData data) {
    if(sessionTracker != null)
      sessionTracker.track(data);
  }

  public void saveSession(String id){

  }

  public int getExistentSessionProcessingType() {
    return existentSessionProcessingType;
  }

  public void sessionEnd(final Session ses) {
  }

  public void setAddBannerSmsManager(AddBannerSmsManager bannersms){
    addBannerSmsManager = bannersms;
  }

  public AddBannerSmsManager getAddBannerSmsManager(){
    return addBannerSmsManager;
  }
}
