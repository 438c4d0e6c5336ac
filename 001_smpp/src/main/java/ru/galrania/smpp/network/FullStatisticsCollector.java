/*
 * Records each incoming and outgoing message as a row in the smppstats table through one shared
 * prepared insert, and appends the record to a text file when the insert throws. When the
 * connection is not in auto-commit mode, an inner commit thread commits every commitTime
 * milliseconds and shares the connection lock with the inserts. shutdown stops that thread, waits
 * for its last commit, then closes the statement, connection and file. The init methods and
 * registerErrMessage do nothing.
 */
package ru.galrania.smpp.network;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.StatisticsCollector;
import ru.galrania.smpp.InitializationException;

public class FullStatisticsCollector implements StatisticsCollector {
  private static Category Logger = Category.getInstance(FullStatisticsCollector.class);

  private Connection con = null;
  private PreparedStatement stmt = null;
  private boolean started = false;
  /**
   * Interval in milliseconds between commits made by CommitThread.
   */
  private long commitTime = 10;
  private Object monitor = new Object();
  /**
   * shutdown waits on this lock until the commit thread has made its last commit.
   */
  private Object shutmon = new Object();
  private PrintWriter failedRecs = null;
  private boolean commitThreadStarted = false;

  public FullStatisticsCollector(Connection con, String failedRecordsFile) throws InitializationException {
    try
    {
      this.con = con;
      stmt = con.prepareStatement("insert into smppstats (rdate,tm,direction,abonentaddr,sourceaddr,message,conn_name) values (?,?,?,?,?,?,?)");
      if(Logger.isInfoEnabled()) Logger.info("DB statistics storage prepared.");
    }
    catch(Exception e) {
      // On any setup error the statement and the passed-in connection are both closed before
      // InitializationException is thrown, so the caller must not reuse that connection.
      if(stmt != null) try {
        stmt.close();
      }
      catch(SQLException ex) {
        Logger.warn("Could not close statement.");
      }
      if(con != null) try {
        con.close();
      }
      catch(SQLException ex) {
        Logger.warn("Could not close connection.");
      }
      throw new InitializationException("SQL error occured during initing stats collector.", e);
    }
    if(failedRecordsFile != null && failedRecordsFile.trim().length() > 0) {
      try
      {
        // The file is opened in append mode; if opening throws, failedRecs stays null and failed
        // records are only logged as warnings.
        failedRecs = new PrintWriter(new FileWriter(failedRecordsFile, true));
        if(Logger.isInfoEnabled()) Logger.info("FS statistics storage prepared.");
      }
      catch(IOException e) {
        failedRecs = null;
        Logger.warn("Could not open failed records file.", e);
      }
    }
    started = true;
    try {
      // A commit thread runs only when auto-commit is off; if this check throws, no thread starts
      // and shutdown does not wait for one.
      if(!this.con.getAutoCommit()) {
        commitThreadStarted = true;
        new Thread(new CommitThread()).start();
      }
    }
    catch(SQLException e) {
      Logger.error("Could not check auto commit of connection.", e);
    }
  }

  public void init(String configFile, String prefix) throws SMPPException {
  }

  public void init(Properties config, String prefix) throws SMPPException {
  }

  protected void registerMessage
      (String address, String source, String direction, String msgtext, String conn_name)
      throws SMPPException {
    Calendar cal = Calendar.getInstance();
    Timestamp tmst = new Timestamp(System.currentTimeMillis());
    cal.setTime(tmst);
    // Builds a yyyymmdd integer; Calendar months start at 0, hence the +1, so month index 11 adds
    // 1200.
    int dt = cal.get(Calendar.YEAR) * 10000 +
             (cal.get(Calendar.MONTH) + 1) * 100 +
             cal.get(Calendar.DATE);
    try {
      // Locking the connection keeps concurrent callers from mixing the seven parameters of the
      // one shared statement and keeps inserts apart from commits.
      synchronized(con) {
        stmt.setInt(1, dt);
        stmt.setTimestamp(2, tmst);
        stmt.setString(3, direction);
        stmt.setString(4, address);
        stmt.setString(5, source);
        stmt.setString(6, msgtext);
        stmt.setString(7, conn_name);
        stmt.executeUpdate();
        if(Logger.isDebugEnabled()) Logger.debug("Msg: address #" + address + "; source #" + source + "; direction=" + direction + "; text=" + msgtext + " registered in DB.");
      }
    }
    catch(SQLException ex) {
      // The record is saved to the file, but the caller still gets an exception.
      writeToFile(dt, tmst, address, source, direction, msgtext, conn_name);
      throw new SMPPException("can't add stat record", ex);
    }
  }

  /**
   * Synchronized on this so lines from concurrent callers do not interleave; fields are written as
   * date, time in ms, address, source, connection name, direction and text, an order that differs
   * from the table's columns.
   */
  protected synchronized void writeToFile
      (int dt, Timestamp tmst, String address, String source, String direction, String msgtext, String conn_name) {
    if(failedRecs != null) {
      failedRecs.print(dt);
      failedRecs.print(',');
      failedRecs.print(tmst.getTime());
      failedRecs.print(',');
      failedRecs.print(address);
      failedRecs.print(',');
      failedRecs.print(source);
      failedRecs.print(',');
      failedRecs.print(conn_name);
      failedRecs.print(',');
      failedRecs.print(direction);
      failedRecs.print(',');
      failedRecs.println(msgtext);
      failedRecs.flush();
      if(Logger.isDebugEnabled()) Logger.debug("Msg: address #" + address + "; source #" + source + "; conn name #" + conn_name + "; direction=" + direction + "; text=" + msgtext + " registered in FS.");
    }
    else Logger.warn("Msg: address #" + address + "; source #" + source + "; direction=" + direction + "; text=" + msgtext + " not registered in FS. FS not specified.");
  }

  public void registerOutMessage(Message msg) throws SMPPException {
    // For outgoing messages the destination is the abonent address, while registerInMessage uses
    // the source, so the abonent column holds the far-end address in both directions.
    registerMessage(msg.getDestinationAddress(), msg.getSourceAddress(), "O", msg.getMessageString(), msg.getConnectionName());
  }

  public void registerInMessage(Message msg) throws SMPPException {
    registerMessage(msg.getSourceAddress(), msg.getDestinationAddress(), "I", msg.getMessageString(), msg.getConnectionName());
  }

  public void registerErrMessage(String s, Throwable throwable) throws SMPPException {
  }

  public void shutdown() throws SMPPException {
    // The body runs once, because started is cleared inside it and a second call returns here.
    if(!started) return;
    // shutmon is held from clearing started until wait releases it, and the commit thread needs
    // shutmon to notify, so its notification cannot arrive before this wait starts.
    synchronized(shutmon) {
      started = false;
      synchronized(monitor) {
        monitor.notifyAll();
      }
      // only the commit thread notifies shutmon
      if(commitThreadStarted) try {
        shutmon.wait();
      }
      catch(InterruptedException ex) {
      }
    }
    // Closing happens after the final commit, or right away if the wait was interrupted or no
    // commit thread ran.
    if(stmt != null) try {
      stmt.close();
    }
    catch(SQLException ex) {
      Logger.warn("can't close statement");
    }
    if(con != null) try {
      con.close();
    }
    catch(SQLException ex) {
      Logger.warn("can't close connection");
    }
    if(failedRecs != null) failedRecs.close();
  }

  /**
   * Each pass checks started, waits up to commitTime or until notified, then commits under the
   * connection lock; after the loop one more commit covers inserts made since the last one, and
   * only then is shutmon notified.
   */
  class CommitThread implements Runnable {
    public void run() {
      while(true) {
        synchronized(monitor) {
          // started is checked before each wait, so a notify during a wait still leads to one
          // commit in the loop before the next pass breaks out.
          if(!started) break;
          try {
            monitor.wait(commitTime);
          }
          catch(InterruptedException ex) {
          }
        }
        try {
          synchronized(con) {
            con.commit();
          }
        }
        catch(SQLException e) {
          Logger.error("stats commit failed", e);
        }
      }
      try {
        synchronized(con) {
          con.commit();
        }
      }
      catch(SQLException e) {
        Logger.error("stats commit failed", e);
      }
      synchronized(shutmon) {
        shutmon.notifyAll();
      }
    }
  }
}
