/*
 * Performs the Mac self-update: it validates the zip archive and the target bundle, unpacks the
 * archive with ditto into a new expand-dir, and starts a generated bash script that waits for this
 * process to exit and then swaps the bundle's Contents. spawnUpdater drives that sequence, and
 * checkAppToReplace decides whether the script runs with privileges through the authorization
 * library or as an ordinary child process. The one shared Task serves pid() and expandForSwap in
 * turn. The PID and the Authorization are created lazily and kept for the object's life, so a
 * preauthorizeUser call made earlier is reused when spawning.
 */
package com.tornetia.selfupdate;

import ixmeza.authkit.Authorization;
import ixmeza.authkit.Privilege;
import ixmeza.authkit.UnauthorizedCancellation;
import ixmeza.authkit.imp.macosx.MacOSXAuthorization;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Mac specific implementation of the self-update spawner.
 * 
 */
class Updater
{
  /**
   * Interpreter for both the PID query and the update script; it is also the executable the
   * privilege in preauthorizeUser is made for.
   */
  private static final String BASH      = "/bin/bash";
  
  //---------------------------------------------------------------------------------
  // Class Member Properties
  //---------------------------------------------------------------------------------
  
  private Task            task  = new Task( -1 );
  /**
   * Cached PID of this process, filled on the first pid() call and reused after that.
   */
  private Number          pid;
  /**
   * Created on first need by makeAuth and kept, so a preauthorized session is the same one spawn
   * later executes with.
   */
  private Authorization   auth;
  
  //---------------------------------------------------------------------------------
  // Construction, Initialization, Disposal, and Nullification
  //---------------------------------------------------------------------------------
  
  protected Updater()
  {
  }
  
  //---------------------------------------------------------------------------------
  // Operations
  //---------------------------------------------------------------------------------
  
  protected void preauthorizeUser() throws Exception
  {
    try {
      // Makes sure the shared Authorization exists before asking for a privilege; a load failure
      // arrives here already wrapped as AuthFailedException.
      makeAuth();
      
      // The privilege names /bin/bash, the same first element of the command array that spawn
      // later runs privileged.
      Privilege   privilege = auth . makeExecPrivilege( BASH );
      
      auth . preauthorize( privilege );
      
    } catch ( final UnauthorizedCancellation why ) {
      // Callers can still catch this as AuthFailedException, since AuthCancelledException is its
      // subclass.
      throw new AuthCancelledException( "Authentication cancelled" , why );
      
    } catch ( final SecurityException why ) {
      throw new AuthFailedException( "Authentication failed" , why );
      
    }
    
  }
    
  private void makeAuth() throws AuthFailedException
  {
    // Returns early once created, so repeated calls reuse one Authorization.
    if ( auth != null )
    {
      return;
      
    }
    
    try {
      auth  = new MacOSXAuthorization();

      // Queried right after construction so a failure to load or use the library surfaces inside
      // this catch and is converted.
      auth . getCapabilities();
      
    } catch ( final Exception why ) {
      throw new AuthFailedException( "Can't load or create authorization" , why );
      
    }
    
  }
  
  
  /**
   * Checks the archive and the app to replace, expands the archive into
   * the expand-dir, and spawns a bash process that waits for this process
   * to terminate, swaps the app's contents, and relaunches it.
   * The process is spawned privileged when the app isn't writable.
   * The expand-dir is deleted if anything fails before the spawn.
   * 
   * @see  #preauthorizeUser
   */
  protected void spawnUpdater(File expandDir, File archiveFile, File appToReplace, File aLogFile)
    throws Exception
  {
      // Archive, app and log are checked before the expand-dir exists, so a failing check leaves
      // nothing on disk to clean up.
      checkArchiveFile( archiveFile );
      
    boolean   spawnPrivileged = checkAppToReplace( appToReplace );
    
      aLogFile  = checkLogFile( aLogFile );

    // True only between creating the expand-dir and a successful spawn; an exception in that
    // window makes the finally block remove the dir.
    boolean   deleteExpandDir = false;
    
    try {
      makeExpandDir( expandDir );
      
      deleteExpandDir = true;
      
      File      swapApp           = expandForSwap( archiveFile, expandDir );
      
      String[]  cmds              = buildCommands( appToReplace, swapApp, expandDir, aLogFile );
      
      spawn( spawnPrivileged , cmds );
      
      // Cleared once spawn returns, because the spawned script now holds the expand-dir and
      // removes it with its own rm -fR "$kswap" steps.
      deleteExpandDir = false;
      
    } finally {
      if ( deleteExpandDir )
      {
        deleteAll( expandDir );
        
      }
      
    }
    
  }
  
  protected synchronized Number pid() throws IOException
  {
    // Runs a throwaway shell once, and $PPID in that shell is this process's PID. For example, if
    // this process is 4242, the shell prints "4242" and a newline, which trim() turns into 4242.
    if ( pid == null )
    {
      // The parent of the spawned shell is this process.
      
      task.start( new String[]{ BASH , "-c" , "echo $PPID" } );
      
      // With delimiter -1 no character ever matches, so next() returns the whole stdout up to end
      // of stream, trailing newline included.
      String    pidStr = task.next();
      
      int       code   = task.status( true );
      
      if ( code != 0  )
      {
        throw new IOException( "Bad status: " + code + ", pid: " + pidStr );
        
      }
      
      // A null or non-numeric pidStr throws here, so nothing is cached in that case.
      pid = new Long( pidStr.trim() );
      
    }
    
    return pid;
    
  }
  
  private void deleteAll( File dir ) throws IOException
  {
    Task  task1 = new Task( -1 );
    
    // Uses its own Task instead of the shared one; rm normally writes nothing to stdout, so the
    // exit status alone decides success.
    task1 . start( new String[]{ "rm" , "-fR" , dir.getAbsolutePath() } );
    
    String    errMsg  = task1.next();
    
    int       code    = task1.status( true );
    
    if ( code != 0 )
    {
      throw new IOException( "Bad status: " + code + ", message: " + errMsg );
      
    }
    
  }
  
  private void makeExpandDir( final File expandDir ) throws IOException
  {
    // Refusing an existing dir means the cleanup in spawnUpdater only deletes a directory this
    // call created.
    if ( expandDir . exists() )
    {
      throw new IOException( "expandDir already exists: " + expandDir );
      
    }
    
    if ( ! expandDir . mkdir() )
    {
      throw new IOException( "Can't create expandDir: " + expandDir );
      
    }
    
  }
  
  private void checkArchiveFile( final File archiveFile ) throws IOException
  {
    // Opening as a zip makes a non-zip file fail here with an IOException; an archive with no
    // entries is rejected just below.
    ZipFile   zip = new ZipFile( archiveFile );
    
    try {
      if ( zip.size() < 1 )
      {
        throw new ZipException( "Bad zipfile: " + archiveFile );
        
      }
    
    } finally {
      zip.close();
      
    }
    
  }
  
  private File checkLogFile( File aLogFile )
  {
    if ( aLogFile != null )
    {
      return aLogFile;
      
    }
    
    // A missing log becomes /dev/null, so the script's output redirection always has a target.
    return new File( "/dev/null" );
    
  }
    
  /**
   * Returns true when a write-test file can't be created in the app-bundle,
   * so replacing it needs privileges.
   */
  protected boolean checkAppToReplace( final File appToReplace )
    throws IOException
  {
    if ( ! appToReplace.isDirectory() )
    {
      throw new IOException( "Must be an app-bundle: " + appToReplace );
      
    }

    // A bundle is taken to be a directory with a Contents subdirectory, which is the part the
    // script later swaps.
    File    tmp = new File( appToReplace , "Contents" );

    if ( ! tmp.isDirectory() )
    {
      throw new IOException( "Must be an app-bundle: " + appToReplace );
      
    }
    
    boolean   amDeity = false;
    
    tmp = new File( appToReplace, ".writeTest" );
    
    try {
      // createNewFile is atomic: true means this call made the probe, and false means a .writeTest
      // file already existed. An IOException is read as no write access, so privileges are needed.
      amDeity = tmp.createNewFile();
      
    } catch ( IOException fail ) {
      return true;
      
    }
    
    if ( ! amDeity )
    {
      throw new IOException( "Could not create exclusive file: " + tmp );
    
    }
    
    // The probe must not stay in the bundle; failing to delete it is an error rather than a sign
    // that privileges are needed.
    if ( ! tmp.delete() )
    {
      throw new IOException( "Can't modify app: " + appToReplace );
      
    }
    
    return false;
    
  }
  
  /**
   * <p>It is an error if the target dir has any app in it,
   * and the first file that ends-with-app wins.
   * 
   */
  private File expandForSwap( final File archiveFile , final File expandDir )
    throws IOException
  {
    // Checked before expansion so an app already in the dir can't be taken for the one from the
    // archive.
    String      theApp = scanForApp( expandDir );
    
    if ( theApp != null )
    {
      throw new IOException( "Unexpected app: " + theApp + " in expand dir: " + expandDir );
      
    }
    
    String[]    cmds = new String[]{ "/usr/bin/ditto"
                                   , "-x"
                                   , "-k"
                                   , archiveFile.getAbsolutePath()
                                   , expandDir.getAbsolutePath()
                                   };
    
    // -x -k extracts a zip archive into expandDir; stderr is read because ditto reports errors
    // there.
    task . start( true , cmds );
    
    // Reads stderr until ditto closes it.
    
    String      errMsg = task.next();
    
    // Waits for ditto to exit; on a nonzero status the stderr text read above goes into the
    // exception.
    int         code   = task.status( true );
    
    if ( code != 0  )
    {
      throw new IOException( "Copy failed: status " + code + " (" + errMsg + ")" );
      
    }
    
    // Since the dir held no app before ditto ran, the app found now came from the archive and
    // becomes the swap source.
    theApp  = scanForApp( expandDir );
    
    if ( theApp == null )
    {
      throw new IOException( "No app in expand dir: " + expandDir );
      
    }
    
    File    result  = new File( expandDir , theApp );
    
    return result;
    
  }
    
  private String scanForApp( final File expandDir )
  {
    String[]      list = expandDir.list();
    
    if ( list != null )
    {
      for ( int i = 0; i < list.length; ++i )
      {
        final String  item = list[ i ];
        
        // Case-insensitive, so Foo.APP matches; File.list gives no guaranteed order, so when
        // several apps are present, whichever comes first in the list is taken.
        if ( item.toLowerCase().endsWith( ".app" ) )
        {
          return item;
          
        }
        
      }
      
    }
    
    return null;
    
  }
  
  /**
   * <p>Builds the bash command that waits up to 30 secs for this process
   * to terminate, fixes ownership when running as root, moves the new
   * Contents into the app, relaunches it, and cleans up.
   * All output is appended to the log-file.
   * 
   */
  private String[] buildCommands( final File appToReplace
                                , final File newApp
                                , final File swapDir
                                , final File logFile
                                ) throws IOException
  {
    if ( ! appToReplace . isDirectory() )
    {
      throw new IOException( "Must be an app-bundle: " + appToReplace );
      
    }
    
    if ( ! newApp.isDirectory() )
    {
      throw new IOException( "Must be an app-bundle: " + newApp );
      
    }

    if ( ! swapDir.isDirectory() )
    {
      throw new IOException( "Must be a dir: " + swapDir );
      
    }
    
    File    theLog  = logFile != null ? logFile : new File( "/dev/null" );
    
    // A directory can't be the target of the >> redirection, so it is rejected here before
    // anything is spawned.
    if ( theLog . isDirectory() )
    {
      throw new IOException( "Log-file can't be a dir: " + theLog );
      
    }
    
    // Written into the script as kpid, the process it polls until that process exits.
    final Number  pid   = pid();
    // The script resets IFS and takes PATH from the system default path. It then checks kpid with
    // kill -0 every 0.5 s for up to 60 rounds (60 × 0.5 = 30 s). As root, it makes the new
    // Contents root:admin. The swap goes through $kapp/NEW: kdam is 1 before any move and 2 once
    // the new Contents is in NEW. It becomes 0 after the old Contents moves to WAS-Contents-$$ and
    // NEW becomes Contents, and then the app is reopened. A kdam above 1 then removes the whole
    // app.
    final String  cmdLine
      = new StringBuilder()
          .append( "IFS=' \t\n';"
                 + "  PATH=$(/usr/sbin/sysctl -n user.cs_path);"
                 + "  kapp="  )
          .append( quoted( appToReplace.getAbsolutePath() ) ) . append( ";  " )
          .append( "knew="  ) . append( quoted( newApp.getAbsolutePath() ) ) . append( ";  " )
          .append( "kswap=" ) . append( quoted( swapDir.getAbsolutePath() ) ) . append( ";  " )
          .append( "kpid="  ) . append( pid ) . append( ";  " )
          .append( "kwas=\"$kapp/WAS-Contents-$$\";  " )
          .append( "kin=\"$kapp/NEW\";  " )
          .append( "date; " )
          .append( "echo Updater process $$ started with uid $UID, euid $EUID; " )
          .append( "echo Waiting for process $kpid to terminate; " )
          .append( "for (( i=0; i < 60 && $kpid > 0; i++ )); do" )
            .append( "  kill -0 $kpid &>/dev/null || { kpid=0; break; } ;" )
            .append( "  sleep 0.5;  " )
            .append( "done;  " )
          .append( "echo Updater $$ waiting ended with $kpid; " )
          .append( "echo ' old: '$kapp; " )
          .append( "echo ' new: '$knew; " )
          .append( "if [ $kpid -ne 0 ]; " )
          .append( "then " )
            .append( "  echo \"NOT UPDATED: process $kpid hasn't terminated after 30 secs\" ; " )
            .append( "  echo ----- ; " )
            .append( "  rm -fR \"$kswap\" ; " )
            .append( "  exit 1; " )
            .append( "fi; " )
          .append( "kfail=0; " )
          .append( "if [ $EUID -eq 0 ]; " )
          .append( "then " )
            .append( "  echo Changing permissions, owner, and group of \"$knew/Contents\" ; " )
            .append( "  kfail=1; " )
            .append( "  chmod -RP ug-s,ug+rw,o-w \"$knew/Contents\" && " )
            .append( "    chown -RP root:admin \"$knew/Contents\" && " )
            .append( "    kfail=0 ; " )
            .append( "fi; " )
          .append( "if [ $kfail -ne 0 ]; " )
          .append( "then " )
            .append( "  echo \"NOT UPDATED: could not change permissions or ownership\" ; " )
            .append( "  echo ----- ; " )
            .append( "  rm -fR \"$kswap\" ; " )
            .append( "  exit 1; " )
            .append( "fi; " )
          .append( "echo 'Updating: '$kapp ; " )
          .append( "kdam=1; " )
            .append( "  [ ! -e \"$kin\" ] && " )
            .append( "  mv -f \"$knew/Contents\" \"$kin\" && " )
            .append( "  kdam=2 && " )
            .append( "  mv -f \"$kapp/Contents\" \"$kwas\" && " )
            .append( "  mv -f \"$kin\" \"$kapp/Contents\" && " )
            .append( "  kdam=0 && " )
            .append( "  echo 'Relaunch: '$kapp && " )
            .append( "  { /usr/bin/open \"$kapp\" & } ; " )
          .append( "rm -fR \"$kwas\" ; " )
          .append( "[ $kdam -ne 0 ] && echo NOT UPDATED: move failed; " )
          .append( "[ $kdam -gt 1 ] && echo DAMAGED APP: deleting original \"$kapp\" && " )
          .append( "    rm -fR \"$kapp\" ; " )
          .append( "rm -fR \"$kswap\" ; " )
          .append( "echo ----- " )
          .toString();
    
    // Wrapping the script in braces sends stdout and stderr of every step to the log, appended.
    final String  redirected = "{ " + cmdLine + " ; } >>" + quoted( theLog.getAbsolutePath() ) + " 2>&1 ;";
    
    
    // -u makes an unset variable an error; -p runs bash in privileged mode, so it reads no startup
    // file named by the environment and keeps the effective user ID.
    String[]    scriptCmds = new String[]
                { BASH
                , "-u"
                , "-p"
                , "-c"
                , redirected
                };
    
    return scriptCmds;
    
  }
  
  /*
   * Wraps the path in single quotes for bash, escaping any embedded single quotes.
   */
  private String quoted( String prefiltered )
  {
    // With no single quote inside, wrapping is enough, as nothing is expanded between single
    // quotes.
    if ( prefiltered.indexOf( "'" ) < 0 )
    {
      return "'" + prefiltered + "'";
      
    }
    
    StringBuffer    buff  = new StringBuffer( prefiltered.length() + 5 );
    
    buff.append( "'" );
    
    final int     len     = prefiltered.length();
    
    for ( int i = 0 ; i < len ; ++i )
    {
        final  char  c    = prefiltered.charAt( i );
        
               buff.append( c );
        
        // Each embedded quote closes the quoted run, then an escaped quote and a new opening quote
        // follow: a'b becomes 'a'\''b'.
        if ( c == '\'' )
        {
        	   buff.append( "\\''" );
        	    
        }
        
    }
    
    buff . append( "'" );
    
    return buff.toString();
    
  }
  
  private void spawn( boolean spawnPrivileged , final String[] scriptCmds )
    throws Exception
  {
    if ( spawnPrivileged )
    {
      // Reuses the Authorization from preauthorizeUser if that ran; otherwise it is created here.
      makeAuth();
      
      try {
      
        auth.execPrivileged( scriptCmds );
        auth.detach( true );
      
      } catch ( final UnauthorizedCancellation cause ) {
        throw new AuthCancelledException( "Authentication cancelled" , cause );
        
      } catch ( final Exception cause ) {
        // Any other failure of the privileged launch is reported as AuthFailedException, whatever
        // its cause.
        throw new AuthFailedException( "Authentication failed" , cause );
        
      }
    
    } else {
      // Delimiter 10 is newline. The task is started and not waited on, so this method returns
      // while the script waits for this process to exit.
      Task      theTask = new Task( 10 );
      
      theTask . start( scriptCmds );
      
    }
    
  }
  
} // class Updater
