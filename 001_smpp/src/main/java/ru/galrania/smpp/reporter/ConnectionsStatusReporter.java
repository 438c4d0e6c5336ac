/*
 * Tracks whether each named connector is connected or disconnected and passes every recorded state
 * to an AlertSender from a background thread. The connect and disconnect callbacks write a
 * ConnectionStatus into a shared Hashtable and wake the checker through monitor. The checker walks
 * the table whenever it is woken or its wait interval runs out, and offers each entry to the
 * sender. It drops connected entries once they are handled, so a disconnected entry is offered on
 * every pass until a connect replaces it. Stopping uses a handshake on shutdownMonitor, so
 * stopService waits until run has left its loop.
 */
package ru.galrania.smpp.reporter;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.ConnectedListener;
import ru.aurorisoft.smpp.Connector;
import ru.aurorisoft.smpp.DisconnectedListener;

public class ConnectionsStatusReporter implements ConnectedListener, DisconnectedListener {

  private static final Category Logger = Category.getInstance(ConnectionsStatusReporter.class);

  /**
   * Maps each connector name to its latest ConnectionStatus. The synchronized callbacks write it,
   * and the checker thread reads and prunes it without that lock, relying on Hashtable's own
   * per-call locking.
   */
  private Hashtable connections = new Hashtable();
  private AlertSender alertSender = null;

  /**
   * Notified on each status change and on stop, so the checker does not sit out its full wait;
   * shutdownMonitor carries only the stop handshake.
   */
  private Object monitor = new Object();
  private Object shutdownMonitor = new Object();


  public ConnectionsStatusReporter(AlertSender alertSender, long checkingInterval) throws IllegalArgumentException {
    super();

    // Checked here because the checker calls sendAlert on this object with no null test.
    if (alertSender == null) {
      throw new IllegalArgumentException("Could not construct ConnectionsStatusReporter with NULL AlertSender.");
    }
    this.alertSender = alertSender;

    // The checker starts as soon as the reporter is built, and no reference to it is kept here.
    new ConnectionsStatusChecker(this, checkingInterval).startService();
  }

  public boolean isReconnectRequired() {
    return true;
  }

  public synchronized void connectorDisconnected(Connector con, int reason, String message) {
    updateConnection(con.getName(), false, reason, message);
  }

  public synchronized void connectorConnected(Connector con) {
    updateConnection(con.getName(), true, -1, null);
  }

  /**
   * Both callbacks reach this method while holding the reporter's lock, so updates for one
   * connector cannot interleave.
   */
  private void updateConnection(String name, boolean connected, int reason, String message) {
    long now = System.currentTimeMillis();
    if (connected) {
      // Time 0 and reason -1 mark a connected entry, so senders see the whole current clock value
      // as elapsed time. Any earlier entry is replaced, including a disconnect the checker has not
      // processed.
      ConnectionStatus status = (ConnectionStatus)connections.put(name, new ConnectionStatus(0, -1));
      if (status != null && status.getDisconnectionReason() != -1 && Logger.isInfoEnabled()) {
        // The seconds come from integer division of the gap since the recorded disconnect; for
        // example, 125500 ms gives 125.
        Logger.info("Connector " + name + " connected after " + Math.round((now - status.getDisconnectionTime())/1000) + " seconds of staying.");
      }
    } else {
      // Only the first disconnect counts. An existing disconnect entry is left unchanged; a
      // connect the checker has not yet processed is replaced.
      ConnectionStatus status = (ConnectionStatus)connections.get(name);
      if (status == null || status.getDisconnectionReason() == -1) {
        if (Logger.isInfoEnabled()) {
          Logger.info("Connector " + name + " disconnected, reason: " + reason + "; message: " + message);
        }
        connections.put(name, new ConnectionStatus(now, reason));
      } else if (Logger.isDebugEnabled()) {
        Logger.debug("Connector " + name + " has not connected yet, reason: " + reason + "; message: " + message);
      }
    }
    // Wakes the checker at once, so the change is reported without waiting out the interval.
    synchronized(monitor) {
      monitor.notifyAll();
    }
  }

  static class ConnectionsStatusChecker extends Thread {

    private boolean started;
    private long waitingInterval;

    private final ConnectionsStatusReporter reporter;

    ConnectionsStatusChecker(ConnectionsStatusReporter reporter, long waitingInterval) {
      super();
      this.reporter = reporter;
      started = false;
      this.waitingInterval = 60000;
      // Intervals under one minute are raised: 30000 becomes 60000, while 120000 is kept.
      this.waitingInterval = waitingInterval > 60000 ? waitingInterval : 60000;
    }

    public void startService() {
      started = true;

      if (Logger.isInfoEnabled()) {
        Logger.info("ConnectionsStatusChecker started.");
      }

      start();
    }

    public void stopService() {
      // shutdownMonitor is held while started is cleared, so run cannot reach its final notify
      // before this thread is waiting. wait releases the lock and returns once run finishes, or on
      // an interrupt.
      synchronized(reporter.shutdownMonitor) {
        synchronized(reporter.monitor) {
          started = false;
          reporter.monitor.notifyAll();
        }
        try {
          reporter.shutdownMonitor.wait();
        } catch (InterruptedException e) {
          Logger.warn("ConnectionsStatusChecker shutting down exception:", e);
        }
      }
      if (Logger.isInfoEnabled()) {
        Logger.info("ConnectionsStatusChecker stopped.");
      }
    }

    public void run() {
      while (started) {
        if (reporter.connections.size() > 0) {
          try {
            // Hashtable key enumerations are not fail-fast, so callbacks may add or replace
            // entries during this walk without an exception.
            for (Enumeration enumeration = reporter.connections.keys(); enumeration.hasMoreElements();) {
              String name = (String)enumeration.nextElement();
              ConnectionStatus status = (ConnectionStatus)reporter.connections.get(name);
              // Every entry, connected or not, is offered on each pass; the sender's schedule and
              // repeat state decide whether anything goes out.
              if (reporter.alertSender.sendAlert(name, status)) {
                if (Logger.isDebugEnabled()) {
                  Logger.debug("Alert about connector " + name + " was sent.");
                }
              }
              // Removed only if no disconnect has replaced it meanwhile.
              if (status.getDisconnectionReason() == -1) {
                reporter.connections.remove(name, status);
              }
            }
          } catch (Throwable t) {
            // A failure ends this pass early but keeps the thread alive, and the remaining entries
            // are tried on the next pass.
            Logger.error("Unexpected exception in ConnectionsStatusChecker.", t);
          }
        }
        synchronized(reporter.monitor) {
          // A stop made while the alerts were sent is seen here, not after the next wait.
          if (!started) break;
          try {
            // Returns after waitingInterval ms, or earlier when a status change or stopService
            // sends a notify.
            reporter.monitor.wait(waitingInterval);
          } catch (InterruptedException e) {
            if (Logger.isDebugEnabled()) {
              Logger.debug("ConnectionsStatusChecker was interrupted.", e);
            }
          }
        }
      }
      // Releases stopService, which is waiting on this monitor.
      synchronized(reporter.shutdownMonitor) {
        reporter.shutdownMonitor.notifyAll();
      }
    }
  }
}
