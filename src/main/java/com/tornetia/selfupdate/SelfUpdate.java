package com.tornetia.selfupdate;

import com.bj5.localsettings.BJUserDataDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A very Mac-specific implementation of self-update/replacement,
 * for any disk-resident application-bundle.
 * 
 * <p>This class replaces an application-bundle with another one,
 * unpacked from a zip archive.
 * The replacement is done by a spawned process that waits for the
 * current process ("self") to terminate, swaps the bundle's contents,
 * and relaunches the application.
 * 
 * <p>The application being updated must be an installed application-bundle.
 * 
 * <p>The archive is unpacked with "ditto -x -k archive dest".
 * The "ditto" utility is Mac-specific, so the implementation
 * is very Mac-specific.
 * 
 */
public class SelfUpdate
{
  /**
   * <p>Yields the PID of the current process.
   * 
   * @return  -- the PID of the current process.
   * 
   * @throws Exception
   * 
   * @see  #startUpdaterProcess
   */
  public static Number PID() throws Exception
  {
    // A fresh Updater has no cached PID, so each call spawns a new bash to look it up.
    Updater    tmp = new Updater();
    return tmp.pid();
    
  }
  
  //---------------------------------------------------------------------------------
  // Class Member Properties
  //---------------------------------------------------------------------------------
  
  private Updater         updater;
  private File            targetApp;
  private File            tempDir;
  private boolean         logsToFile;
  
  //---------------------------------------------------------------------------------
  // Construction, Initialization, Disposal, and Nullification
  //---------------------------------------------------------------------------------
  
  /**
   * <p>Creates a new object and prepares for a self-update process.
   * 
   * @param appToReplace  -- the application (bundle) to replace
   * 
   * @param tempDir  -- an optional location for the temporary-expansion directory.
   * In the case of {@code null}, or a non-writable directory,
   * the default is the "java.io.tmpdir" temp-dir.
   */
  public SelfUpdate(File appToReplace, File tempDir)
  {
    targetApp = appToReplace;
    
    // canWrite() is also false for a missing dir, so a nonexistent tempDir falls back too.
    if ( tempDir == null || ! tempDir.canWrite() )
    {
      tempDir = new File(System.getProperty("java.io.tmpdir"));
      
    }
    
    this.tempDir = tempDir;
    
    // One Updater per object, so its cached PID and authorization are reused across calls.
    updater = new Updater();
    
  }
  
  //---------------------------------------------------------------------------------
  // Operations
  //---------------------------------------------------------------------------------
  
  /**
   * <p>Yields the targeted application to replace.
   * 
   * @return   -- the app to replace
   * 
   * @see  #startUpdaterProcess
   */
  public File appToReplace()
  {
    return targetApp;
    
  }
  
  /**
   * <p>Lets the caller designate whether, during an update-run, if the log-file parameter
   * is {@code null}, the output is written into a default log-file
   * instead of being discarded.
   * 
   * @param  doesit  -- {@code true} to write into the default log-file.
   * 
   * @see  #startUpdaterProcess
   */
  public void setNullLogging(boolean doesit)
  {
    logsToFile  = doesit;
    
  }
  
  /**
   * <p>Yields true if the current user can't write into the application-bundle,
   * so that user authentication will be required to replace it.
   * 
   * @return {@code true} -- if user-authentication is needed, {@code false} if not.
   * 
   * @throws IOException -- if the application-file is not an app-bundle,
   * or a write-test file can't be created exclusively or deleted.
   * 
   * @see  #startUpdaterProcess
   * @see  #preauthorizeUser()
   */
  public boolean userNeedsAuthentication() throws IOException
  {
    // true means creating the write-test file failed with an IOException; a leftover .writeTest
    // file throws instead.
    boolean     result  = updater.checkAppToReplace(appToReplace());
    
    return result;
    
  }
  
  /**
   * <p>Allows the caller to perform user-authentication explicitly in advance of any
   * call to {@link #startUpdaterProcess}. Otherwise, the
   * attempt is deferred until the updater-process is spawned.
   * 
   * @throws Exception  -- if the operation cannot be completed.
   * The exception notes whether this is because the user couldn't prove authority,
   * or cancelled, or because of programmatic failure.
   * 
   * @see #startUpdaterProcess
   */
  public void preauthorizeUser() throws Exception
  {
    updater.preauthorizeUser();
    
  }
  
  /**
   * <p>Spawns a process which waits for this process to terminate,
   * then replaces the application from {@link #appToReplace()}
   * with the one in the archive, and relaunches it.
   * 
   * <p>Once this method returns, the application should quit.
   * If it hasn't terminated after 30 secs, the update is abandoned.
   * 
   * @param archiveFile   -- a zip archive containing the replacement app-bundle.
   * 
   * @param logFile   -- optionally {@code null}; if it isn't writable,
   * a file of the same name in the logs-dir is used.
   * 
   * @throws Exception   -- if anything goes wrong, including
   * failed or cancelled authentication.
   * 
   * @see  #preauthorizeUser()
   */
  public void startUpdaterProcess(File archiveFile, File logFile) throws Exception
  {
    // Arguments are evaluated left to right, so writableLog() runs, and may create the log file,
    // even if spawning then fails.
    updater.spawnUpdater(expandDir(), archiveFile, targetApp, writableLog(logFile));
    
  }

  /**
   * <p>Yields the PID for this running process.
   * 
   * @return  -- this PID, if it can be got successfully.
   * 
   * @throws IOException  -- if the helper shell didn't exit successfully.
   * 
   * @see  #PID()
   */
  public Number pid() throws IOException
  {
    return updater.pid();
    
  }
  
  //---------------------------------------------------------------------------------
  // Support
  //---------------------------------------------------------------------------------
  
  private File expandDir() throws IOException
  {
    // Relative to the working dir. canWrite() is false when it doesn't exist, so the usual result
    // is tempDir/x-swapX. spawnUpdater requires that this dir not exist yet.
    File      result  = new File("x-swapX");
    
    if (! result.canWrite())
    {
      result  = new File(tempDir, result.getPath());
      
    }
    
    return result;
    
  }
  
  private File writableLog(File logFile)
  {
    // A null log goes to the default log-file only after setNullLogging(true); otherwise output is
    // discarded.
    if (logFile == null)
    {
      if (logsToFile)
      {
        return fileInLogDir("");
        
      }
      else
      {
        return new File("/dev/null");
        
      }
      
    }
    
    try {
      // Append mode tests writability without truncating, but creates an empty file if none
      // existed.
      new FileOutputStream(logFile, true).close();
      
      return logFile;
      
    } catch (IOException legitCaseSkip) {
    }
    
    // Not writable: use the same leaf-name in the logs-dir.
    
    return fileInLogDir( logFile.getName() );
    
  }
  
  private File fileInLogDir(String theName)
  {
    // An empty name, from the null-log case, selects the default name software-update.log.
    if (theName == null || theName.length() == 0)
    {
      theName = "software-update.log";
      
    }
    
    File    logDir  = BJUserDataDirs . sharedInstance() . getLogsDir();
    
    if (logDir.isDirectory() && logDir.canWrite())
    {
      return new File(logDir, theName);
      
    }
    
    // Fall back to ~/Library/Logs.
    
    logDir  = new File(System.getProperty("user.home"), "Library/Logs");
    
    return new File(logDir, theName);
    
  }
  
} // class SelfUpdate
