/*
 * Stores Java objects as serialized bytes in an Oracle table and reads them back. Each row holds a
 * sequence-generated id, the object's class name and its serialized bytes. write inserts a row
 * with an empty BLOB, then streams the object into that BLOB inside one transaction. The read
 * variants choose a query by id, id range, class name or the whole table; the multi-row ones all
 * hand their prepared statement to read(PreparedStatement), which deserializes each row. Errors
 * are logged and turned into null or empty results rather than thrown.
 */
package ru.galrania.smpp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Vector;

import oracle.sql.BLOB;

import org.apache.log4j.Category;

public class OracleSerializator
{
  protected static Category Logger = Category.getInstance(OracleSerializator.class);

  /**
   * Selectors for read(Connection, long, int): FLAG_ID_LESS picks rows with smaller ids and
   * FLAG_ID_GREATER picks larger ones.
   */
  public static final int    FLAG_ID_LESS    = -1;
  public static final int    FLAG_ID_EQUALS  =  0;
  public static final int    FLAG_ID_GREATER =  1;

  private String  tableName = "java_objects";
  private String  sequenceName = "java_obj_seq";
  /**
   * The PL/SQL block inserts a row whose id comes from the sequence and whose bytes column is an
   * empty BLOB. It returns that BLOB's locator into the second parameter, so write can then stream
   * the serialized bytes into it; {0} and {1} are filled in by the constructor.
   */
  private String  writeStatement = "begin insert into {0}(id,classname,bytes) values ({1}.nextval,?,empty_blob()) return bytes into ?; end;";
  private String  readStatement = "select bytes from {0} where id = ?";
  private String  readClassStatement = "select bytes from {0} where classname=?";
  private String  readAllStatement = "select bytes from {0}";
  private String  readIDGreaterStatement = "select bytes from {0} where id>?";
  private String  readIDLessStatement = "select bytes from {0} where id<?";

  public OracleSerializator () {
    this( null, null);
  }

  /**
   * Table and sequence names replace the defaults only when both are non-null; passing one alone
   * keeps both defaults. MessageFormat bakes the names into every statement once, so an instance
   * is bound to one table. Example: ("objs", "objs_seq") makes readStatement "select bytes from
   * objs where id = ?".
   */
  public OracleSerializator( String table, String sequence )
  {
    if ( table!=null && sequence!=null) {
      this.tableName = table;
      this.sequenceName = sequence;
    }
    writeStatement = MessageFormat.format( writeStatement,
                                           new Object[]{ tableName, sequenceName });
    readStatement = MessageFormat.format( readStatement,
                                          new Object[]{ tableName });
    readClassStatement = MessageFormat.format( readClassStatement,
                                          new Object[]{ tableName });
    readAllStatement = MessageFormat.format( readAllStatement,
                                          new Object[]{ tableName });
    readIDGreaterStatement = MessageFormat.format( readIDGreaterStatement,
                                          new Object[]{ tableName });
    readIDLessStatement = MessageFormat.format( readIDLessStatement,
                                          new Object[]{ tableName });
  }

  /**
   * Stores o as a new row: the insert yields an empty BLOB locator, which is opened as an output
   * stream and receives o through Java serialization, and then the transaction is committed. A
   * non-serializable o fails with an IOException, and a null o throws NullPointerException before
   * the try. Other failures are logged after a rollback, and the method returns normally either
   * way without reporting the new id.
   */
  public void write( Connection con, Object o )
  {
    String className = o.getClass().getName();
    CallableStatement stmt = null;
    boolean wasAutoCommit = false;
    boolean wasAutoCommitIsSet = false;
    try {
      wasAutoCommit = con.getAutoCommit();
      // Records that the original mode is known, so the finally block restores it only when it was
      // actually read.
      wasAutoCommitIsSet = true;
      // With autocommit off, the insert and the later writes into its BLOB form one transaction
      // that commit or rollback settle together.
      con.setAutoCommit( false );
      stmt = con.prepareCall( writeStatement );
      stmt.setString( 1, className );
      stmt.registerOutParameter( 2, Types.BLOB );
      stmt.executeUpdate();
      BLOB blob = (BLOB)stmt.getBlob( 2 );
      OutputStream os = blob.getBinaryOutputStream();
      ObjectOutputStream oop = new   ObjectOutputStream( os );
      oop.writeObject( o );
      oop.flush();
      // The streams are closed before commit so every serialized byte reaches the BLOB before the
      // transaction ends.
      oop.close();
      os.close();
      con.commit();
      if( Logger.isInfoEnabled())
        Logger.info( "Done serializing "+ className );
    } catch( SQLException e ) {
      Logger.error( "SQLException on serializing "+ className +": "+ e, e );
      if( con != null )
        try { con.rollback();
        } catch( SQLException exc ) {
          Logger.error( "Can't rollback: "+ exc, exc );
        }
    } catch( IOException e ) {
      Logger.error( "IOException on serializing "+ className +": "+ e, e );
      if( con != null )
        try { con.rollback();
        } catch( SQLException exc ) {
          Logger.error( "Can't rollback: "+ exc, exc );
        }
    } finally {
      // Puts the connection back into the autocommit mode it had on entry.
      if( con != null && wasAutoCommitIsSet)
        try {
          con.setAutoCommit( wasAutoCommit );
        } catch( SQLException e ) {
          Logger.error( "SQLException on setting autocommit: "+ e, e );
        }
      if (stmt != null)
        try {
          stmt.close();
        } catch( SQLException e ) {
          Logger.error( "Can't close statement: "+ e, e );
        }
    }
  }

  /**
   * Returns the object stored under id. It returns null both when no row has that id and when an
   * SQL, I/O or class-loading error occurs, so a null alone does not tell which happened. Only the
   * first row is read, and the stored object's class must be loadable to deserialize it.
   */
  public Object read( Connection con, long id )
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Object o = null;
    try {
      stmt = con.prepareStatement( readStatement );
      stmt.setLong( 1, id );
      rs = stmt.executeQuery();
      String className;
      if( rs.next()) {
        Blob blob = rs.getBlob( 1 );
        InputStream is = blob.getBinaryStream();
        ObjectInputStream oip = new   ObjectInputStream( is );
        o = oip.readObject();
        className = o.getClass().getName();
        oip.close();
        is.close();
        stmt.close();
        if( Logger.isInfoEnabled())
          Logger.info( "Done de-serializing "+ className );
      } else {
        return null;
      }
    } catch( SQLException e ) {
      Logger.error( "SQLException on de-serializing: "+ e, e );
      return null;
    } catch( IOException e ) {
      Logger.error( "IOException on de-serializing: "+ e, e );
      return null;
    } catch( ClassNotFoundException e ) {
      Logger.error( "ClassNotFoundException on de-serializing: "+ e, e );
      return null;
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch( SQLException e ) {
          Logger.error( "Can't close statement: "+ e, e );
        }
    }
    return o;
  }

  /**
   * Runs a query whose first column holds serialized bytes and deserializes every row in result
   * order. On the first error it stops and returns the objects read so far, possibly none. It
   * closes only the result set; the caller closes stmt.
   */
  public Vector read( PreparedStatement stmt )
  {
    Vector result = new Vector();
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      String className;
      Object o;
      while( rs.next()) {
        Blob blob = rs.getBlob( 1 );
        InputStream is = blob.getBinaryStream();
        ObjectInputStream oip = new   ObjectInputStream( is );
        o = oip.readObject();
        className = o.getClass().getName();
        oip.close();
        is.close();
        result.add( o );
        if( Logger.isInfoEnabled())
          Logger.info( "Done de-serializing "+ className );
      }
    } catch( SQLException e ) {
      Logger.error( "SQLException on de-serializing: "+ e, e );
    } catch( IOException e ) {
      Logger.error( "IOException on de-serializing: "+ e, e );
    } catch( ClassNotFoundException e ) {
      Logger.error( "ClassNotFoundException on de-serializing: "+ e, e );
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch( SQLException e ) {
          Logger.error( "Can't close rs: "+ e, e );
        }
    }
    return result;
  }

  /**
   * Selects rows by comparing their ids with id according to flag. For example, FLAG_ID_GREATER
   * with id 10 runs "id>10" and returns every object stored with a larger id. The statement is
   * closed in finally after read(PreparedStatement) has consumed it, and an SQL error while
   * preparing yields an empty Vector.
   */
  public Vector read( Connection con, long id, int flag)
  {
    Vector result = new Vector();
    PreparedStatement stmt = null;
    try {
      switch( flag) {
      case FLAG_ID_LESS:
        stmt = con.prepareStatement( readIDLessStatement );
        break;
      case FLAG_ID_GREATER:
        stmt = con.prepareStatement( readIDGreaterStatement );
        break;
      // FLAG_ID_EQUALS and any unrecognised flag value use the exact-id query.
      default:
        stmt = con.prepareStatement( readStatement );
        break;
      }
      stmt.setLong( 1, id );
      return read( stmt);
    } catch( SQLException e ) {
      Logger.error( "SQLException on de-serializing: "+ e, e );
      return result;
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch( SQLException e ) {
          Logger.error( "Can't close statement: "+ e, e );
        }
    }
  }

  /**
   * Returns the objects whose stored class name equals classname exactly, which matches the value
   * write takes from getClass().getName(). A null or blank name returns an empty Vector without
   * touching the database.
   */
  public Vector readByClassName( Connection con, String classname)
  {
    Vector result = new Vector();
    if( classname == null || classname.trim().length() == 0) {
      Logger.error( "Can't de-serialize with null classname");
      return result;
    }
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement( readClassStatement );
      stmt.setString( 1, classname );
      return read( stmt);
    } catch( SQLException e ) {
      Logger.error( "SQLException on de-serializing: "+ e, e );
      return result;
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch( SQLException e ) {
          Logger.error( "Can't close statement: "+ e, e );
        }
    }
  }

  /**
   * Deserializes every row in the table; one unreadable row ends the scan with the objects read
   * before it.
   */
  public Vector readAll( Connection con)
  {
    Vector result = new Vector();
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement( readAllStatement );
      return read( stmt);
    } catch( SQLException e ) {
      Logger.error( "SQLException on de-serializing: "+ e, e );
      return result;
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch( SQLException e ) {
          Logger.error( "Can't close statement: "+ e, e );
        }
    }
  }


}
