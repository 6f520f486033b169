/*
 * Copies the growth of an HSQLDB file database's .log file into capture files, so that changes can
 * be shipped elsewhere in increments. start() resolves the log path from the connection URL, sets
 * LOGSIZE 0 and records the current log length as the mark. Each capture() copies the bytes
 * written since that mark, may checkpoint, and then moves the mark forward. captureAll() zips the
 * database's files instead. Every public operation after start() relies on miscStmt, monitoredLog
 * and lastMark, so start() must come first and halt() ends the cycle by restoring the rollover
 * size.
 */
package com.tornetia.dal.journaling;

import com.tornetia.dal.db.DB;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Grabber {
  public static boolean DEBUG = false;
  
  //----------------------------------------------------------------------
  
  private int threshold = 512;
  
  /**
   * Shared by both copy loops (captureToFile and writeAll), so two copies must not run at once on
   * one instance.
   */
  private byte[] writeBuf = new byte[16384];
  
  private DB monitoredDB;
  
  private String monitoredBasepath;
  
  private File monitoredLog;

  /**
   * lastMark is the log length already captured, in bytes; lastMillis is when that mark was last
   * set, and estimate() measures elapsed time from it.
   */
  private long lastMark, lastMillis;
  
  /**
   * Replayed by logResume() to restore the flush interval after logMark() has set it to zero.
   */
  private String writeDelaySQL;
  
  /**
   * Byte count, so halt() divides it back into megabytes.
   */
  private long logMax;
  
  private Statement miscStmt;
  
  //----------------------------------------------------------------------
  
  public Grabber() {
    setWriteDelay( 10 );
    setLogsize( 5 );
  }

  public String toString() {
    if ( monitoredLog == null ) {
      return "nothing";
    }
    return monitoredLog.toString();
  }
  
  //----------------------------------------------------------------------
  
  /**
   * Minimum length at which capture results are compressed.
   */ 
  public void setCompressionThreshold( int threshold ) {
    this.threshold = threshold;
  }
  
  /** Sets the log's checkpoint writeback interval.
   */
  public void setWriteDelay( int intervalSecs ) {
    writeDelaySQL = "SET WRITE_DELAY " + intervalSecs;
  }
  
  /** Sets the rollover-size for the log.
   */
  public void setLogsize( int logMaxMB ) {
    // The long literals keep the product from overflowing int: 5 MB gives 5 * 1048576 = 5242880
    // bytes.
    logMax = logMaxMB * 1024L * 1024L;
  }
  
  //----------------------------------------------------------------------
  
  /** Indicates if DB-monitoring is enabled.
   */
  public boolean isActive() {
    return ( monitoredDB != null );
  }
  
  /** Starts monitoring the given DB.
   * Throws IOException if log-file not found.
   */
  public synchronized void start( DB toMonitor ) throws IOException, SQLException {
    if ( monitoredDB != null ) {
      throw new SQLException( "Already monitoring: " + monitoredDB );
    }
    
    // For example, "jdbc:hsqldb:file:/data/db" yields "/data/db", and the log checked below is
    // "/data/db.log".
    String toUse = basePathForDB( toMonitor.getMetaData().getURL() );
    File toLog = new File( toUse + ".log" );
    if ( !toLog.isFile() ) {
      throw new IOException( "Log-file doesn't exist: " + toLog );
    }
    
    Statement toDo = toMonitor.statement();
    // Turns off automatic log rollover while monitoring, so the log only grows and offsets taken
    // from it stay valid until capture() checkpoints it.
    toDo.executeUpdate( "SET LOGSIZE 0" );
    
    // State is assigned only after the log check and the SQL have succeeded, so a failed start
    // leaves the instance inactive.
    miscStmt = toDo;
    monitoredDB = toMonitor;
    monitoredLog = toLog;
    monitoredBasepath = toUse;

    resume( logMark() );
  }
  
  /**
   * Takes the text after "hsqldb:", then the text after "file:". A URL missing either marker, or
   * one whose path begins with "//", is rejected.
   */
  private String basePathForDB( String urlStr ) throws IOException, SQLException {
    String scheme = "hsqldb:";
    
    int index = urlStr.indexOf( scheme );
    if ( index < 0 ) {
      throw new IOException( "DB URL is missing '" + scheme + "' " + urlStr );
    }
    String str = urlStr.substring( index + scheme.length() );
    
    scheme = "file:";
    
    index = str.indexOf( scheme );
    if ( index < 0 ) {
      throw new SQLException( "DB URL is not 'file' scheme: " + urlStr );
    }
    str = str.substring( index + scheme.length() );
    
    if ( str.startsWith( "//" ) ) {
      throw new SQLException( "DB URL must not have '//': " + urlStr );
    }
    
    return str;
  }
  
  private String basePathOf( String urlStr ) throws IOException, SQLException {
    URI uri = extractURI( urlStr );
    if ( !"file".equalsIgnoreCase( uri.getScheme() ) ) {
      throw new SQLException( "Not 'file' scheme: " + uri );
    }
    if ( uri.getAuthority() != null ) {
      throw new SQLException( "Must have null 'authority' part: " + uri );
    }
    return uri.getPath();
  }
  
  private URI extractURI( String urlStr ) throws IOException {
    try {
      String prefix = "hsqldb:";
      int skip = urlStr.indexOf( prefix );
      return new URI( urlStr.substring( skip + prefix.length() ) );
    } catch ( URISyntaxException caught ) {
      IOException rethrown = new IOException();
      rethrown.initCause( caught );
      throw rethrown;
    }
  }
  
  /** Stops monitoring the DB, if active.
   */ 
  public synchronized void halt() {
    if ( miscStmt != null ) {
      try {
        // Restores the rollover size that start() disabled, given in whole megabytes.
        miscStmt.executeUpdate( "SET LOGSIZE " + ( logMax / ( 1024L * 1024L ) ) );
      } catch ( SQLException caught ) {
        // Ignore; shouldn't happen.
      }
      try {
        miscStmt.close();
      } catch ( SQLException ignored ) {
        // Ignore.
      }
    }
    miscStmt = null;
    
    monitoredDB = null;
    monitoredLog = null;
    monitoredBasepath = null;
  }
  
  //----------------------------------------------------------------------
  
  /** Returns # of bytes of log-growth once elapsedMillis have passed.  Does not cause
   * pending changes to be flushed to disk.
   */
  public int estimate( int elapsedMillis ) throws IOException {
    // Returns 0 until elapsedMillis have passed since the last mark. After that it returns the log
    // growth since the mark, without flushing.
    if ( System.currentTimeMillis() < ( lastMillis + elapsedMillis ) ) {
      return 0;
    }
    return logGrowth( logLen() );
  }
  
  private int logGrowth( long logSize ) throws IOException {
    long growth = ( logSize - lastMark );
    if ( growth < 0 ) {
      throw new LogException( "Log-file unexpectedly shrunk by: " + growth, null );
    }
    // Clamped so that a log over 2 GB beyond the mark still fits in the int result.
    if ( growth > Integer.MAX_VALUE ) {
      growth = Integer.MAX_VALUE;
    }
    return (int) growth;
  }
  
  /**
   * Matches the size test in capture(), but does not know about forceCheckpoint.
   */
  public boolean expectCaptureWillCheckpoint() {
    if ( logLen() > logMax ) {
      return true;
    }
    return false;
  }
  
  /** Captures the current changes-made file, flushes the database to checkpoint.
   * Throws LogException if flushing the log fails.
   */
  public void capture( File captureFile, boolean forceCheckpoint ) throws IOException, SQLException {
    // Taking the mark sets the flush delay to zero; both branches of the finally block restore it.
    long logMark = logMark();
    boolean success = false;
    try {
      long span = logMark - lastMark;
      if ( span < 0 ) {
        throw new LogException( "Log-file unexpectedly shrunk by: " + span, null );
      }
      // Copies exactly the bytes between the previous mark and the new one.
      captureToFile( captureFile, lastMark, span );
      
      if ( forceCheckpoint || logMark > logMax ) {
        monitoredDB.checkpoint( false );
        // A checkpoint rewrites the log, so the next mark is its length afterwards rather than the
        // length before.
        logMark = logLen();
      }
      
      success = true;
    } finally {
      if ( success ) {
        resume( logMark );
      } else {
        // On failure the mark does not move, so the next capture covers the same bytes again.
        logResume();
      }
    }
  }
  
  private void captureToFile( File captureFile, long offset, long span ) throws IOException {
    RandomAccessFile in = new RandomAccessFile( monitoredLog, "r" );
    in.seek( offset );
    
    try {
      OutputStream out = new FileOutputStream( captureFile );
      try {
        // If wrapping in GZIP fails, the bare file stream is closed here, because the outer
        // finally only closes the input.
        out = captureOut( out, span );
      } catch ( IOException caught ) {
        try {
          out.close();
        } catch ( IOException ignored ) {
          // Ignore; the original failure is rethrown.
        }
        throw caught;
      }
      try {
        byte[] buf = writeBuf;
        int size;
        for ( ;
              span > 0;
              span -= size ) {
          size = (int) Math.min( buf.length, span );
          // Reads at most min(16384, remaining span) bytes at a time; a negative count means the
          // log ended early.
          size = in.read( buf, 0, size );
          if ( size < 0 ) {
            break;
          }
          out.write( buf, 0, size );
        }
        // A span still above zero means the log held fewer bytes than the mark promised, and the
        // capture file is incomplete.
        if ( span != 0 ) {
          throw new EOFException( "Unexpected EOF: " + span + " log-bytes not captured" );
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
  
  private OutputStream captureOut( OutputStream out, long span ) throws IOException {
    if ( threshold < 0 ) {
      // A negative threshold disables compression.
      return out;
    }
    // With the default of 512, a 300-byte span is copied as is and a 2000-byte span is gzipped.
    if ( span < threshold ) {
      return out;
    } else {
      return new GZIPOutputStream( out );
    }
  }
  
  public void captureAll( File captureFile ) throws IOException {
    // The mark is taken before zipping, so after success the next incremental capture starts from
    // that length.
    long logMark = logMark();
    boolean success = false;
    
    try {
      OutputStream out = new FileOutputStream( captureFile );
      out = new BufferedOutputStream( out, 16384 );
      ZipOutputStream zipOut = new ZipOutputStream( out );
      zipOut.setMethod( ZipOutputStream.DEFLATED );
      
      try {
        // Entries go in this order. Any file that does not exist is skipped by zipAdd.
        zipAdd( zipOut, ".backup" );
        zipAdd( zipOut, ".script" );
        zipAdd( zipOut, ".properties" );
        zipAdd( zipOut, ".log" );
      } finally {
        try {
          zipOut.finish();
        } finally {
          zipOut.close();
        }
      }
      
      success = true;
    } finally {
      if ( success ) {
        resume( logMark );
      } else {
        logResume();
      }
    }
  }
  
  private void zipAdd( ZipOutputStream zipOut, String suffix ) throws IOException {
    File file = new File( monitoredBasepath + suffix );
    if ( !file.isFile() ) {
      return;
    }
    
    if ( DEBUG ) {
      System.err.println( " + capturing: " + file );
    }
    // Each entry is named "recovering" plus the suffix, for example "recovering.script".
    String zipName = "recovering" + suffix;
    InputStream in = new FileInputStream( file );
    try {
      // The previous entry is closed by putNextEntry or finish, so no explicit closeEntry is
      // needed.
      zipOut.putNextEntry( new ZipEntry( zipName ) );
      writeAll( in, zipOut );
    } finally {
      in.close();
    }
  }
  
  private void writeAll( InputStream in, OutputStream out ) throws IOException {
    byte[] buf = writeBuf;
    int size;
    while ( true ) {
      size = in.read( buf );
      if ( size < 0 ) {
        break;
      }
      out.write( buf, 0, size );
    }
  }
  
  //----------------------------------------------------------------------
  
  private long logLen() {
    return monitoredLog.length();
  }
  
  /**
   * Records the new mark, restores the flush delay, then stamps the time that estimate() counts
   * from.
   */
  private void resume( long mark ) throws IOException {
    lastMark = mark;
    logResume();
    lastMillis = System.currentTimeMillis();
  }
  
  private long logMark() throws IOException {
    try {
      // disable the log-flush timer
      miscStmt.executeUpdate( "SET WRITE_DELAY 0" );
      return logLen();
    } catch ( SQLException cause ) {
      throw new LogException( "Log-flush failed", cause );
    }
  }
  
  private void logResume() throws IOException {
    try {
      miscStmt.executeUpdate( writeDelaySQL );
    } catch ( SQLException cause ) {
      throw new LogException( "Log-flush failed", cause );
    }
  }

}
