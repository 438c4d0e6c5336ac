package ru.galrania.smpp.appgw.session;

import ru.galrania.smpp.MessageData;

/**
 * SessionController calls clear() on its own thread every polling interval, so implementations
 * must cope with clear() running alongside the other methods.
 */
public interface ISessionManager
{
	/**
	 * Adds a session for the given message.
	 */
	public SessionData addSession( MessageData message ) throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException;

	/**
	 * Returns session data for the given message.
	 */
	public SessionData getSessionData( MessageData message ) throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException;
	
	/**
	 * Sets the initiator of the session for the given message.
	 * @param originator request or response message
	 */
	public void setSessionInitiator( MessageData originator, int initiator);
	
	/**
	 * Returns the initiator of the session for the given message.
	 */
	public int getSessionInitiator( MessageData originator);

	public void removeSession( MessageData msg );
	
	/**
	 * Called periodically by SessionController, and once more after its stop is requested.
	 */
	public void clear();
	
	public void	trackSession( SessionTrackingData stdata );

	public void remove(Session session);
	
	/**
	 * Clearing sessions that reside in persistent store
	 */
	public void clearStore();
	
	/**
	 * @param sessionId session identifier
	 * @return true if session with the given sessionId is loaded
	 */
	public boolean isLoaded(String sessionId);
	
	/**
	 * Save session specified by sessionId to Session Store
	 * @param sessionId session identifier
	 */
	public void saveSession(String sessionId);
	
	
	public int getExistentSessionProcessingType();
	
	public void sessionEnd(Session session);
	
	/**
	 * Setter for AddBannerSmsManager
	 * @param abs AddBannerSmsManager instance
	 */
	public void setAddBannerSmsManager(AddBannerSmsManager abs);
	
	/**
	 * Getter for AddBannerSmsManager.
	 * @return AddBannerSmsManager instance
	 */
	public AddBannerSmsManager getAddBannerSmsManager();
}
