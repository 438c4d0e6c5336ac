/*
 * Base for executors that need a database: getConnection asks DBConnectionManager for a connection
 * from its pool named default.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.SQLException;

import ru.galrania.smpp.appgw.scenario.Executor;
import ru.galrania.smpp.util.DBConnectionManager;

public abstract class  AbstractSQLExecutor implements Executor {

  protected Connection getConnection() throws SQLException {
    return DBConnectionManager.getInstance().getConnectionFromPool("default");
  }

}
