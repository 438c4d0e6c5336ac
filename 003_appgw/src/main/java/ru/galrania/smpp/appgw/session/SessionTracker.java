/*
 * Writes page-hit records to a `sesstrack` table through one JDBC connection with auto-commit off.
 * `track` binds and executes a prepared insert while holding a lock on the connection, and a
 * background `CommitThread` commits what has accumulated about every `commitTime` ms. The tracking
 * type fixed at construction (0, 1 or 2) decides both the insert's column list and which
 * parameters `track` binds. `deinit` clears `started`, wakes the thread and waits on `shutmon`
 * until its final commit is done, and only then closes the statement and the connection.
 */
package ru.galrania.smpp.appgw.session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.InitializationException;

public class SessionTracker {
  private static final Category Log = Category.getInstance(SessionTracker.class);
	private Connection connection = null;
	private PreparedStatement insert = null;
  /**
   * Read by the commit thread inside `monitor` to decide whether to keep looping, and cleared by
   * `deinit`.
   */
  boolean started = false;
  /**
   * Longest wait in milliseconds between periodic commits; a notify from `deinit` ends the wait
   * early.
   */
  long commitTime = 1000;
  /**
   * `monitor` wakes the commit thread, and `shutmon` lets the thread tell `deinit` that its last
   * commit has finished.
   */
  Object monitor = new Object();
  Object shutmon = new Object();

  /**
   * Type 0 inserts the nine base columns, type 1 adds `sessionid` and `sessflag`, and type 2 also
   * adds `connection_name` and `operator`.
   */
  private int trackingType = 0;

	public SessionTracker(String jdbcDriver, String dbUrl, String dbUser, String dbPassword) throws InitializationException {
		this(jdbcDriver, dbUrl, dbUser, dbPassword, "0");
	}
	/**
	 * Any type string other than "1" or "2", including null, leaves type 0, and the type is parsed
	 * before the required parameters are checked.
	 */
	public SessionTracker(String jdbcDriver, String dbUrl, String dbUser, String dbPassword, String strackingType) throws InitializationException {
		if (strackingType !=null && strackingType.equals("1")) {
			this.trackingType = 1;
		}
		if (strackingType !=null && strackingType.equals("2")) {
			this.trackingType = 2;
		}
		if (jdbcDriver == null || dbUrl == null || dbUser == null || dbPassword == null) {
			throw new InitializationException("SessionTracker initialization failed. Required parameter not found.");
		}

		try {
			Class.forName(jdbcDriver);

			connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
			// With auto-commit off, inserts pile up in an open transaction until the commit thread
			// commits them, rather than being committed one row at a time.
			connection.setAutoCommit(false);

			if (trackingType == 1) {
				insert = connection.prepareStatement("insert into sesstrack(rdate, tm, abonent, source, scenario, page, data, target, error,sessionid,sessflag) values (?,?,?,?,?,?,?,?,?,?,?)");
			} else if (trackingType == 2) {
				insert = connection.prepareStatement("insert into sesstrack(rdate, tm, abonent, source, scenario, page, data, target, error,sessionid,sessflag,connection_name, operator) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			} else {
				insert = connection.prepareStatement("insert into sesstrack(rdate, tm, abonent, source, scenario, page, data, target, error) values (?,?,?,?,?,?,?,?,?)");
			}
		} catch (ClassNotFoundException e) {
			throw new InitializationException("JDBC driver class \"" + jdbcDriver + "\" not found.", e);
		} catch (SQLException e) {
			// Whatever was opened before the failure is closed before rethrowing, so a failed
			// constructor leaves no open connection behind.
			if (insert != null)
				try {
					insert.close();
				} catch (SQLException e1) {
					Log.warn("Could not close statement.", e1);
				}
			if ( connection != null )
				try {
					connection.close();
				} catch (SQLException e1) {
					Log.warn("Could not close connection.", e1);
				}
			throw new InitializationException("Could not prepare connection or one of statements.", e);
		}

		// `started` is set before the thread starts, so the thread's first check does not exit
		// straight away.
		started = true;
		new Thread(new CommitThread()).start();

		Log.info("SessionTracker created. type=" + trackingType);
	}

	public void deinit() {
		if (!started) return;

    // `shutmon` stays held until `wait` releases it, and the commit thread must take `shutmon`
    // before it can notify, so its final `notifyAll` cannot fire before this thread is waiting.
    synchronized (shutmon) {
      started = false;
      synchronized (monitor) {
        monitor.notifyAll();
      }
      try {
        // An interrupt ends the wait silently, and closing goes ahead anyway.
        shutmon.wait();
      }
      catch (InterruptedException e) {
      }
    }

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

	/**
	 * Stores information about page hit.
	 * @param   data Tracking record to store.
   *
   */
	public void track(SessionTrackingData data) {
		try {
      // `MONTH` is zero-based, hence the +1; for example, month index 11 and day 5 give year*10000
      // + 1200 + 5.
      Calendar cal = Calendar.getInstance();
      Timestamp tmst = new Timestamp(System.currentTimeMillis());
      cal.setTime(tmst);
      // date as yyyymmdd
      int rdate = cal.get(Calendar.YEAR) * 10000 + ( (cal.get(Calendar.MONTH)  + 1 ) * 100) + cal.get(Calendar.DAY_OF_MONTH);
      // The lock serializes use of the single shared statement and keeps `commit` from running
      // between parameter binding and execution.
      synchronized (connection) {
        insert.setInt(1, rdate);
        insert.setTimestamp(2, tmst);
        // Each string is trimmed and cut to its column limit; for example, a 40-character abonent
        // is stored as its first 30 characters.
        insert.setString(3, (data.getAbonent().trim().length() > 30 ? data.getAbonent().trim().substring(0, 30) :
                             data.getAbonent().trim()));
        insert.setString(4, (data.getSmeAddress().trim().length() > 15 ? data.getSmeAddress().trim().substring(0, 15) :
                             data.getSmeAddress().trim()));
        insert.setString(5, (data.getScenario().trim().length() > 32 ? data.getScenario().trim().substring(0, 32) :
                             data.getScenario().trim()));
        insert.setString(6, (data.getCurrentPage().trim().length() > 32 ?
                             data.getCurrentPage().trim().substring(0, 32) : data.getCurrentPage().trim()));
        insert.setString(7, (data.getUserData().trim().length() > 32 ? data.getUserData().trim().substring(0, 32) :
                             data.getUserData().trim()));
        insert.setString(8, (data.getTargetPage().trim().length() > 32 ? data.getTargetPage().trim().substring(0, 32) :
                             data.getTargetPage().trim()));
        insert.setInt(9, data.getErrorCode());
        // Types 1 and 2 bind parameters 10 and 11, and type 2 also binds 12 and 13, so the count
        // always matches the statement chosen in the constructor.
        if (trackingType > 0) {
          insert.setString(10, (data.getSessionId().trim().length() > 25 ?
                               data.getSessionId().trim().substring(0, 25) : data.getSessionId().trim()));
          insert.setString(11, (data.getFlag().trim().length() > 5 ? data.getFlag().trim().substring(0, 5) :
                               data.getFlag().trim()));
        }
        if (trackingType == 2) {
          insert.setString(12, (data.getConnectionName().trim().length() > 32 ?
                               data.getConnectionName().trim().substring(0, 32) : data.getConnectionName().trim()));
          insert.setString(13, (data.getOperatorName().trim().length() > 50 ?
                               data.getOperatorName().trim().substring(0, 50) : data.getOperatorName().trim()));
        }

        // The row stays uncommitted until the commit thread's next commit.
        insert.executeUpdate();
      } // synchronized(connection)
		} catch (SQLException e) {
			// SQL failures are logged and not rethrown, so the caller never learns that a row was
			// lost.
			Log.error("Exception occured in storePage(" + data.getAbonent() + ',' + data.getSmeAddress() + ',' +
                data.getScenario() + ',' + data.getUserData() + ',' + data.getTargetPage() + ',' + data.getErrorCode() + "):",
                e);
		}
	}

  class CommitThread implements Runnable {

  public void run() {
    while (true) {
      synchronized (monitor) {
        // The check and the wait happen in the same `monitor` block, and `deinit` takes `monitor`
        // to notify, so its notify either comes before the check or lands during the wait.
        if (!started)
          break;
        try {
          monitor.wait(commitTime);
        }
        catch (InterruptedException ex) {
        }
      }
      try {
        synchronized (connection) {
          connection.commit();
        }
      }
      catch (SQLException e) {
        Log.error("stats commit failed", e);
      }
    }
    // After the loop ends, one more commit flushes the rows tracked since the last periodic
    // commit.
    try {
      synchronized (connection) {
        connection.commit();
      }
    }
    catch (SQLException e) {
      Log.error("stats commit failed", e);
    }
    // Releases `deinit`, which is waiting on `shutmon` to close the statement and the connection.
    synchronized (shutmon) {
      shutmon.notifyAll();
    }

  }
}

}
