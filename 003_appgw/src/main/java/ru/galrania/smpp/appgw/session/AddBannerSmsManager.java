/*
 * Records banner SMS requests in the bannermessagesrequest table and commits them in the
 * background. The constructor opens a JDBC connection with auto-commit off, prepares one insert
 * statement, and starts a CommitThread. addSMSToDB runs inserts without committing them, and the
 * thread commits whatever is pending about every commitTime milliseconds. Both share the
 * connection as their lock. deinit clears started, wakes the thread, waits on shutmon until the
 * thread has made its final commit, and only then closes the statement and the connection.
 */
package ru.galrania.smpp.appgw.session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.InitializationException;

public class AddBannerSmsManager
{

  private static final Category Log = Category.getInstance(AddBannerSmsManager.class);

  private Connection connection = null;
  private PreparedStatement insert = null;
  boolean started = false;
  /**
   * Milliseconds the commit thread waits between commits, so rows inserted by addSMSToDB become
   * visible to other database sessions within about this delay.
   */
  long commitTime = 1000;
  /**
   * monitor lets deinit wake the waiting commit thread at once; shutmon is what the thread
   * notifies after its final commit so deinit can go on.
   */
  Object monitor = new Object();
  Object shutmon = new Object();

  /**
   * Fourteen digits from year down to seconds, which addSMSToDB turns into a long that sorts in
   * time order.
   */
  private DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

  public AddBannerSmsManager(String jdbcDriver, String dbUrl, String dbUser, String dbPassword) throws InitializationException
  {
    if (jdbcDriver == null || dbUrl == null || dbUser == null || dbPassword == null)
      throw new InitializationException("AddBannerSmsManager initialization failed. Required parameter not found.");

    try {
      Class.forName(jdbcDriver);
      connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
      // With auto-commit off, each executeUpdate stays pending until CommitThread calls commit.
      connection.setAutoCommit(false);
      insert = connection.prepareStatement("insert into bannermessagesrequest(abonent, connection_name, address, address_prefix, transaction_id, req_date) values (?,?,?,?,?,?)");
    } catch (java.lang.ClassNotFoundException e) {
      throw new InitializationException("JDBC driver class \"" + jdbcDriver + "\" not found.", e);
    } catch (SQLException e) {
      // Closes whatever was already opened before rethrowing, so a failed construction leaves no
      // open statement or connection.
      if (insert != null)
        try {
          insert.close();
        } catch (SQLException ex) {
          Log.warn("Could not close statement.", ex);
        }
      if (connection != null)
        try {
          connection.close();
        } catch (SQLException ex) {
          Log.warn("Could not close connection.", ex);
        }
      throw new InitializationException("Could not prepare connection or one of statements.", e);
    }

    started = true;
    new Thread(new CommitThread()).start();

    Log.info("AddBannerSmsManager created.");
  }

  public void deinit()
  {
    // started is only set by a constructor that succeeded, and it is cleared here, so a second
    // deinit returns at once.
    if (!started) return;
    // deinit takes shutmon before waking the thread; the thread needs shutmon to send its final
    // notifyAll, so that notify cannot come before shutmon.wait has released the lock.
    synchronized (shutmon) {
      started = false;
      synchronized (monitor) {
          monitor.notifyAll();
      }
      try {
          shutmon.wait();
      } catch (InterruptedException e) {
      }
    }
    // The statement and connection are closed only after the thread's final commit, so pending
    // inserts are committed first.
    try {
      if (insert != null) insert.close();
    } catch (SQLException e) {
      Log.warn("Could not close statement.", e);
    }
    try {
      if (connection != null) connection.close();
    } catch (SQLException e) {
      Log.warn("Could not close connection.", e);
    }
  }

  public void addSMSToDB(SessionData sd)
  {
    try {
      // The prepared statement's parameters are shared state, so filling and running it under the
      // connection lock keeps callers from mixing parameters and keeps commits from running
      // mid-insert; dateFormat is also used only inside this lock.
      synchronized (connection) {
          insert.setString(1, sd.getAbonent());
          insert.setString(2, sd.getConnectionName());
          insert.setString(3, sd.getAddress());
          insert.setString(4, sd.getAddressPrefix());
          insert.setString(5, sd.getTransactionId());
          // The formatted time has only digits, for example 14 digits such as yyyy followed by
          // 0905 for month and day, so parseLong yields a number like 20xx0905123000.
          long dd = Long.parseLong(dateFormat.format(new Date()));
          insert.setLong(6, dd);
          insert.executeUpdate();
      }
    } catch (SQLException e) {
        // Failures are logged and not thrown, so the row is dropped and the caller carries on.
        Log.error("Exception occured in addSMSToDB(" + sd.getAbonent() + ", " + sd.getConnectionName() + "):", e);
    } catch (NumberFormatException e) {
        Log.error("Exception occured in addSMSToDB(" + sd.getAbonent() + ", " + sd.getConnectionName() + "):", e);
    }
  }

  class CommitThread implements Runnable
  {

    public void run()
    {
      // comitter
      for (;;) {
        synchronized (monitor) {
          // started is checked while monitor is held, so a notifyAll from deinit cannot slip in
          // between the check and the wait and be lost.
          if (!started) break;
          try {
              monitor.wait(commitTime);
          } catch (InterruptedException e) {
          }
        }
        // A commit runs after every wait, whether or not anything was inserted, and also when
        // deinit wakes the thread early.
        try {
          synchronized (connection) {
            connection.commit();
          }
        } catch (SQLException e) {
            Log.error("stats commit failed", e);
        }
      } // end of for
      // After the loop, one more commit flushes rows inserted since the last periodic commit.
      try {
        synchronized (connection) {
          connection.commit();
        }
      } catch (SQLException e) {
          Log.error("stats commit failed", e);
      }
      // Lets deinit, blocked in shutmon.wait, go on to close the statement and the connection.
      synchronized (shutmon) {
          shutmon.notifyAll();
      }
    } // end of run method
  } // end of CommitThread class



}
