/*
 * Holds one session's key, id, initiator, idle timing and SessionData, and writes or reads them in
 * its own stream format through writeObjectData and readObjectData. Expiry is checked lazily.
 * isValid compares the time since lastUsed with maxInactiveInterval and calls expire when the
 * limit is reached. updateLastUsed restarts that clock. writeObject and readObject must handle the
 * same fields in the same order, because the stream holds no field names.
 */
package ru.galrania.smpp.appgw.session;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;

import ru.galrania.smpp.appgw.util.UniqueSessionId;

public class Session 
{
	/**
	 * Values for initiator: PHONE_INITIATOR is the default; NETWORK_INITIATOR is set through
	 * setInitiator.
	 */
	public static final int PHONE_INITIATOR = 1;
	public static final int NETWORK_INITIATOR = 2;

	/**
	 * Modes for handling an already existing session; this class itself never reads them.
	 */
	public static final int USE_EXISTENT = 0;
	public static final int RECREATE_EXISTENT = 1;
	public static final int RESTORE_EXISTENT = 2;

	private String key = null;
	private String sessionId = "";
	private String flag = "";
	private long lastUsed = 0;
	private SessionData sessionData = null;
	private int initiator = PHONE_INITIATOR;

	/**
	 * For key "a" and add "b", key becomes "a.b", and sessionId becomes a generated identifier
	 * followed by ".a". The session starts out valid.
	 */
	public Session(String key, String add) 
	{
		super();
		sessionId = UniqueSessionId.getIdentifier() + "." + key;
		this.key = key + '.' + add;
		this.lastUsed = System.currentTimeMillis();
		sessionData = new SessionData( key, add, sessionId );
		this.setValid(true);
	}

	/**
	 * Unlike the two-argument constructor, the key is kept without add, and setValid is not
	 * called, so isValid stays false until setValid(true).
	 */
	public Session(String key, String add, String operator, String connection_name) 
	{
		super();
		sessionId = UniqueSessionId.getIdentifier() + "." + key;
		this.key = key;
		this.lastUsed = System.currentTimeMillis();
		sessionData = new SessionData( key, add, sessionId, operator, connection_name );
	}

	public void readObjectData(ObjectInputStream stream) throws ClassNotFoundException, IOException 
	{
		readObject(stream);
	}

	public void writeObjectData(ObjectOutputStream stream) throws IOException 
	{
		writeObject(stream);
	}
	
	/**
	 * Reads fields in the order writeObject wrote them: key, flag, lastUsed, initiator, sessionId,
	 * maxInactiveInterval, then abonent and address, then the remaining SessionData fields and two
	 * counted sets of attribute pairs.
	 */
	protected void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException 
	{
		this.setKey( (String) stream.readObject() );
		this.setFlag( (String) stream.readObject() );
		this.setLastUsed( stream.readLong() );
		this.setInitiator( stream.readInt() );

		this.setSessionId( (String) stream.readObject() );
		this.setMaxInactiveInterval( stream.readLong() );
		// Java evaluates arguments from left to right, so abonent is read before address, as they
		// were written.
		this.setSessionData( new SessionData( (String) stream.readObject(), (String) stream.readObject(), this.getSessionId() ) );

		this.getSessionData().setOperatorName((String)stream.readObject());
		this.getSessionData().setConnectionName((String)stream.readObject());
		this.getSessionData().setAddressPrefix((String)stream.readObject());
		this.getSessionData().setTransactionId((String)stream.readObject());
		this.getSessionData().setPage((String) stream.readObject() );
		this.getSessionData().setPagesStack( (Stack)stream.readObject() );
		this.getSessionData().setRestore( stream.readBoolean() );
		// Holds the value that writeObject took from getLastStaticPage.
		this.getSessionData().setLastStaticPageSerialized( (String) stream.readObject() );
		this.getSessionData().setFlag( (String) stream.readObject() );

		// Each block is a count n followed by n key/value objects. A count of 0 reads nothing.
		int n = stream.readInt();
		for (int i = 0; i < n; i++) {
			this.getSessionData().setAttribute( stream.readObject(), stream.readObject() );
		}
		n = stream.readInt();
		for (int i = 0; i < n; i++) {
			this.getSessionData().setAttributePrevStep( stream.readObject(), stream.readObject() );
		}
	}
	
	protected void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject( this.getKey() );
		stream.writeObject( this.getFlag() );
		stream.writeLong( this.getLastUsed() );
		stream.writeInt( this.getInitiator() );

		stream.writeObject( this.getSessionId() );
		stream.writeLong( this.getMaxInactiveInterval() );
		stream.writeObject( this.getSessionData().getAbonent() );
		stream.writeObject( this.getSessionData().getAddress() );
		stream.writeObject( this.getSessionData().getOperatorName() );
		stream.writeObject( this.getSessionData().getConnectionName() );
		stream.writeObject( this.getSessionData().getAddressPrefix() );
		stream.writeObject( this.getSessionData().getTransactionId() );
		stream.writeObject( this.getSessionData().getPage() );
		stream.writeObject( this.getSessionData().getPagesStack() );
		stream.writeBoolean( this.getSessionData().isRestore() );
		stream.writeObject( this.getSessionData().getLastStaticPage() );
		stream.writeObject( this.getSessionData().getFlag() );
		// try to serialize Session attributes
		int n = 0;
		// Pairs are collected first, so the count written before them is known in advance.
		ArrayList saveKeys = new ArrayList();
		ArrayList saveValues = new ArrayList();
		Enumeration enkeys = this.getSessionData().getAttributeKeys();
		while( enkeys.hasMoreElements() ) {
			Object key = enkeys.nextElement();
			Object value = this.getSessionData().getAttribute( key );
			// Only pairs that can be written are counted, so the count matches the pairs read back.
			if( !(key instanceof Serializable) || !(value instanceof Serializable) ) continue;
			saveKeys.add( key );
			saveValues.add( value );
		}
		n = saveKeys.size();
		stream.writeInt( n );
		for( int i = 0; i < n; i++ ) {
			// A NotSerializableException for one pair is caught and ignored, and writing continues
			// with the next pair.
			try {
				stream.writeObject( saveKeys.get( i ) );
				stream.writeObject( saveValues.get( i ) );
			} catch( NotSerializableException nse ) { }
		}
		// With no previous-step keys, a count of zero still goes out, so readObject's second loop
		// reads nothing.
		if( this.getSessionData().getAttributePrevStepKeys() == null ) {
			stream.writeInt( 0 );
			return;
		}
		// try to serialize previous step Session attributes
		saveKeys = new ArrayList();
		saveValues = new ArrayList();
		enkeys = this.getSessionData().getAttributePrevStepKeys();
		while( enkeys.hasMoreElements() ) {
			Object key = enkeys.nextElement();
			Object value = this.getSessionData().getAttributePrevStep( key );
			if( !(key instanceof Serializable) || !(value instanceof Serializable) ) continue;
			saveKeys.add( key );
			saveValues.add( value );
		}
		n = saveKeys.size();
		stream.writeInt( n );
		for( int i = 0; i < n; i++ ) {
			try {
				stream.writeObject( saveKeys.get( i ) );
				stream.writeObject( saveValues.get( i ) );
			} catch( NotSerializableException nse ) { }
		}
	}
	
	/**
	 * Negative means no idle limit, since isValid only checks values of 0 or more. Set from the
	 * stream by readObject.
	 */
	protected long maxInactiveInterval = -1;
	public void setMaxInactiveInterval(long interval) 
	{
		maxInactiveInterval = interval;
	}
	public long getMaxInactiveInterval() 
	{
		return maxInactiveInterval;
	}

	/**
	 * For example, with maxInactiveInterval 60000 and lastUsed 61000 ms ago, timeIdle is 61000 >=
	 * 60000, so expire runs and false is returned. With 0, the session expires on the first check.
	 */
	public boolean isValid() 
	{
		// While expire is running, true is returned.
		if( expiring ) return true;
		
		if( !isValid ) 
			return false;
		if( maxInactiveInterval >= 0 ) 
		{
			long timeNow = System.currentTimeMillis();
			long timeIdle = timeNow - lastUsed;
			if( timeIdle >= maxInactiveInterval ) 
				this.expire();
		}
		return (isValid);
	}
	
	protected boolean isValid = false;
	protected transient boolean expiring = false;
	/**
	 * The expiring flag is set around setValid(false), and calls made while it is set return at
	 * once.
	 */
	public void expire() 
	{
		if( expiring ) 
			return;
		
		synchronized( this ) 
		{
			expiring = true;
			setValid( false );
			expiring = false;
		}
	}
	
	protected long creationTime = 0;
	public void setValid(boolean isValid) 
	{
		this.isValid = isValid;
	}

	/**
	 * Starts valid with an empty sessionId and a null key and sessionData, until setters or
	 * readObject fill them.
	 */
	public Session() 
	{
		super();
		this.setValid(true);
	}

	public void setSessionId(String sessionId) 
	{
		this.sessionId = sessionId;
	}
	
	public void setKey(String key) 
	{
		this.key = key;
	}
	
	public void setSessionData(SessionData data) 
	{
		this.sessionData = data;
	}
	
	public void setLastUsed( long value ) 
	{
		this.lastUsed = value;
	}
	

	public String getSessionId() 
	{
		return sessionId;
	}

	public String getKey() 
	{
		return key;
	}

	public String getFlag() {
		return flag;
	}
	
	public void setFlag( String Flag ) {
		this.flag = Flag;
	}
	public long getLastUsed() 
	{
		return lastUsed;
	}
	/**
	 * Restarts the idle clock that isValid compares with maxInactiveInterval.
	 */
	public void updateLastUsed() 
	{
		lastUsed = System.currentTimeMillis();
	}
	public SessionData getSessionData() 
	{
		return sessionData;
	}

	public int getInitiator() {
		return initiator;
	}
	public void setInitiator(int initiator) {
		this.initiator = initiator;
	}
}
