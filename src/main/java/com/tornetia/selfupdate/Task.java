package com.tornetia.selfupdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A simple wrapper for a coarse-grained
 * {@link java.lang.Process} -- one process-at-a-time.
 * The process output can be read as delimited strings.
 * 
 * This object can be reused for different processes, one-at-a-time
 * (but not in-parallel).
 * 
 */
public class Task
{

  //---------------------------------------------------------------------------------
  // Class Member Properties
  //---------------------------------------------------------------------------------
  
  protected final int         delim;
  protected final String      encoding;
  
  /**
   * start() replaces both together; stop() may null the reader alone.
   */
  private BufferedReader      taskReader;
  private Process             taskProcess;
  
  //---------------------------------------------------------------------------------
  // Construction, Initialization, Disposal, and Nullification
  //---------------------------------------------------------------------------------
  
  /**
   * Create an idle task-object, decoding output as UTF8.
   * 
   * The data-as-strings is delimited by delimChar, or the end-of-stream.
   * A common example is "-1", for no delim, or '\n' for newline-delimited strings.
   * 
   */
  public Task(final int delimChar)
  {
    this( delimChar , "UTF8" );
    
  }
  
  /**
   * Create an idle task-object.
   * 
   * The data-as-strings is delimited by delimitChar, or the end-of-stream.
   * A common example is "-1", for no delim, or '\n' for newline-delimited strings.
   * 
   * @param delimitChar -- as detailed above.
   * 
   * @param encodingName -- a character-encoding, whose name is usable with
   *   {@link String#String(byte[], String)}.
   */
  public Task(final int delimitChar, final String encodingName)
  {
    // -1 never equals a char from read(), so with it each next() returns all remaining output.
    delim     = delimitChar;
    encoding  = encodingName;
    
  }
  
  //---------------------------------------------------------------------------------
  // Operations
  //---------------------------------------------------------------------------------
  
  /**
   * <p>Non-blocking query of the task-process for being
   * alive/still-working.
   * 
   * @return {@code true} if it's working, {@code false} if it's finished
   * or there is no task.
   */
  public boolean isAlive()
  {
    Process   process = taskProcess();
    
    if (process == null)
    {
      return false;
      
    }
    
    try {
      // exitValue() throws IllegalThreadStateException while the process runs, giving a
      // non-blocking liveness test.
      process.exitValue();
      
      return false;
      
    } catch (IllegalThreadStateException eureka) {
      return true;
      
    }
    
  }
  
  /**
   * <p>Query of the task-process's completion-status.
   * 
   * @param waitUntilDone   -- 
   *   {@code true} means wait for the process to finish.
   *   {@code false} means don't wait.
   * 
   * @return   -- the completed process's exit-status value.
   *   Negative values indicate no status:
   *   -1 means still running,
   *   -2 means the wait was interrupted,
   *   -3 means no task at all.
   */
  public int status(final boolean waitUntilDone)
  {
    return statusOf( taskProcess() , waitUntilDone );
    
  }
  
  /**
   * <p>Start a task's process and provide access to its
   * stdout, read as text delimited by {@link #delim}.
   * The text-data is formed using the decoder {@link #encoding}.
   * 
   * @param cmdArray   -- the process-command's array.<p>
   * 
   * @throws IOException   -- if there is a problem starting the process.
   */
  public synchronized void start(final String[] cmdArray)
    throws IOException
  {
    start( false , cmdArray );
    
  }
  
  /**
   * <p>Start a task's process.
   * This optionally supplies the stderr output,
   * else you get stdout.
   * This is otherwise the same as {@link #start(String[])}.
   * 
   * @param cmdArray   -- the process-command's array.<p>
   * 
   * @throws IOException   -- if there is a problem starting the process,
   * or the task is still busy.
   */
  public synchronized void start(final boolean readErrOut, final String[] cmdArray)
    throws IOException
  {
    // Only a live process is refused; a finished one is simply replaced.
    if ( isAlive() )
    {
      throw new IOException( "Task is busy: " + taskProcess );
      
    }
    
    // Closed and cleared first, so a failed exec leaves no stale process or reader behind.
    if ( taskReader != null )
    {
      taskReader.close();
      
    }
    
    if ( taskProcess != null )
    {
      taskProcess.getInputStream().close();
      taskProcess.getErrorStream().close();
      
    }
    
    taskProcess = null;
    taskReader  = null;
    
    Process   proc    = exec( cmdArray );
    
    // The process gets no input.
    proc.getOutputStream().close();
    
    Reader    reader  = new InputStreamReader( dataStream( proc , readErrOut ), encoding );
    
    taskProcess = proc;
    taskReader  = new BufferedReader( reader );
    
  }
  
  /**
   * <p>Blocking-yield of the next fragment of data-string from the active
   * task, as delimited.
   * 
   * @return -- the delimited data-string, or {@code null} if there is no reader,
   * or the end of stream was reached with no data.
   * 
   * @throws IOException -- if there are IO-problems
   * reading the output.
   */
  public String next()
    throws IOException
  {
    return next( resultReader() , delim );
    
  }
  
  /**
   * <p>Stops a running process, forcing it dead,
   * discarding the reader, and then consuming
   * any remaining stderr and stdout output.
   * 
   * Queries of the {@link #status} can operate safely even
   * after stopping the process.
   * 
   */
  public synchronized void stop()
  {
    // Nothing happens for no task or a finished one, and the reader is then kept.
    if ( ! this.isAlive() )
    {
      return;
      
    }
    
    taskProcess.destroy();
    
    // Dropped before draining, so next() returns null rather than reading the killed process's
    // output.
    discardReader();
    
    try {
      // Drained after destroy(); read failures are ignored because the process is already being
      // killed.
      consume( taskProcess.getErrorStream() );
      consume( taskProcess.getInputStream() );
      
    } catch ( final Exception ignored ) {
    }
    
  }
  
  //---------------------------------------------------------------------------------
  // Support
  //---------------------------------------------------------------------------------
  
  /**
   * The last-started process, or null.
   */
  protected synchronized Process taskProcess()
  {
    return taskProcess;
    
  }
  
  /**
   * The exit-status of the process, or a negative value as described in {@link #status}.
   */
  protected int statusOf(final Process operand, final boolean waitUntilDone)
  {
    // Negative codes: -3 no task, -2 interrupted wait, -1 still running.
    if ( operand == null )
    {
      return -3;
      
    }
    
    if ( waitUntilDone )
    {
      try {
        // Blocks until exit. On interruption the thread's interrupted flag is left cleared.
        return operand.waitFor();
        
      } catch ( final InterruptedException why ) {
        return -2;
        
      }
      
    }
    
    try {
      return operand.exitValue();
    
    } catch ( final IllegalThreadStateException eureka ) {
      return -1;
      
    }
    
  }
  
  /**
   * <p>Provides process-creation for testing.
   * 
   * @param cmdArray   -- the process-command's array.<p>
   * 
   * @throws IOException  -- if there is a problem creating the process-instance.
   */
  protected Process exec(final String[] cmdArray)
    throws IOException
  {
    // Overridable so tests can supply their own Process.
    return Runtime.getRuntime().exec( cmdArray );
    
  }
  
  protected InputStream dataStream(final Process operand, final boolean readErrNotOut)
    throws IOException
  {
    // The stream not read is drained on its own thread, so a full pipe can't block the process.
    final InputStream   other   = readErrNotOut ? operand.getInputStream() : operand.getErrorStream();
    
    Thread    drain   = new Thread()
    {
      public void run()
      {
        try {
          consume( other );
          
        } catch ( final IOException ignored ) {
        }
        
      }
    };
    
    drain.setDaemon( true );
    drain.start();
    
    if ( readErrNotOut )
    {
      return operand.getErrorStream();
      
    }
    
    return operand.getInputStream();
    
  }
  
  /**
   * The reader for the last-started process, or null
   * if none was started or it was discarded by {@link #stop()}.
   */
  protected synchronized BufferedReader resultReader()
  {
    return taskReader;
    
  }
  
  /**
   * Reads up to the delimiter or the end of stream.
   * Returns null for a null reader, or when the end of stream is reached
   * with no data.
   */
  protected String next(final Reader sourceReader,
                        final int delimEndCharCode)
    throws IOException
  {
    if ( sourceReader == null )
    {
      return null;
      
    }
    
    // Locking the reader keeps concurrent next() calls from interleaving characters of one
    // fragment.
    synchronized ( sourceReader )
    {
      final StringBuffer     tmp = new StringBuffer();
      int                    c;
      
      // With delim '\n' the delimiter is dropped: "ab\ncd" yields "ab", then "cd", then null.
      while ( (c = sourceReader.read()) >= 0 )
      {
        if ( c == delimEndCharCode )
        {
          return tmp.toString();
          
        }
        
        tmp . append( (char) c );
        
      }
      
      // A tail without a delimiter is still returned; only an empty tail gives null. "\n\n" yields
      // "" twice, then null.
      return tmp.length() == 0 ? null : tmp.toString();
      
    }
    
  }
  
  /**
   * Drops the current reader, so {@link #next()} yields null.
   */
  protected synchronized void discardReader()
  {
    taskReader  = null;
    
  }
  
  /**
   * Reads and discards the stream until its end.
   */
  protected void consume(final InputStream operand)
    throws IOException
  {
    // Returns only at end of stream, so this blocks until the process closes the stream.
    final byte[] b = new byte[ 512 ];
    
    while ( operand.read( b ) >= 0 ) {
    }
    
  }
  
} // class Task
