/*
 * Limits how often one sender may message one service address, using per-service rules read from a
 * classpath config file. init loads the file and starts a TCConfigController thread that reloads
 * it whenever the file's modification time changes. Each reload builds a fresh map and swaps it
 * into the volatile criterias field in one assignment. checkMessage finds the rule by destination
 * address and keeps a counter per source and destination in a two-level cache. It drops the cache
 * when getCurrentRdate() moves past lastRdate, and returns a non-zero error code once a counter
 * exceeds the rule's barrier.
 */
package ru.galrania.smpp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

public class MTSUralTrafficController extends AbstractTrafficController
{

	private static final Category Logger = Category.getInstance(MTSUralTrafficController.class);
	/**
	 * Maps a source address to a map from destination address to TrafficControllerCacheObject;
	 * checkMessage replaces the whole cache on each reset.
	 */
	protected HashMap cache = null;
	/**
	 * Maps a service address to its criteria; being volatile, checkMessage sees either the old map
	 * or the fully built new one after a reload.
	 */
	private volatile HashMap criterias = null;

	/**
	 * Holds the getCurrentRdate() value seen at the last cache reset.
	 */
	protected long lastRdate = -1;

	protected String configFileName = null;
	/**
	 * Last-seen file timestamp; a reload that finds the same timestamp returns without reading the
	 * file.
	 */
	private long configModificationTime = -1;

	public void init(String fileName) throws IllegalArgumentException
	{
		this.configFileName = fileName;

		// The first load runs on the caller's thread, so a missing or unreadable file throws
		// IllegalArgumentException before the reload thread exists.
		loadConfig();

		TCConfigController controller = new TCConfigController(this);
		controller.startService();
	}

	protected void loadConfig() throws IllegalArgumentException
	{
		File configFile = null;
		try
		{
			// If the class loader cannot find the name, getResource returns null; that exception,
			// like a URI that is not a file, is rethrown as IllegalArgumentException.
			configFile = new File(getClass().getClassLoader().getResource(configFileName).toURI());

			if(configModificationTime == configFile.lastModified()) return;

			configModificationTime = configFile.lastModified();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Could not get config file: " + e.getMessage());
		}

		if(Logger.isInfoEnabled())
			Logger.info("Load config from: " + configFile.getName() + " ...");

		BufferedReader br = null;
		try
		{
			// Built apart from criterias so readers never see a half-filled map.
			HashMap _criterias = new HashMap();
			br = new BufferedReader(new FileReader(configFile));

			String line = null;
			while((line = br.readLine()) != null)
			{
				// Lines starting with # and blank lines are skipped; each other line is parsed by
				// TrafficControllerCriteria.init.
				if(line.startsWith("#") || line.trim().equals("")) continue;

				try
				{
					TrafficControllerCriteria criteria = new TrafficControllerCriteria();
					criteria.init(line);
					// A later line for the same service overwrites the earlier one, and the
					// displaced rule is logged as a warning.
					TrafficControllerCriteria oldCriteria = (TrafficControllerCriteria)_criterias.put(criteria.getService(), criteria);

					if(Logger.isInfoEnabled())
						Logger.info("Added barrier: service: " + criteria.getService() +
								"; barrier: " + criteria.getBarrier() + ";interval: " + criteria.getInterval() +
								"; error: " + criteria.getErrorCode() + "; text: " + criteria.getText());

					if(oldCriteria != null)
						Logger.warn("This barrier replace previous one: service: " + oldCriteria.getService() +
								"; barrier: " + oldCriteria.getBarrier() + ";interval: " + oldCriteria.getInterval() +
								"; error: " + oldCriteria.getErrorCode() + "; text: " + oldCriteria.getText());
				}
				catch (IllegalArgumentException e)
				{
					// A bad line only drops that rule; the rest of the file still loads.
					Logger.warn("Barrier " + line.trim() + " ignored", e);
				}
			}

			br.close();

			criterias = _criterias;

			if(Logger.isInfoEnabled())
				Logger.info("Config loaded.");
		}
		catch (Exception e)
		{
			Logger.error("Config loading failed.", e);
			if(br != null) try { br.close(); } catch (IOException f) { }
			// Since criterias is assigned only after the whole file is read, a failure here leaves
			// the previous rules in force.
			throw new IllegalArgumentException("Could not read config from " + configFile.getName() + ": " + e.getMessage());
		}
	}


	public TrafficControllerCheckResponse checkMessage(Message message)
	{
		// Code 0 with null text means the message passes.
		if(criterias == null || criterias.isEmpty()) return new TrafficControllerCheckResponse(0, null);
		if(lastRdate < getCurrentRdate())
		{
			if(Logger.isInfoEnabled())
				Logger.info("Clear cache.");
			cache = new HashMap(50000);
			lastRdate = getCurrentRdate();

		}

		// Rules are keyed by destination address, so only messages to a configured service are
		// counted.
		TrafficControllerCriteria criteria = (TrafficControllerCriteria)criterias.get(message.getDestinationAddress());
		if(criteria == null) return new TrafficControllerCheckResponse(0, null);

		if(!criteria.isControlMessage(message)) return new TrafficControllerCheckResponse(0, null);

		HashMap abonentCache = (HashMap)cache.get(message.getSourceAddress());

		TrafficControllerCacheObject co = null;
		if(abonentCache == null || !abonentCache.containsKey(message.getDestinationAddress()))
		{
			if(abonentCache == null)
				abonentCache = new HashMap();

			co = new TrafficControllerCacheObject(message, criteria.getInterval());
			abonentCache.put(message.getDestinationAddress(), co);
			// The source's map is stored again even when it already existed.
			cache.put(message.getSourceAddress(), abonentCache);
			// The size counts distinct source addresses, not individual counters.
			if(cache.size() > 10000)
				Logger.warn("WARNING! Cache size is more then 10000!");
		}
		else
		{
			co = (TrafficControllerCacheObject)abonentCache.get(message.getDestinationAddress());
			// Whether the counter goes on or starts over depends on the cache object's own
			// interval check.
			if(co.isCurrent())	co.update();
			else co.reset();
		}

		// Strictly greater: with a barrier of 5, a counter of 5 still passes and 6 is rejected.
		if(co.getCounter() > criteria.getBarrier())
		{
			if(Logger.isInfoEnabled())
				Logger.info("TrafficController rejects request from: " + co.getSource() + " to : " + co.getDestination() + "; date: " + co.getRdate() + "; counter=" + co.getCounter()+ "; status="+criteria.getErrorCode()+ (co.isNotified()?"":"; SMS=" + criteria.getText()));
			// Only the first rejection for a cache object returns the rule's text; later ones
			// return the error code with null text.
			if(!co.isNotified())
			{
				co.notified();
				return new TrafficControllerCheckResponse(criteria.getErrorCode(), criteria.getText());
			}
			return new TrafficControllerCheckResponse(criteria.getErrorCode(), null);
		}

		return new TrafficControllerCheckResponse(0, null);
	}

	// Periodically reloads the config file while the service is started.
	static class TCConfigController extends Thread
	{

		private final MTSUralTrafficController controller;

		private boolean started;
		private long pollingInterval;
		private Object monitor;
		private Object shutmonitor;

		public TCConfigController(MTSUralTrafficController controller)
		{
			this.controller = controller;
			started = false;
			// Fixed at 60000 ms; no shown code changes it.
			pollingInterval = 60000L;
			monitor = new Object();
			shutmonitor = new Object();
			setName("TCConfigController");
			if(Logger.isInfoEnabled())
				Logger.info(getName() + " use default polling interval: " + pollingInterval + " millis");
			if(Logger.isInfoEnabled())
				Logger.info(getName() + " created.");
		}

		public void startService()
		{
			started = true;
			if(Logger.isInfoEnabled())
				Logger.info(getName() + " started.");
			start();
		}

		public void stopService()
		{
			// shutmonitor is taken before started is cleared, so run cannot send its closing
			// notifyAll until this thread waits on it; stopService then blocks until run exits.
			synchronized(shutmonitor)
			{
				synchronized(monitor)
				{
					started = false;
					monitor.notifyAll();
				}
				try
				{
					shutmonitor.wait();
				}
				catch(InterruptedException e)
				{
					Logger.warn(getName() + " shutting down exception:", e);
				}
			}
		}

		public boolean isStarted()
		{
			return started;
		}

		public void run()
		{
			do
			{
				// The reload runs before the started check, so each wakeup, including the one at
				// stop, rereads a changed file. A failed reload keeps the criteria loaded before, and
				// polling goes on.
				try
				{
					controller.loadConfig();
				}
				catch(IllegalArgumentException e)
				{
					Logger.warn(getName() + ": " + e.getMessage());
				}
				synchronized(monitor)
				{
					if(!started) break;
					try
					{
						// Returns early when stopService calls notifyAll.
						monitor.wait(pollingInterval);
					}
					catch(InterruptedException e)
					{
						if(Logger.isDebugEnabled())
							Logger.debug(getName() + " was interrupted.", e);
					}
				}
			} while(true);
			synchronized(shutmonitor)
			{
				shutmonitor.notifyAll();
			}
			return;
		}
	}
}
