package com.bj5.sess.bu;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.tornetia.selfupdate.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A class that just reads the config for an agent name, and then manages bjk's 
 * launch-agent plist app to enable timed opportunities for backup. The assumption 
 * is that if any backup-set is scheduled, we need the agent plist active and 
 * configured.
 *
 */
public class LaunchAgentMgr
{
	// true if a backup is currently scheduled, false if not, or null if undefined
	private static volatile Boolean priorState ;
	
	private final String agentName ;		// e.g. com.example.backup
	
    private static final String MARKER_JOB = "?JOB" ;	// replace with like "<string>com.foo.name</string>"
    private static final String MARKER_APP = "?APP" ;	// replace with like "<string>app-name</string>"
	
	
	/**
	 * Extract the current agent-name from configuration. Try not to fail,
	 * even if it ends up all messy.
	 */
	public LaunchAgentMgr ( )
	{
		// A missing key gives "", which makes manageAgent() a no-op.
		this( BJConfig.config().configStringForKey("bjkLaunchAgentName", "") ) ;
	}
	

	/**
	 * Try not to fail, even if it ends up all messy.
	 */
	private LaunchAgentMgr ( String name )
	{
		// The name is trimmed. A null name is kept as null.
		if (name != null) name = name.trim( ) ;
		agentName = name ;
	}
	
	
	/**
	 * If an agent name is configured, add or remove its launch-agent plist
	 * from the user's HOME library space, as needed, and (re)load or unload
	 * them from launchd accordingly. Do no logging or error-throwing if
	 * the agentName is empty or nil.
	 */
	public void manageAgent ( )
	{
		if ((agentName == null) || (agentName.length() == 0)) return ;
				
		boolean isScheduled = isAnyBackupScheduled( ) ;
		// priorState is static, so it is shared by all instances. The first call after class load
		// always acts; later calls act only when the schedule state flips.
		if ((priorState != null) && (priorState.booleanValue() == isScheduled))
		{
			BJLogger.addTrace( "agent", "unchanged: ".concat(String.valueOf(isScheduled)) ) ;
			return ;
		}
		
		// The state is recorded before acting. If enabling or disabling fails, nothing is retried
		// until the schedule state changes again.
		priorState = isScheduled ;
		try
		{
			if (isScheduled)
			{
				enableAgentPlist( ) ;
			}
			else
			{
				disableAgentPlist( ) ;			
			}
		}
		catch (Exception e)
		{
			String msg = "Error in controlling launch-agent. Scheduled backup may not occur." ;
			BJLogger.addException( e, msg ) ;
		}
	}


// ======================== private implementation ==================================== 
	
	/**
	 * Return true only if at least one BU Set is scheduled to
	 * execute. A scheduled BU Set is not deferred and has a non-nil
	 * time of next execution.
	 */
	private boolean isAnyBackupScheduled ( )
	{
		BJSettingsDB db =  BJSettingsDB.sharedInstance( ) ;
		for (BJdbBackupSet set : db.getAllBUSets( ))
		{
			// A deferred set, or one with no next-execution timestamp, does not count as
			// scheduled.
			if ((!set.getDeferAutoExec()) && (set.getNextExecTS() != null))
			{
				return true ;		// at least one set qualifies
			}
		}
		return false ;		// no schedule to run anything
	}
	
	
	/**
	 * Unload the agent and delete its plist. Raise an exception
	 * if the agent file exists but can't be deleted.
	 */
	private void disableAgentPlist ( ) throws IOException
	{
		BJLogger.addTrace( "agent", "### disableAgentPlist()" ) ;
		
		final File agentFile  = agentFile( ) ;
		// Unload uses the plist path, so it must run before the file is removed. launchctl's exit
		// code is not checked.
		launchctl( "unload", agentFile ) ;
		this.removeAgentFile( agentFile ) ;

	}
	
	
	/**
	 * Ensure the agent plist exists in the user's HOME library space, and
	 * then load or reload it into launchd.
	 * @throws IOException
	 */
	private void enableAgentPlist ( ) throws IOException
	{
		BJLogger.addTrace( "agent", "### enableAgentPlist()" ) ;
		
		final File	f  = agentFile( ) ;
		// The plist is rewritten on every enable, then loaded.
		this.writeAgentFile( f ) ;
		launchctl( "load", f ) ;
	}
	
	
	/**
	 * Return the LaunchAgents directory in the Library of HOME.
	 */
	private File agentDir ( )
	{
		return new File( BJFileUtil.userLibraryDir(), "LaunchAgents" ) ;
	}
	
	
	/**
	 * Return the plist file in the LaunchAgents directory in the
	 * Library of HOME, which maybe should exist.
	 */
	private File agentFile ( )
	{
		// For example, an agentName of "com.example.backup" gives "com.example.backup.plist".
		return new File( this.agentDir(), "".concat( agentName ).concat( ".plist" ) ) ;
	}
	
	
	/**
	 * Synchronously invoke launchctl(1) and return immediately to the caller,
	 * upon completion. Return the exit-code from launchctl.
	 */
	private int launchctl ( String verb, File f ) throws IOException
	{
		String[] cmdArray = { "/bin/launchctl", verb, f.getAbsolutePath() } ;
		BJLogger.addTrace( "agent", "launchctl ".concat( verb ).concat( " " ).concat( String.valueOf(f) ) ) ;
		
		int		exitCode = -1 ;
		Task t = new Task( -1 ) ;
		t.start( true, cmdArray ) ;
		String	output = t.next( ) ;
		exitCode = t.status( true ) ;

		BJLogger.addTrace( "agent", "launchctl says: " + output ) ;
		BJLogger.addTrace( "agent", "     exit-code: " + exitCode ) ;
		
		return exitCode ;
	}
	
		
	private void removeAgentFile ( File agentFile ) throws IOException
	{
		// A missing file is not an error. Only a failed delete of an existing file throws.
		if (agentFile.isFile() && !agentFile.delete())
		{
			throw new IOException( "Couldn't delete agent file: ".concat(String.valueOf(agentFile)) ) ;
		}
	}
	
	
	/**
	 * Each marker must be a whole array entry, because substitution compares entire lines. The
	 * schedule runs daily at 00:14.
	 */
	private static String[]	plistXML = {
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
		"<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">",
		"<plist version=\"1.0\">",
		"<dict>",
		" <key>Label</key>",
		MARKER_JOB,
			
		" <key>ProgramArguments</key>",
		" <array>",
		"   <string>/usr/bin/open</string>",
		"   <string>-b</string>",
		MARKER_APP,
		" </array>",
			
		" <key>StartCalendarInterval</key>",
		" <dict>",
		"   <key>Hour</key>   <integer>0</integer>",
		"   <key>Minute</key> <integer>14</integer>",		// every day at 00:14 am
		" </dict>",

		"</dict>",
		"</plist>"
	} ;
	
	
	/**
	 * Write the agentFile, replacing any existing one, with the configured name as
	 * the job label and the target bundle identifier as the app to open.
	 * On a write failure, delete the file and let the exception propagate.
	 */
	private void writeAgentFile ( File agentFile ) throws IOException
	{
		File parentDir = agentFile.getParentFile() ;
		// The mkdirs() result is ignored. The isDirectory() check decides.
		parentDir.mkdirs( ) ;
		if (!parentDir.isDirectory( ))
		{
			throw new IOException( "Must be a directory: ".concat(String.valueOf(parentDir)) ) ;
		}
				
		try
		{
	        // targetIdentifier() never returns null, so trim() is safe here.
	        String identifier = this.targetIdentifier().trim() ;
			
	        // substrings in the markers identify where identifiers, etc, are replaced
	        String replace_APP = "".concat("<string>").concat(identifier).concat("</string>") ;
	        String replace_JOB = "".concat("<string>").concat(agentName).concat("</string>") ;
			
			BJLogger.addTrace( "agent", "targetIdentifier: ".concat(identifier) ) ;
			BJLogger.addTrace( "agent", "         jobName: ".concat(agentName) ) ;
				
			OutputStream os = new FileOutputStream( agentFile ) ;
			// UTF-8 matches the encoding declared in the XML prolog.
			Writer w = new OutputStreamWriter( os, "UTF8" ) ;
			BufferedWriter out = new BufferedWriter( w ) ;
			try
			{
				for (String line : plistXML)
				{
					if ( MARKER_APP.equals( line ) ) 
					{
						line = replace_APP ;
					}
					else if ( MARKER_JOB.equals( line ) )
					{
						line = replace_JOB ;
					}	
					out.write( line ) ;
					out.newLine() ;
				}
			}
			finally
			{
				// Closing flushes the buffer. A close failure also reaches the catch, which
				// deletes the file.
				out.close( ) ;
			}
		}
		catch (IOException e)
		{
			// A partial plist is removed so it can't be loaded later.
			agentFile.delete( ) ;
			throw e ;
		}

	}
	
	
	/**
	 * Return bundle identifier of the target application from the core workspace.
	 * The value comes from the "CFBundleIdentifier" property.
	 * Return a best-guess value if the bundle can't be found.
	 */
	private String targetIdentifier ( )
	{			
		String vers = null ;

		Object got = CoreBridge.coreWorkspace( ).objectForInfoDictionaryKey( "CFBundleIdentifier" ) ; 
		if (got != null) vers = got.toString( ) ;
	
		if (vers != null) return vers ;

		// Fallback when the workspace gives no identifier.
		return "unknown.app.CFBundleIdentifier" ;
	}

}
