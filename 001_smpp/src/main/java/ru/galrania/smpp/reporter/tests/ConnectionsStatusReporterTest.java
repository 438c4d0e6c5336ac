/*
 * Tracks connector connect and disconnect events in a Hashtable keyed by connector name, and a
 * background thread passes each stored status to an AlertSender. The connect and disconnect
 * methods write entries and notify a monitor so the checker wakes early; otherwise it wakes after
 * its interval. On each pass the checker offers every entry to the sender and drops connected
 * ones, so only disconnections stay until a reconnect. main runs a scripted sequence of events
 * with 30-second pauses between them.
 */
package ru.galrania.smpp.reporter.tests;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Category;

import ru.galrania.smpp.reporter.AlertSender;
import ru.galrania.smpp.reporter.ConnectionStatus;
import ru.galrania.smpp.reporter.Log4jAlertSender;

public class ConnectionsStatusReporterTest {
  private static final Category Logger = Category.getInstance(ConnectionsStatusReporterTest.class);

  /**
   * Maps connector name to its latest ConnectionStatus. It is written under the reporter's lock
   * and read by the checker thread, which relies on Hashtable's own per-call locking.
   */
  private Hashtable connections = new Hashtable();
  private AlertSender alertSender = null;

  static class ConnectionsStatusChecker extends Thread {
    private final ConnectionsStatusReporterTest owner;
    private boolean started;
    private long waitingInterval;

    ConnectionsStatusChecker(ConnectionsStatusReporterTest parent, long interval) {
      owner = parent;
      started = false;
      waitingInterval = 60000L; // at least 60 seconds
      // The interval never drops below 60000 ms: main passes 10000, which becomes 60000, while
      // 90000 would be kept.
      waitingInterval = interval > waitingInterval ? interval : waitingInterval;
    }

    public void startService() {
      // Set before start() so the loop in run sees true on its first check.
      started = true;
      if(Logger.isInfoEnabled()) {
        Logger.info("ConnectionsStatusChecker started.");
      }
      start();
    }

    public void stopService() {
      // shutdownMonitor is held from clearing the flag until wait releases it, and run needs that
      // lock for its final notify, so the notify cannot arrive before this thread waits.
      synchronized (owner.shutdownMonitor) {
        synchronized (owner.monitor) {
          started = false;
          owner.monitor.notifyAll();
        }
        try {
          owner.shutdownMonitor.wait();
        } catch(InterruptedException exc) {
          Logger.warn("ConnectionsStatusChecker shutting down exception:", exc);
        }
      }
      if(Logger.isInfoEnabled()) {
        Logger.info("ConnectionsStatusChecker stopped.");
      }
    }

    public void run() {
      while(started) {
        if(owner.connections.size() > 0) {
          try {
            String connectionName = null;
            ConnectionStatus status = null;
            for(Enumeration e = owner.connections.keys(); e.hasMoreElements();) {
              connectionName = (String)e.nextElement();
              status = (ConnectionStatus)owner.connections.get(connectionName);
              // sendAlert is called for every entry on each pass; disconnected entries stay in the
              // map, so they are offered again on later passes until a connect replaces them.
              if(owner.alertSender.sendAlert(connectionName, status) && Logger.isDebugEnabled()) {
                Logger.debug("Alert about connector " + connectionName + " was sent.");
              }
              // a connected connector needs no further monitoring, unless it has dropped meanwhile
              if(status.getDisconnectionReason() == -1) {
                // The two-argument remove deletes the key only while it still maps to this same
                // status object, so a disconnect stored after it was read is kept.
                owner.connections.remove(connectionName, status);
              }
            }
          } catch(Throwable t) {
            // Catching Throwable keeps the thread alive after a failing pass, and the wait below
            // still runs.
            Logger.error("Unexpected exception in ConnectionsStatusChecker.", t);
          }
        } // end of if(connections.size() > 0)
        synchronized (owner.monitor) {
          try {
            // Returns after waitingInterval, or earlier when updateConnection or stopService
            // notifies monitor.
            owner.monitor.wait(waitingInterval);
          } catch(InterruptedException exc) {
            if(Logger.isDebugEnabled()) {
              Logger.debug("ConnectionsStatusChecker was interrupted.", exc);
            }
          }
        }
      }
      // Tells stopService that the loop has ended.
      synchronized(owner.shutdownMonitor) {
        owner.shutdownMonitor.notifyAll();
      }
    } // end of run()
  } // end of class ConnectionsStatusChecker

  /**
   * Field initializers run before the constructor body, so both monitors exist before the checker
   * thread is started there.
   */
  private Object monitor = new Object();
  private Object shutdownMonitor = new Object();

  public ConnectionsStatusReporterTest(AlertSender sender, long interval) throws IllegalArgumentException {
    super();
    if(sender == null) {
      throw new IllegalArgumentException("Could not construct ConnectionsStatusReporterTest with NULL AlertSender.");
    }
    alertSender = sender;
    // The checker thread starts as soon as the reporter is built; main ends it through
    // System.exit.
    new ConnectionsStatusChecker(this, interval).startService();
  }

  public boolean isReconnectRequired() {
    return true;
  }

  public synchronized void connectorDisconnected(final String connectorName, final int reason, final String description) {
    updateConnection(connectorName, false, reason, description);
  }

  public synchronized void connectorConnected(final String connectorName) {
    updateConnection(connectorName, true, -1, null);
  }

  /**
   * A reason of -1 marks a connected entry. A connect always replaces the entry with time 0 and
   * reason -1. A disconnect is stored when the name is absent or its entry is a connected one the
   * checker has not yet removed. An existing disconnect entry makes the disconnect only log,
   * keeping the first disconnection time and reason.
   */
  private void updateConnection(final String connectorName, final boolean statusFlag, final int reason, final String description) {
    long currentTime = System.currentTimeMillis();
    if(statusFlag) {
      // A connect replaces any entry. The old entry is returned so the downtime is logged only
      // when that entry was a disconnect.
      ConnectionStatus currentStatus = (ConnectionStatus)connections.put(connectorName, new ConnectionStatus(0L, -1));
      if(currentStatus != null && currentStatus.getDisconnectionReason() != -1 && Logger.isInfoEnabled()) {
        // Seconds come from integer division: a disconnect at 5000 ms followed by a connect at
        // 17500 ms logs 12.
        Logger.info("Connector " + connectorName + " connected after " +
                    Math.round((currentTime - currentStatus.getDisconnectionTime())/1000L) +
                    " seconds of staying.");
      }
    } else if(!connections.containsKey(connectorName) || ((ConnectionStatus)connections.get(connectorName)).getDisconnectionReason() == -1){
      if(Logger.isInfoEnabled()) {
        Logger.info("Connector " + connectorName + " disconnected, reason: "+reason + "; message: "+description);
      }
      connections.put(connectorName, new ConnectionStatus(currentTime, reason));
    } else {
      if(Logger.isDebugEnabled()) {
        Logger.debug("Connector " + connectorName + " has not connected yet, reason: "+reason+"; message: "+description);
      }
    }
    // Wakes the checker so a change is handled without waiting out the interval.
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }


  /**
   * Because of the 60-second floor, the checker mostly wakes on the notify from each event.
   * connector3 starts disconnected. When connector2 and connector1 drop, their repeated
   * disconnects only log at debug level and keep the first time and reason. Later connects replace
   * the entries with connected ones for the checker to remove.
   */
  public static void main(String[] args) {
    ConnectionsStatusReporterTest reporter = new ConnectionsStatusReporterTest(new Log4jAlertSender("email_alert_sender.properties"), 10000);
    reporter.connectorConnected("connector1");
    reporter.connectorConnected("connector2");
    reporter.connectorDisconnected("connector3", 2, "startup");

    try {
      // Joining the current thread never completes, so this waits the full 30 seconds.
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorConnected("connector3");
    reporter.connectorDisconnected("connector1", 1, "shutdown");

    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorDisconnected("connector2", 1, "shutdown");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorConnected("connector2");
    reporter.connectorDisconnected("connector1", 1, "shutdown");
    try {
      Thread.currentThread().join(30000);
    } catch(InterruptedException exc) {
      exc.printStackTrace();
    }
    reporter.connectorConnected("connector1");



    // Ends the process, including the checker thread, which would otherwise keep looping.
    System.exit(0);
  }
}
