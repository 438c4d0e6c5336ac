/*
 * Runs a polling thread that reads stored messages from a database table, hands each one to a
 * MessageListener if one is set or else to an IncomingQueue, then deletes the rows it read and
 * commits. sendMessage writes outgoing messages to a second storage when that table differs from
 * the incoming one. The constructor settles table names and storage objects, startService starts
 * the thread, and stopService clears the started flag that ends the loop. The poll and the wait
 * share one monitor, so each cycle finishes before the next wait begins.
 */
package ru.galrania.smpp.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.MessageListener;
import ru.aurorisoft.smpp.SMPPUserException;
import ru.galrania.smpp.util.DBConnectionManager;
import ru.galrania.smpp.util.OracleSerializator;

public class FakeMultiplexor extends Thread {
  private static final Category Logger = Category.getInstance(FakeMultiplexor.class);

  private volatile boolean started = false;
  private Object monitor = new Object();
  private long pollingInterval = 1000;
  private OracleSerializator incomingMessageStorage, outcomingMessageStorage;
  private boolean saveOutcomingMessages = true;
  private String incomingMessageStorageTable = null;
  private IncomingQueue inQueue;
  private MessageListener messageListener;

  public FakeMultiplexor(IncomingQueue inQueue, long pollingInterval, String incomingMessageStorageTable, String incomingMessageStorageSequence, String outcomingMessageStorageTable, String outcomingMessageStorageSequence) {
    this.inQueue = inQueue;
    this.pollingInterval = pollingInterval;
    // When both table arguments are null or name the same table, outgoing messages are not stored.
    if (outcomingMessageStorageTable==null ? incomingMessageStorageTable==null : outcomingMessageStorageTable.equals(incomingMessageStorageTable))
      saveOutcomingMessages = false;

    // init incoming storage
    this.incomingMessageStorageTable = incomingMessageStorageTable;

    // Custom incoming storage is used only when both table and sequence are given; otherwise the
    // table name falls back to "java_objects", and the polling SQL uses that name.
    if (incomingMessageStorageTable!=null && incomingMessageStorageSequence!=null)
      this.incomingMessageStorage = new OracleSerializator(incomingMessageStorageTable, incomingMessageStorageSequence);
    else {
      incomingMessageStorageTable = "java_objects";
      incomingMessageStorageSequence = "java_obj_seq";
      this.incomingMessageStorage = new OracleSerializator();
    }
    // The field is assigned again here so it holds the defaulted name when the defaults were
    // taken, because run builds its queries from this field.
    this.incomingMessageStorageTable = incomingMessageStorageTable;

    // init outcoming storage
    if (saveOutcomingMessages) {
      // This runs after the incoming defaults, so a missing outgoing sequence may become
      // "java_obj_seq" here.
      if (outcomingMessageStorageSequence==null)
        outcomingMessageStorageSequence = incomingMessageStorageSequence;
      if (outcomingMessageStorageTable!=null)
	outcomingMessageStorage = new OracleSerializator(outcomingMessageStorageTable, outcomingMessageStorageSequence);
      else
	outcomingMessageStorage = new OracleSerializator();
    }

    if (Logger.isInfoEnabled())
      Logger.info(getClass()+" started with params: ");
    if (Logger.isInfoEnabled())
      Logger.info("fake.multiplexor.pollinginterval: "+pollingInterval);
    if (Logger.isInfoEnabled())
      Logger.info("fake.multiplexor.incoming.message.sorage.table: "+incomingMessageStorageTable);
    if (Logger.isInfoEnabled())
      Logger.info("fake.multiplexor.incoming.message.sorage.sequence: "+incomingMessageStorageSequence);
    if (Logger.isInfoEnabled())
      Logger.info("fake.multiplexor.outcoming.message.sorage.table: "+outcomingMessageStorageTable);
    if (Logger.isInfoEnabled())
      Logger.info("fake.multiplexor.outcoming.message.sorage.sequence: "+outcomingMessageStorageSequence);
    if (Logger.isInfoEnabled())
      Logger.info("save outcoming messages: "+saveOutcomingMessages);
  }

  /**
   * The flag is set before start() so the new thread's first isStarted check passes; a second call
   * throws IllegalThreadStateException from Thread.start.
   */
  public void startService() {
    started = true;
    start();
  }

  /**
   * Only clears the flag and does not notify the monitor, so the thread leaves its loop after any
   * poll in progress and the current wait of up to pollingInterval ms.
   */
  public void stopService() {
    started = false;
  }

  public boolean isStarted() {
    return started;
  }

  public void run() {
    while (isStarted()) {
      synchronized (monitor) {
	Connection con = null;
	PreparedStatement stmt = null, delete = null;
	ResultSet rs = null;
	try {
	  con = DBConnectionManager.getInstance().getConnectionFromPool("serialization");
	  // An aggregate query returns one row even on an empty table; there max(id)+1 is SQL NULL,
	  // which getLong reads as 0.
	  stmt = con.prepareStatement("select max(id)+1 from "+incomingMessageStorageTable);
	  rs = stmt.executeQuery();
	  long id = -1;
	  if (rs.next()) {
	    id = rs.getLong(1);

	    Vector messages = incomingMessageStorage.read(con, id, -1);
	    if(Logger.isInfoEnabled()) Logger.info(messages.size()+" new messages found");
	    for (int i = 0; i < messages.size(); i++) {
	      Message msg = (Message)messages.elementAt(i);
	      // With a listener set, the queue is bypassed; an SMPPUserException from the listener is
	      // logged and the loop goes on to the next message.
	      if (messageListener!=null) {
		try {
		  messageListener.handleMessage(msg);
		} catch (SMPPUserException e) {
		  Logger.error("SMPPUserException: "+e, e);
		}
	      } else
		inQueue.addIncomingObject(new IncomingObject(msg));
	    }

	    // Deletes every row below the computed id, so with ids 5 and 9 stored, id is 10 and both
	    // rows go. This and the commit run only after all messages were dispatched, and an
	    // SQLException before this point skips both.
	    delete = con.prepareStatement("delete from "+incomingMessageStorageTable+" where id<?");
	    delete.setLong(1, id);
	    delete.executeUpdate();
	    con.commit();
	  } else {
	    if (Logger.isInfoEnabled()) Logger.info("New messages not found");
	  }
	} catch (SQLException e) {
	  Logger.error("Error: "+e, e);
	} finally {
	  // Each resource is closed in its own try, so an error closing one still lets the others
	  // close.
	  if (rs != null) {
	    try {
	      rs.close();
	    } catch (SQLException e) {
	      Logger.error("Error: "+e, e);
	    }
	  }
	  if (stmt != null) {
	    try {
	      stmt.close();
	    } catch (SQLException e) {
	      Logger.error("Error: "+e, e);
	    }
	  }
	  if (delete != null) {
	    try {
	      delete.close();
	    } catch (SQLException e) {
	      Logger.error("Error: "+e, e);
	    }
	  }
	  if (con != null) {
	    try {
	      con.close();
	    } catch (SQLException e) {
	      Logger.error("Error: "+e, e);
	    }
	  }
	}

	try {
	  // wait releases the monitor while sleeping; an interrupt only ends the wait early, and the
	  // loop continues while the flag is set.
	  monitor.wait(pollingInterval);
	} catch (InterruptedException e) {
	  if (Logger.isDebugEnabled()) Logger.debug(getName()+" was interrupted.", e);
	}
      }
    }
  }

  /**
   * When outgoing saving is off, the message is dropped without notice; a write error is logged
   * and not passed to the caller.
   */
  public void sendMessage(Message msg) {
    if (saveOutcomingMessages) {
      Connection con = null;
      try {
	con = DBConnectionManager.getInstance().getConnectionFromPool("serialization");
	outcomingMessageStorage.write(con, msg);
      } catch (SQLException e) {
	Logger.error("Error: "+e, e);
      } finally {
	if (con != null) {
	  try {
	    con.close();
	  } catch (SQLException e) {
	    Logger.error("Error: "+e, e);
	  }
	}
      }
    }
  }

  public MessageListener getMessageListener() {
    return messageListener;
  }

  /**
   * The polling loop reads this field for each message, so a change applies from the next message;
   * with null, messages go to the IncomingQueue.
   */
  public void setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
  }
}
