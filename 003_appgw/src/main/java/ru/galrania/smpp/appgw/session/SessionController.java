/*
 * A named thread that calls sessionManager.clear() right after start and then once per polling
 * interval until stopService. Intervals under 10000 ms are replaced by 10000. stopService wakes
 * the loop and blocks until run has exited and notified shutmonitor.
 */
package ru.galrania.smpp.appgw.session;

import org.apache.log4j.Category;

public class SessionController extends Thread
{
	private static final Category Log = Category.getInstance( SessionController.class );

	private boolean started = false;
	private long pollingInterval = 10000;
	private ISessionManager sessionManager = null;
	private Object monitor = new Object();
	private Object shutmonitor = new Object();
	
	public SessionController( ISessionManager sm, String name, long interval )
	{
		setName( name );
		// For example, 5000 keeps the default of 10000, while 15000 is used as given.
		if( interval < 10000 ) {
			Log.info( getName() + " use default polling interval: " + 10000 + " millis." );
		}
		else {
			Log.info(getName() + " use " + interval + " polling interval.");
			pollingInterval = interval;
		}
		sessionManager = sm;
	    
		Log.info( getName() + " created." );
		
	}
	
	public void startService()
	{
		started = true;
	    Log.info( getName() + " started." );
		start();
	}
	
	public void stopService()
	{
		// Holding shutmonitor before clearing started means run's final notifyAll waits until this
		// thread is inside shutmonitor.wait, so the notify is not lost.
		synchronized (shutmonitor)
		{
			synchronized (monitor) 
			{
		        started = false;
		      	monitor.notifyAll();
			}
			try
			{
				shutmonitor.wait();
			}
			catch (InterruptedException e)
			{
				Log.warn( getName() + " shutting down exception:", e );
			}
		}
	}
	
	public boolean isStarted()
	{
		return started;
	}

	public void run()
	{
		// session cleaner
		for ( ;; ) 
		{
			// clear runs before the started check, so the loop ends with one more clear after
			// stopService wakes it.
			sessionManager.clear();
			
			synchronized ( monitor ) 
			{
				// Checked while monitor is held, so a stop between the check and the wait still
				// wakes this thread.
				if( started == false ) 
					break;
				try	{
					monitor.wait( pollingInterval );
				}
				catch ( InterruptedException e ) {
					Log.debug( getName() + " was interrupted.", e );
				}
			}
		}
		synchronized (shutmonitor)
		{
			shutmonitor.notifyAll();
		}
	}


}
