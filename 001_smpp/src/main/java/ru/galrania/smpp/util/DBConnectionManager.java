/*
 * Hands out JDBC connections by configured name, with settings read from the classpath once, when
 * the singleton is first requested. Pooled connections come from a dbcp2 BasicDataSource that is
 * built on the first request for a name and reused after that. Dedicated connections are opened
 * through DriverManager on every call. Both paths reject unconfigured names with SQLException and
 * apply the same autocommit setting.
 */
package ru.galrania.smpp.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Category;

import ru.galrania.smpp.InitializationException;

/**
 * Named database connections, configured from the classpath resource
 * "DBConnectionManager.properties": for each name, "<name>.url", "<name>.user", "<name>.password",
 * and optionally "<name>.driver", "<name>.max.active" (8) and "<name>.autocommit" (true). A name
 * serves both as a pool and as the source of dedicated connections.
 */
public class DBConnectionManager {
	private static final Category Logger = Category.getInstance(DBConnectionManager.class);
	private static final String CONFIG = "DBConnectionManager.properties";
	private static DBConnectionManager instance;

	private final Properties config = new Properties();
	private final Map pools = new HashMap();

	private DBConnectionManager() {
		// A missing resource and a read failure both become the unchecked InitializationException,
		// thrown out of the first getInstance call.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(CONFIG)) {
			if (in == null)
				throw new InitializationException(CONFIG + " not found on the classpath.");
			config.load(in);
		} catch (java.io.IOException e) {
			throw new InitializationException("Could not read " + CONFIG, e);
		}
	}

	/**
	 * Being synchronized, concurrent first callers build one instance; a failed construction
	 * leaves instance null, so the next call tries again.
	 */
	public static synchronized DBConnectionManager getInstance() {
		if (instance == null)
			instance = new DBConnectionManager();
		return instance;
	}

	public boolean hasConnection(String name) {
		// Only the url property marks a name as configured; a missing user or password is passed
		// on as null.
		return name != null && config.getProperty(name + ".url") != null;
	}

	/** A pooled connection; closing it gives it back to the pool. */
	public Connection getConnectionFromPool(String name) throws SQLException {
		BasicDataSource pool;
		// Two threads asking for a new name create one pool, while the pool's getConnection runs
		// outside the lock, so waiting for a free connection does not block other names.
		synchronized (pools) {
			pool = (BasicDataSource) pools.get(name);
			if (pool == null) {
				checkName(name);
				pool = new BasicDataSource();
				if (config.getProperty(name + ".driver") != null)
					pool.setDriverClassName(config.getProperty(name + ".driver"));
				pool.setUrl(config.getProperty(name + ".url"));
				pool.setUsername(config.getProperty(name + ".user"));
				pool.setPassword(config.getProperty(name + ".password"));
				// A non-numeric max.active throws NumberFormatException before the pool is stored,
				// so the next call rebuilds it.
				pool.setMaxTotal(Integer.parseInt(config.getProperty(name + ".max.active", "8")));
				pool.setDefaultAutoCommit(Boolean.valueOf(autoCommit(name)));
				pools.put(name, pool);
				if (Logger.isInfoEnabled())
					Logger.info("Connection pool \"" + name + "\" created: " + pool.getUrl());
			}
		}
		return pool.getConnection();
	}

	/** A connection of its own that the caller keeps and closes. */
	public Connection getConnection(String name) throws SQLException {
		checkName(name);
		try {
			if (config.getProperty(name + ".driver") != null)
				Class.forName(config.getProperty(name + ".driver"));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Driver not found: " + config.getProperty(name + ".driver"), e);
		}
		final Connection connection = DriverManager.getConnection(config.getProperty(name + ".url"),
				config.getProperty(name + ".user"), config.getProperty(name + ".password"));
		connection.setAutoCommit(autoCommit(name));
		return connection;
	}

	private boolean autoCommit(String name) {
		// Trimming lets "true " count; any other value, case aside, turns autocommit off.
		return Boolean.valueOf(config.getProperty(name + ".autocommit", "true").trim()).booleanValue();
	}

	private void checkName(String name) throws SQLException {
		if (!hasConnection(name))
			throw new SQLException("Connection \"" + name + "\" is not configured in " + CONFIG);
	}
}
