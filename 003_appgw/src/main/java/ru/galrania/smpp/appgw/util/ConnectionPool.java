package ru.galrania.smpp.appgw.util;

import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.util.DBConnectionManager;

/**
 * Starts the database pools before the gateway needs them: they are those of DBConnectionManager.
 */
public class ConnectionPool {
	public void init() throws InitializationException {
		try {
			DBConnectionManager.getInstance();
		} catch (ru.galrania.smpp.InitializationException e) {
			throw new InitializationException(e.getMessage(), e);
		}
	}
}
