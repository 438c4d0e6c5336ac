/*
 * Background thread that repeatedly reads one pending broadcast message from a database, sends it
 * to each subscriber the database lists, then deletes it and records when sending started and
 * stopped. The constructor loads settings and prepares statements from a classpath properties
 * file. run then loops: getInformMessage supplies a row and getAbonents the recipients, and one
 * Message per recipient, in that recipient's language, goes on the OutgoingQueue. When no row is
 * found, the thread sleeps on monitor for the polling interval. stopService and run share started,
 * monitor and shutmonitor in a handshake, so the connection is closed only after the loop has
 * exited.
 */
package ru.galrania.smpp.appgw.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.network.AbonentInfo;

public class Informer extends Thread
{
	private static final Category Log = Category.getInstance(Informer.class);

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

	/** Started. */
	private boolean started = false;

	private long pollingInterval = 60000;
	private long waitingInterval = 200;
	private boolean transactionalMode = true;
	/**
	 * Stays -1 when retry.period is absent or unparsable; the value is handed unchanged to each
	 * OutgoingObject.
	 */
	private long retryPeriod = -1;

	/** Outgoing messages queue. */
	private OutgoingQueue queue = null;
	/** Monitor object. */
	private Object monitor = new Object();
	private Object shutmonitor = new Object();

	/** Database connection. */
	private Connection connection = null;

	/** Statement for deleting processed inform messages. */
	private PreparedStatement delMessage = null;
	/** <code>PreparedStatement</code> for getting messages to send. */
	private PreparedStatement getMessage = null;
	/** <code>PreparedStatement</code> for registering dispatch time. */
	private PreparedStatement registerDispatch = null;

	/** Message source address. */
	private String sourceAddress = null;

	/**
	 * Kept so getAbonents can reload the same properties file on every call.
	 */
	private String configFile = null;

	public Informer(OutgoingQueue queue, String name, String configFile) throws InitializationException
	{
		try
		{
			if (name == null || name.equals(""))
				throw new InitializationException("Thread name not specified");
			else
				setName(name);

			if (queue == null)
				throw new InitializationException("Message queue not specified.");
			else
				this.queue = queue;

			Properties config = new Properties();
			config.load(getClass().getClassLoader().getResourceAsStream(configFile));
			this.configFile = configFile;

			// Read from the key pooling.interval; the floor is 60000 ms, so a configured 30000
			// becomes 60000.
			pollingInterval = Long.parseLong(config.getProperty("pooling.interval", "60000"));
			if (pollingInterval < 60000) pollingInterval = 60000;

			// Values from 0 to 1000 are used as given; -5 or 5000 become 200.
			waitingInterval = Long.parseLong(config.getProperty("waiting.interval", "200"));
			if (waitingInterval < 0 || waitingInterval > 1000) waitingInterval = 200;

			sourceAddress = config.getProperty("source.address");
			if (sourceAddress == null)
				throw new InitializationException("Source address not specified.");

			// The value is trimmed and compared case-insensitively: 0, no or false turn
			// transactional sending off; 1, yes or true keep it on; anything else, like a missing
			// key, keeps the default true.
			if (config.getProperty("transactional.mode") == null)
				Log.info("Parameter \"transactional.mode\" not specified. Use transactional send by defaul.");
			else if (config.getProperty("transactional.mode").trim().equals("0") || config.getProperty("transactional.mode").trim().toLowerCase().equals("no") || config.getProperty("transactional.mode").trim().toLowerCase().equals("false"))
			{
				transactionalMode = false;

				Log.info("Send mode is non transactional.");
			}
			else if (config.getProperty("transactional.mode").trim().equals("1") || config.getProperty("transactional.mode").trim().toLowerCase().equals("yes") || config.getProperty("transactional.mode").trim().toLowerCase().equals("true"))
				Log.info("Send mode is transactional.");
			else
				Log.info("Parameter \"transactional.mode\" value is invalid: " + config.getProperty("transactional.mode") + ". Use transactional send by defaul.");

			try
			{
				// A non-numeric value throws before the assignment, so retryPeriod stays -1 and
				// construction still succeeds.
				retryPeriod = Long.parseLong(config.getProperty("retry.period", "-1"));
				if (retryPeriod == -1)
					Log.info("Use default (see MessagesQueue conguration) retry period.");
				else
					Log.info("Use " + retryPeriod + " retry period.");
			}
			catch (Exception e)
			{
				Log.warn("Parameter \"retry.period\" is invalid. Will use common one.", e);
			}

			//
			// Initialize databases
			//

			// Load jdbc driver
			Class.forName(config.getProperty("jdbc.driver"));

			// Get a connection
			connection = DriverManager.getConnection(config.getProperty("jdbc.url"), config.getProperty("jdbc.user"), config.getProperty("jdbc.password"));

			// Manual commit
			connection.setAutoCommit(false);

			// Prepare "delete message" statement
			delMessage = connection.prepareStatement(config.getProperty("sql.delete.message"));

			// Prepare "get message" statement
			getMessage = connection.prepareStatement(config.getProperty("sql.select.message"));

			// Prepare "register dispatching" statement
			registerDispatch = connection.prepareStatement(config.getProperty("sql.register.dispatch"));
		}
		catch (IOException e)
		{
			throw new InitializationException("Could not load properties file.", e);
		}
		catch (NumberFormatException e)
		{
			// Raised by parsing either pooling.interval or waiting.interval; retry.period has its
			// own catch above.
			throw new InitializationException("Invalid pooling interval.", e);
		}
		catch (InitializationException e)
		{
			throw e;
		}
		catch (ClassNotFoundException e)
		{
			throw new InitializationException("Could not load LDBC driver.", e);
		}
		catch (SQLException e)
		{
			throw new InitializationException("Could not initialize SQL resources.", e);
		}
	}

	public void startService()
	{
		// Set before start() so the first pass of run sees true; otherwise run would take its exit
		// branch at once and the thread would end.
		started = true;

		start();
	}

	public void stopService()
	{
		// shutmonitor is held from here until wait() releases it, so run cannot send its exit
		// notify before this thread is waiting. This thread itself, stopping after a failed
		// delete, does not wait for its own loop.
		synchronized (shutmonitor)
		{
			synchronized (monitor)
			{
				started = false;

				monitor.notifyAll();
			}

			try
			{
				if (Thread.currentThread() != this) shutmonitor.wait();
			}
			catch (InterruptedException e)
			{
				Log.warn(getName() + " shutting down exception:", e);
			}
		}

		try
		{
			// When called from another thread, this is reached only after run has signalled its
			// exit, so the loop is no longer using these statements.
			delMessage.close();
			getMessage.close();
			connection.close();
		}
		catch (SQLException e)
		{
			Log.warn("Could not close connection.", e);
		}
	}

	public boolean isStarted()
	{
		return started;
	}

	public void run()
	{
		InformMessage informMessage = null;

		while (true)
		{
			// The started test also routes a message fetched during shutdown to the exit branch,
			// so it stays in the database unsent.
			if ((informMessage = getInformMessage()) != null && started)
				try
				{
					long start = System.currentTimeMillis();

					Log.info(getName() + " processing inform message from #" + sourceAddress);

					List abonents = getAbonents();

					// A null list means the query failed: the message stays and is read again
					// after the polling interval.
					if (abonents == null)
					{
						synchronized (monitor)
						{
							// An InterruptedException here escapes to the Throwable catch below,
							// and the loop continues without the rest of the wait.
							monitor.wait(pollingInterval);
						}
						continue;
					}

					// An empty list still reaches the delete below, so the message is removed
					// without being sent.
					if (abonents.size() == 0)
						Log.info(getName() + " msg processing failed, empty abonents list.");
					else
					{
						Log.info(getName() + " processing msg for " + abonents.size() + " abonents." );
						Log.debug(getName() + " abonents list:");

						AbonentInfo abonent = null;
						Message msg = null;
						for (Iterator iterator = abonents.iterator(); iterator.hasNext();)
						{
							abonent = (AbonentInfo)iterator.next();

							Log.debug(getName() + " " + abonent.getPhone());

							msg = new Message();

							msg.setSourceAddress(sourceAddress);
							msg.setDestinationAddress(abonent.getPhone());

							// Language 1 gets the Russian text, falling back to English when the
							// Russian bytes are absent; any other value prefers English and falls
							// back to Russian; if both are absent the text is null.
							switch (abonent.getLanguage())
							{
								case 1:
									if (informMessage.getMsgRus() != null)
										msg.setMessageString(informMessage.getMsgRusString());
									else
										msg.setMessageString(informMessage.getMsgEngString());
									break;
								default:
									if (informMessage.getMsgEng() != null)
										msg.setMessageString(informMessage.getMsgEngString());
									else
										msg.setMessageString(informMessage.getMsgRusString());
							}

							msg.setType(4);
							
							if (transactionalMode) msg.setEsmClass((byte)2);

							try
							{
								// join on the running thread itself returns only after the
								// timeout, so the default 200 spaces messages about 200 ms apart,
								// at most about five per second.
								join(waitingInterval);
							}
							catch (InterruptedException e)
							{
								Log.warn("Waiting interrupted.", e);
							}

							OutgoingObject outgoingObject = new OutgoingObject(msg);
							outgoingObject.setRetryPeriod(retryPeriod);

							queue.addOutgoingObject(outgoingObject);
						}
					}

					// Runs after all recipients are queued, and also for an empty list; if the
					// delete fails, deleteInformMessage calls stopService from this thread and the
					// loop exits on its next pass.
					deleteInformMessage(informMessage.getId());

					// Recorded even when the delete failed.
					registerDispatchTime(start, System.currentTimeMillis());
				}
				catch (Throwable t)
				{
					// An exception before the delete leaves the row in place, and the loop goes
					// straight to the next fetch without waiting.
					Log.error("Could not process inform message.", t);
				}
			else
			{
				synchronized (monitor)
				{
					// While running, any wake-up, timeout or interrupt leads back to another
					// fetch; only once started is false does the thread fall through and signal
					// stopService.
					if (started)
					{
						try
						{
							monitor.wait(pollingInterval);
						}
						catch(InterruptedException e)
						{
							Log.debug(getName() + " was interrupted.", e);
						}
						continue;
					}
				}

				synchronized (shutmonitor)
				{
					// Wakes stopService, which waits on shutmonitor before closing the connection.
					shutmonitor.notifyAll();
				}
				break;
			}
		}
	}

	/**
	 * Delete inform message.
	 */
	private void deleteInformMessage(long id)
	{
		try
		{
			delMessage.setLong(1, id);
			delMessage.executeUpdate();
			connection.commit();
		}
		catch (SQLException e)
		{
			Log.warn(getName() + " could not delete inform message.", e);

			stopService();
		}
		finally
		{
			try
			{
				delMessage.clearParameters();
			}
			catch (SQLException e)
			{
				Log.warn(getName() + " could not clean statement.", e);
			}
		}
	}

	/**
	 *	Get inform message.
	 */
	private InformMessage getInformMessage()
	{
		InformMessage result = null;

		try
		{
			ResultSet rs = getMessage.executeQuery();

			if (rs.next())
				try
				{
					int id = rs.getInt(1);
					String charsetName = rs.getString(2);
					Blob msgEng = rs.getBlob(3);
					Blob msgRus = rs.getBlob(4);
					result = new InformMessage(id, charsetName, msgEng == null ? null : getContent(msgEng.getBinaryStream(), true), msgRus == null ? null : getContent(msgRus.getBinaryStream(), true));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.error(getName() + " cound not prepare inform message.", e);

					result = null;
				}

			rs.close();
		}
		catch (Exception e)
		{
			Log.error(getName() + " cound not get inform message.", e);

			result = null;
		}
		finally
		{
			try
			{
				getMessage.clearParameters();
			}
			catch (SQLException e)
			{
				Log.warn(getName() + " could not clean statement.", e);
			}
		}

		return result;
	}

	/**
	 *	Get abonents to inform.
	 */
	private List getAbonents()
	{
		List result = new LinkedList();

		PreparedStatement getPhones = null;
		ResultSet rs = null;

		try (InputStream in = getClass().getClassLoader().getResourceAsStream(configFile))
		{
			Properties config = new Properties();
			config.load(in);

			getPhones = connection.prepareStatement(config.getProperty("sql.select.phones"));

			rs = getPhones.executeQuery();

			AbonentInfo abonentInfo = null;

			while (rs.next())
			{
				abonentInfo = new AbonentInfo(rs.getString(1));

				try
				{
					// A failed language read is only logged; the abonent is still added with
					// whatever language AbonentInfo already had.
					abonentInfo.setLanguage(rs.getInt(2));
				}
				catch (SQLException e)
				{
					Log.warn("Could not read abonent #" + abonentInfo.getPhone() + " language.", e);
				}

				result.add(abonentInfo);
			}
		}
		catch (Exception e)
		{
			Log.error(getName() + " cound not get abonents list.", e);

			// Any failure yields null, which run tells from an empty list.
			result = null;
		}
		finally
		{
			if (rs != null)
				try
				{
					rs.close();
				}
				catch (SQLException e)
				{
					Log.warn(getName() + " could not close ResultSet.", e);
				}

			if (getPhones != null)
				try
				{
					getPhones.close();
				}
				catch (SQLException e)
				{
					Log.warn(getName() + " could not close statement.", e);
				}
		}

		return result;
	}

	/**
	 * Each time is formatted as yyyyMMddHHmm and stored as a 12-digit number, so precision is one
	 * minute: a 40-second send may store equal start and stop values. A failure is only logged.
	 */
	private void registerDispatchTime(long start, long stop)
	{
		try
		{
			registerDispatch.setLong(1, Long.parseLong(sdf.format(new Date(start))));
			registerDispatch.setLong(2, Long.parseLong(sdf.format(new Date(stop))));
			registerDispatch.executeUpdate();
			connection.commit();
		}
		catch (SQLException e)
		{
			Log.warn(getName() + " could not register dispatching.", e);
		}
		finally
		{
			try
			{
				registerDispatch.clearParameters();
			}
			catch (SQLException e)
			{
				Log.warn(getName() + " could not clean statement.", e);
			}
		}
	}

	/**
	 * Get content of given InputStream. When all data read closes InputStream if given so. Returns null if given InputStream is null.
	 */
	private byte[] getContent(InputStream in, boolean close) throws IOException
	{
		if (in == null) return null;

		ByteArrayOutputStream result = null;

		try
		{
			result = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int read = 0;
			while ( (read = in.read(buf)) != -1 ) result.write(buf, 0, read);
			return result.size() == 0 ? new byte[0] : result.toByteArray();
		}
		finally
		{
			if (result != null)
				try
				{
					result.close();
				}
				catch (IOException e)
				{
					Log.warn(getName() + " could not close ByteArrayOutputStream.", e);
				}

			if (close)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.warn(getName() + " could not close InputStream.", e);
				}
		}
	}

}
