package com.tornetia.dal.db;

import com.tornetia.dal.journaling.JournalPrecursor;
import com.tornetia.dal.journaling.NilPrecursor;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * DB State wrapper
 * <p>
 * Holds the HSQLDB URL, connection props, connection and JournalPrecursor.
 * <p>
 * Starting or swapping the connection increases the cycle number.
 *
 * @see JournalPrecursor
 */
public class DB implements JournalPrecursor
{

   private      String     dbURL;
   private      java.util.Properties dbProps;
   private      JournalPrecursor   journaling;
   private      Connection  connection;
   /**
    * Counts connections started or swapped in; 0 until the first.
    */
   private      int         cycle;


 public String toString()  { return "" + status() + " - " + dbURL; }

 public String status()	{ return "cycle " + cycle() + (isActive() ? " active" : " closed"); }


/**
 * Create with default DB props, null URL, and a NilPrecursor for journaling.
 */
 public DB()
  { dbProps = new java.util.Properties();
    // A NilPrecursor gives the before* calls a target. After setPrecursor(null) they throw
    // SQLException instead.
    journaling = new NilPrecursor();
    // reset() clears the URL and props. The connection and cycle are set after it.
    reset();
    connection = null;
    cycle      = 0;
  }

 public void setPrecursor( JournalPrecursor precursor )
  { journaling = precursor;
  }

 public void beforeHashCreated( int pageCount, int pageSize ) throws SQLException
  {
    if (journaling == null) throw new SQLException( "No JournalPrecursor" );
    journaling.beforeHashCreated( pageCount, pageSize );
  }

 public void beforeHashStored( int length ) throws SQLException
  {
    if (journaling == null) throw new SQLException( "No JournalPrecursor" );
    journaling.beforeHashStored( length );
  }

/**
 * @return whether my connection is non-null.
 */
 public synchronized boolean isActive()
  { return connection != null;
  }


/**
 * @return the DB connection cycle number.  0 when uninitialized.
 */
 public synchronized int cycle()
  { return cycle;
  }


/**
 * @return whether I have cycled, since the snap cycle .. and am isActive()/have a connection().
 * @param snap cycle (often obtained from obtaining a connection().
 * @see #connection
 */
 public synchronized boolean cycledSince( int snap )
  { return cycle != snap  &&  isActive();
  }


 private final synchronized Connection connection() throws SQLException
  { if (isActive())
     { return connection;
     }
    throw new SQLException( "Stopped" );  // not always active
  }


 public DatabaseMetaData	getMetaData() throws SQLException { return connection().getMetaData(); }

 public Statement		statement() throws SQLException  { return connection().createStatement(); }

 public PreparedStatement	prepared( String sql ) throws SQLException  { return connection().prepareStatement(sql); }


/**
 * execute a single sql
 */
 public int execute( String sql ) throws SQLException
  { int affected = 0;
    Statement stmt = statement();
    try
     { affected = stmt.executeUpdate( sql );
     }
    finally
     { stmt.close();
     }
    return affected;
  }


 public void reset()
  { dbURL = null;
    dbProps.clear();
    dbProps.setProperty( "user", "sa" );
    // The password is an empty string by default.
    dbProps.setProperty( "password", "" );	    // ""==unset
    dbProps.setProperty( "hsqldb.cache_scale", "12" );
    dbProps.setProperty( "runtime.gc_interval", "2000" );
    dbProps.setProperty( "hsqldb.log_size", "2" );
  }

 public void setName( String dbName )
  { File   db_dir = new File( dbName );
    // The path is made absolute against the working directory at this call; "data/x" becomes
    // "jdbc:hsqldb:file:" plus the absolute form of data/x.
    dbURL = "jdbc:hsqldb:file:" + db_dir.getAbsolutePath();
  }


/**
 * Set dbProps, using null to invoke its remove() method.
 */
 public void setProp( String nameKey, String valueKey )
  {
    if (valueKey == null)
     { dbProps.remove( nameKey );
     }
    else
     { dbProps.setProperty( nameKey, valueKey );
     }
  }



 /**
  * Every swap increases cycle, even for a null or identical connection. The returned connection is
  * not closed here; the caller owns it.
  */
 public synchronized Connection swap( Connection conn )
  { Connection was = connection;
    connection = conn;
    cycle++;
    return was;
  }

 public synchronized void start() throws Exception
  {
    // A no-op when already active, and cycle is left unchanged.
    if (isActive())  return;
    Class.forName( "org.hsqldb.jdbcDriver" );  // load the HSQLDB driver
    connection = DriverManager.getConnection( dbURL, dbProps );
    cycle++;
  }

 public synchronized void close() throws SQLException
  {
    if (isActive())
     { Connection conn = connection;
       // The field is cleared before close(), so isActive() is false even if close() throws.
       connection = null;		// with no connection
       conn.close();
     }
  }

/**
 * Stop the database to standby.
 * <p>
 * Close any isActive() connection, using SHUTDOWN or SHUTDOWN COMPACT.
 */
 public void stop( boolean compacting ) throws SQLException
  {
    shutdown( compacting ? "COMPACT" : null );
  }


/**
 * CHECKPOINT, optionally with DEFRAG, when active.
 */
 public synchronized void checkpoint( boolean defrag ) throws SQLException
  {
    // A no-op when inactive.
    if (isActive())
     { execute( defrag ? "CHECKPOINT DEFRAG" : "CHECKPOINT" );
     }
  }

/**
 * shutdown the server, close()-ing any active() connection();
 * <p>
 * May execute SHUTDOWN COMPACT or ..
 */
 public synchronized void shutdown( String modifier ) throws SQLException
  {
    // When inactive, nothing is executed and no exception is thrown.
    if (!isActive())  return;
    String cmd = "SHUTDOWN";
    if (modifier != null  &&  modifier.length() > 0)
     { cmd += " " + modifier;
     }
    execute( cmd );
    // After SHUTDOWN runs, close() drops the connection. cycle is not changed.
    close();
  }
}
