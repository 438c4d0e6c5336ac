/*
 * Records each scenario answer as a row in the results table of a pooled database, and falls back
 * to appending a comma-separated line to a local file when the database is off or an insert fails.
 * getInstance hands out one shared instance. init sets the state that every later process call
 * uses: the file writer, the pool name, and the insert SQL, which init sets to null when the
 * database check fails. init throws unless at least one of the two stores is ready.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;
import ru.galrania.smpp.util.DBConnectionManager;

public class StoreAnswerProcessor implements ScenarioStateProcessor {

  private final static Category Log = Category.getInstance(StoreAnswerProcessor.class);
  /**
   * Created lazily on the first getInstance call and then shared by every caller, so all scenarios
   * write through the same file writer and pool name.
   */
  private static StoreAnswerProcessor instance = null;

  private PrintWriter failedRecs = null;
  /**
   * Formats the file timestamp as 14 digits: year, month, day, hour, minute and second.
   */
  private java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");

  /**
   * Also serves as the DB-enabled flag, where null means file-only storage. Once a failed init
   * sets it to null it stays null, because the SQL text is kept nowhere else.
   */
  private String insert =
      "insert into results(abonent, address, scenario, question, answer, rdate, connection_name, operator)" +
      " values (?, ?, ?, ?, ?, ?, ?, ?)";
  private String poolname = "default";

  private StoreAnswerProcessor() {
  }

  public static StoreAnswerProcessor getInstance() {
    if (instance == null)
      instance = new StoreAnswerProcessor();
    return instance;
  }

  /**
   * @param iniProperties The properties could contain:
   *                      <li> <b>storage.file</b> which is path to file for storage unwritable answers;
   *                      <li> <b>pool.name</b> which is name of the connection pool of the storage database;
   * @throws ScenarioInitializationException
   */
  public void init(Properties iniProperties) throws ScenarioInitializationException {
    // A null argument is treated as empty properties, which leaves file storage unchanged and uses
    // the "default" pool.
    if (iniProperties == null) iniProperties = new Properties();
    // failed answers storage
    if (iniProperties.getProperty("storage.file") != null) {
      try {
        // A second init, from another scenario, replaces the file writer of the first.
        if (failedRecs != null) failedRecs.close();
        failedRecs =
        new PrintWriter(new FileWriter(iniProperties.getProperty("storage.file"), true));
        Log.info("File storage prepared.");
      } catch (IOException e) {
        Log.error("Could not open storage file. File storage will be ignored.", e);
        // The previous writer has already been closed by this point, so file storage stays off
        // until a later init opens the file.
        failedRecs = null;
      }
    } else
      Log.info("File storage will be ignored.");

    poolname = iniProperties.getProperty("pool.name","default");
    Connection connection = null;
    PreparedStatement stmt = null;
    try {
      // The connection and statement are opened here only to prove that the pool and the SQL work.
      // Both are closed at once, and writeAnswer opens them again for each answer.
      connection = DBConnectionManager.getInstance().getConnectionFromPool(poolname);
      stmt = connection.prepareStatement(insert);
      Log.info("DB storage is prepared.");
    } catch (SQLException e) {
      Log.error("Could not prepare connection or one statement. DB storage will be ignored.", e);
        insert = null;
    } finally {
      if (null != stmt)
        try {
          stmt.close();
        } catch (SQLException e) {
          Log.warn("Could not close statement.", e);
        }
      if (null != connection)
        try {
          connection.close();
        } catch (SQLException e) {
          Log.warn("Could not close connection.", e);
        }
    }

    if (failedRecs == null && insert == null)
      throw new InitializationException("Neither file no DB storage no prepared. See logs for more details.");
    Log.info("Storage created.");
  }

  public void process(ScenarioState data) {
    writeAnswer(
        data.getAbonent(), data.getAddress(), data.getScenarioId(),
        data.getQuestion(), data.getMessageString(), data.getConnectionName(), data.getOperatorName()
    );
  }

  /**
   * Writes answer in storage
   *
   * @param abonent  abonent address (source addr)
   * @param address  service address (destination addr)
   * @param scenario scenario identifier
   * @param question question identifier
   * @param answer   coded answer
   */
  private void writeAnswer(final String abonent, final String address, final String scenario, final int question, final String answer, String connName, String operatorName) {
    // Without DB storage the answer goes straight to the file, and it is dropped when file storage
    // is off as well.
    if (insert == null)
      writeInFile(abonent, address, scenario, question, answer);
    else {
      Connection connection = null;
      PreparedStatement stmt = null;
      try {
        connection = DBConnectionManager.getInstance().getConnectionFromPool(poolname);
        stmt = connection.prepareStatement(insert);

        stmt.setString(1, abonent);
        stmt.setString(2, address);
        stmt.setString(3, scenario);
        stmt.setInt(4, question);
        stmt.setString(5, answer);
        // rdate receives epoch milliseconds as a plain number, not an SQL date or timestamp.
        stmt.setLong(6, Calendar.getInstance().getTime().getTime());
        stmt.setString(7, connName);
        stmt.setString(8, operatorName);
        stmt.executeUpdate();
        // The explicit commit makes the insert durable when the pooled connection has auto-commit
        // off. An SQLException thrown by the commit also sends the answer to the file.
        connection.commit();
      } catch (SQLException e) {
        Log.error("Exception occured in writeAnswer("+abonent+","+address+","+scenario+","+question+","+answer+"):",e);
        // The file copy leaves out the connection name and operator, so a fallback line has six
        // fields: abonent, address, scenario, question, answer and timestamp.
        writeInFile(abonent, address, scenario, question, answer);
      } finally {
        if (null != stmt)
          try {
            stmt.close();
          } catch (SQLException e) {
            Log.warn("Could not close statement.", e);
          }
        if (null != connection)
          try {
            connection.close();
          } catch (SQLException e) {
            Log.warn("Could not close connection.", e);
          }
      }
    }
  }

  private void writeInFile(String abonent, String address, String scenario, int question, String answer) {
    // file storage may be disabled
    if (failedRecs == null)
      return;
    failedRecs.print(abonent);
    failedRecs.print(',');
    failedRecs.print(address);
    failedRecs.print(',');
    failedRecs.print(scenario);
    failedRecs.print(',');
    failedRecs.print(question);
    failedRecs.print(',');
    failedRecs.print(answer);
    failedRecs.print(',');
    failedRecs.println(sdf.format(Calendar.getInstance().getTime()));
    // Flushing after every line pushes each record to the file at once instead of leaving it in
    // the writer's buffer.
    failedRecs.flush();
  }
}
