package com.bj5.core;

import com.bj5.bridge.CoreBridge;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/*** Writes time-stamped lines to the application's log file. ***/
	
final public class BJLogger {
	
	private final static int MIN_LOG_SIZE_MB = 1;  /** smallest allowed Maximum Log Size, in MB **/
	
/* ===== class state ===== */
	
	private static File cvLogsDir = null;
	
	private static PrintWriter cvPrintWriter = null;
	private static DateFormat cvDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static String cvFileNameActive = null;
	
	/*** If true, exceptions are logged with full stack traces rather than a single line. ***/
	
	private static boolean cvFullExceptions = true;
	
	private static boolean cvStackTraceToBJLog = false;
	
	private static boolean isTraceActive = false;
	
	private static boolean didSpecialSetup = false;
	
	private final static long MB = BJConstants.MB;
	

/* -- -- */
	
	private static void doSpecialSetup() {
		
		// Runs once, from the first doInit(); later changes to these properties are ignored.
		final String mDateFmt = System.getProperty("log.dateformat");  /** a SimpleDateFormat pattern **/
		
		if (mDateFmt != null) cvDateFormat = new SimpleDateFormat(mDateFmt);
		
		isTraceActive = Boolean.getBoolean("log.trace");  /** boolean, just on/off **/
		didSpecialSetup = true;
		
		// Order matters: tracing sets the default, then "brief" turns full off, and "full" comes
		// last so it wins when both are set.
		cvFullExceptions = isTraceActive;  /** default to full exceptions when tracing **/
		
		if (Boolean.getBoolean("log.exceptions.toBJLog")) {
			cvStackTraceToBJLog = true;
		} 
		
		if (Boolean.getBoolean("log.exceptions.brief")) {
			cvFullExceptions = false;
		}
		if (Boolean.getBoolean("log.exceptions.full")) cvFullExceptions = true;
		
	}

	
/*** Prepares the logs directory and opens the log file for appending.

@return Whether the initialization succeeded.
*/
	public static boolean doInit() {
		
		if (! didSpecialSetup) doSpecialSetup();
		
	    File lvLogsDir = BJUserDataDirs.sharedInstance().getLogsDir();
	    
	    if (lvLogsDir == null) {  /** unlikely **/
	    	
	    	System.out.println("BJLogger.doInit() reported the Logs Directory object was null.");
	        return false;
	        
	    }
	    
	    /** if the directory hasn't been created yet for logs, make it now and then grab a reference to it **/

	    if (! lvLogsDir.exists()) {
	        
	    	boolean lvSuccess = lvLogsDir.mkdirs();
	        
	        if (! lvSuccess) {
	        	
	        	System.out.println("BJLogger.doInit() could not create "+ lvLogsDir.getAbsolutePath());
	            return false;
	            
	        }
	        
	        // Tells the workspace about the new folder only when it was actually created here.
	        CoreBridge.coreWorkspace().noteFileSystemChangedAtPath(lvLogsDir.getAbsolutePath());
	        
	    }
	    
	    // Checked after the mkdirs branch: a file with this name makes exists() true, so mkdirs is
	    // skipped and this test catches it.
	    if (lvLogsDir.isFile()) { //a file exists with the name expected for the logs dir
	        
	    	System.out.println("BJLogger.doInit() reported the Logs Directory is a file but should be a folder.");
	        return false;
	        
	    }
	    
		cvLogsDir = lvLogsDir;
		// cvLogsDir and cvFileNameActive must be set before setupOutputStream, which builds the
		// file from both.
		cvFileNameActive = BJConfig.getCriticalParam("bjkLogName").toString();
	    
        if (! setupOutputStream(true)) return false;  	/*** append mode (truncate done in another function) ***/
         
        return true;

	}
	
	/*** Traces free, used, total and max memory in MB under the "Memory" trace key. ***/
	
	public static void traceMemoryUsage() {
					   
	    Runtime rt = Runtime.getRuntime();
    
		// Each figure is truncated to whole MB before the subtraction. Example: total 63.9 and
		// free 20.5 give 63, 20 and used 43.
		long mTotal = rt.totalMemory()/MB;
		long mFree = rt.freeMemory()/MB;
		long mUsed = mTotal - mFree;  /*** derived value, worth showing ***/
    	long mMax = rt.maxMemory()/MB;

		String mMsg = ( "   "+mFree+" MB free + "+mUsed+" MB used = "+mTotal+" MB total, "+mMax+" MB max" );

		addTrace("Memory",mMsg);
		
	}

	public static boolean isFullExceptions() { return cvFullExceptions; }
	
	/*** Logs the exception in full or brief form, depending on cvFullExceptions. ***/
	
	public static void addException(Throwable pEx, String pMsg) {
		if (cvFullExceptions) addFullException(pEx,pMsg);
		else addBriefException(pEx,pMsg);
	}
	
	
	public static void addBriefException(Throwable pEx, String pMsg) {
		if (pMsg == null) pMsg = "Caught";
		final String mLine = pMsg + ": " + pEx;   /*** just append with a colon and space ***/
		addLine(mLine);
	}

	/*** Logs the summary and the exception with its stack trace.  If cvStackTraceToBJLog is set, the stack
	     trace goes into the log; otherwise it is printed to System.err.
	     @param pEx the Throwable to log; if null, only pSummary is logged.
	     @param pSummary an optional brief summary of what appears to have happened.
	 ***/
	
	public static void addFullException(Throwable pEx, String pSummary) {		
		
			if ( pEx == null ) {
				if (pSummary != null) addLine(pSummary);
			}
			else if (cvStackTraceToBJLog) {
	
				final StringWriter mSlw = new StringWriter();
			 	final PrintWriter mAPw = new PrintWriter(mSlw);
			 	
				if (pSummary != null) mAPw.println(pSummary);
			 	pEx.printStackTrace(mAPw);
		 	
				mAPw.flush();
	
				final String mLine = mSlw.toString();
				
				addLine(mLine);
				
			} 
			else {	/** default system-stream path **/
				
				if (pSummary != null) {
					
					addLine(pSummary);
		     		System.err.println(pSummary);
					
				}

				addLine(pEx.toString());
				
				pEx.printStackTrace();

				System.err.flush(); 
				
			}
			
	}
	
	public static boolean willTrace(String pBracket) {
		if (! isTraceActive) return false;
		else {
			if (pBracket == null) return true;
			// Two switches are needed: log.trace, plus log.trace.<key> for a named key. A null key
			// traces whenever log.trace is on.
			return (Boolean.getBoolean("log.trace."+pBracket));  /*** BJTest not used here ***/
		}
	}	
	
	/*** Logs the text if tracing is enabled for the given key. ***/
	
	public static void addTrace(String pBracket, String pTrace) {
		if (willTrace(pBracket)) addLine("## TRACE "+pBracket+" "+pTrace);
	}
	
	/*** check if a non-null print-writer is ready for use. ***/
	
	public static boolean isActive() {
		return (cvPrintWriter != null);
	}

	/**
	 Adds a time-stamped line to the log; synchronized to keep lines in order.
	 @param pNewLine the text, or null for just a println()
	*/
		
	public static synchronized void addLine(String pNewLine) {
	      
		// Synchronized on the class so lines from different threads do not interleave. Requires
		// doInit() to have opened the writer.
		if (pNewLine == null) cvPrintWriter.println();
		else {
			Date mRightNow = new Date();
			cvPrintWriter.println(cvDateFormat.format(mRightNow)+" "+pNewLine);
		}
				
	}  
	
	/**
	 This is all about letting the user control the active log.
	@return the log's contents, or null if the log file couldn't be opened.
	*/	
	
	public static String getLogContents() {
		
		// Flushed first so the lines written most recently appear in the text read back.
		if (cvPrintWriter != null) cvPrintWriter.flush();
		
		File mLogFile = new File(cvLogsDir, cvFileNameActive);
	
		FileReader fr = null;
	    
	    try {
	        fr = new FileReader(mLogFile);  //open for reading
	    
	    } catch (FileNotFoundException fnfEx) {
	    
	        addLine("BJLogger.getLogContents() reported FileNotFoundException for:  "+mLogFile.getAbsolutePath());
	        return null;
	        
	    }
	    
	    BufferedReader in = new BufferedReader(fr);
	    
	    StringBuffer mBuff = new StringBuffer("");
	    
	    try {
	        
	        String mRawLine;
	        
	        while ((mRawLine = in.readLine()) != null) {
	            
	        	// Line endings come back as "\n", whatever the file used.
	        	mBuff.append(mRawLine).append("\n");
	        }
	        
	    } catch (IOException ioex) {
	    	addLine("BJLogger.getLogContents() reported IOException (1).");
	    }
	    
	     
	    try {
	        fr.close();
	        in.close();
	    } catch (IOException ioex) {
	    	addLine("BJLogger.getLogContents() reported IOException (2).");
	    }
	    
	    return mBuff.toString();

	}

	/**
	 This is all about letting the user control the active log.
	@return whether the info was successfully cleared out
	**** reopen the file, with truncate (i.e. we specify FALSE for the boolean append
	    parameter to FileWriter() ***
	*/
		
	public static boolean clearLogContents() {
		
		boolean lvSuccess = false;
		
        if (cvPrintWriter != null) cvPrintWriter.flush();
		
        // Closes with no truncation, then reopens with append false, leaving the file empty.
        closeFile(false);
		lvSuccess = setupOutputStream(false);  // truncate mode
		
		return lvSuccess;
	}
	
    private static boolean setupOutputStream(boolean pAppend) {

        File mLogFile = new File(cvLogsDir, cvFileNameActive);
    
		try {

        	FileWriter out = new FileWriter(mLogFile.getAbsolutePath(), pAppend);  //open for writing, appending if requested
        	// autoFlush is true, so each println from addLine reaches the file at once.
        	cvPrintWriter = new PrintWriter(out, true); //for automatic line flush
        	
		} catch(IOException ioex) {
		
			System.out.println("BJLogger.doInit() caught IOException while setting up logging facility: "+ioex.getMessage());
			return false;
		
		}
        
    	return true;

    }

	/**
	 Closes the active log.
	 @param pDoTrucate Indicates whether we should also delete some excess size per the current
	 config
	*/ 
    
	public static void closeFile(boolean pDoTrucate) {
 
		// The writer is closed before truncation, because truncateContents renames and rewrites
		// this same file.
		if (cvPrintWriter != null) cvPrintWriter.close();
		
			cvPrintWriter = null;
		
		if (pDoTrucate) truncateContents();
		
	}

	/** If the log file has reached the Maximum Log Size from the preferences, drop its oldest part
	    (plus an extra 10 percent) up to the next line ending, after a note that this happened. */
	
	private static void truncateContents() {
				
        String lvBackupSffx = ".toPurge"; 
    	
        int lvMaxSizeMB = 0;
        
        try {
	        lvMaxSizeMB = BJSettingsDB.sharedPrefs().getLogSize();
	    
        	// A log size setting of 0 or less becomes 1 MB.
        	if (lvMaxSizeMB < MIN_LOG_SIZE_MB) lvMaxSizeMB = MIN_LOG_SIZE_MB;

	        File lvCurrLogFile = new File(cvLogsDir, cvFileNameActive);
	        
	        if ( (lvCurrLogFile == null) || (! lvCurrLogFile.exists()) ) return;
	        
	        long lvCurSize = lvCurrLogFile.length();
	        
	        // MB is a long, so sizes of 2048 MB and more do not overflow int.
	        long lvMaxBytes = lvMaxSizeMB *MB;
	        
	        if (lvCurSize < lvMaxBytes) return;  /** nothing to do yet **/
	        
			// Example: max 1 MB (1,048,576 bytes), file 1,200,000. Extra 104,858, skip 151,424 +
			// 104,858 = 256,282, leaving about 943,718 bytes, roughly 90% of max.
			long lvExtraSkip = Math.round(lvMaxBytes *0.10);
			long lvToSkip = (lvCurSize - lvMaxBytes) + lvExtraSkip;   /*** not exactly per Size setting when you skip further ***/
		
			if (lvToSkip < 1L) return;
		
	        //rename the file to end with a few more chars, then do the actual data manipulation
	        File lvBackupLogFile = new File(cvLogsDir, cvFileNameActive+lvBackupSffx);
        
	        if (lvBackupLogFile == null) {
	        	
	        	System.out.println("BJLogger.truncateContents() reported an error setting up the backup Log file:  "+cvFileNameActive+lvBackupSffx);
	        	return;
	        	
	        }
	        
	        if ( lvBackupLogFile.exists() ) {
	        	
	        	if (! lvBackupLogFile.canWrite()) {
	            	
	            	System.out.println("BJLogger.truncateContents() doesn't have Write access the existing backup Log file:  "+lvBackupLogFile.getCanonicalPath());
	            	return;
	            	
	            }
	        	
	            boolean lvSuccess = lvBackupLogFile.delete();   /*** a leftover backup file is no longer relevant ***/
	            
	            if (! lvSuccess) {
	            	
	            	System.out.println("BJLogger.truncateContents() could not delete a previous backup Log file:  "+lvBackupLogFile.getCanonicalPath());
	                return;
		            	
	            }
	        }
	            
	        // The current log becomes the read source; the new log is then written at its original
	        // path.
	        boolean lvSuccess = lvCurrLogFile.renameTo(lvBackupLogFile);
	        
	        if (! lvSuccess) {
	        	
	        	System.out.println("BJLogger.truncateContents() could not rename existing Log file:  "+lvCurrLogFile.getCanonicalPath());
	            return;
		            	
	        }
			
			FileInputStream lvInFileStrm = null;
			FileOutputStream lvOutFileStrm = null;
			
			lvInFileStrm = new FileInputStream(lvBackupLogFile);
			
			//skip a number of bytes - the extra amount is already included
			long lvWillSkip = 0;
		
			try {
				 
				// skip() may skip fewer bytes than asked. The shortfall is only reported, and
				// copying goes on from where it stopped.
				lvWillSkip = lvInFileStrm.skip(lvToSkip);
		        
		        if (lvToSkip != lvWillSkip) {
		        	System.out.println("BJLogger.truncateContents() wanted to skip "+lvToSkip+" bytes but will only skip  " + lvWillSkip);
		        }
		        
		    } catch (IOException ioe) {
		    	
		    	System.out.println("BJLogger.truncateContents() caught IOException while attempting to skip "+lvToSkip+" bytes of file:  "+ioe.getMessage());
		        return;
		        
		    }
		    
			//now skip to the end of the next line in the stream
			
			try {
				
    	        byte[] lvLineBytes = System.getProperty("line.separator").getBytes();  /*** may be more than one byte ***/
    	        
    	        if (lvLineBytes.length > 0) {  /** require non-zero length **/
    	        	
        	        // Stops after the first byte of the separator. With "\r\n" the copy begins
        	        // with '\n'; if that byte never appears, everything is consumed and nothing is
        	        // copied.
        	        int lvLineEndingAsInt = lvLineBytes[0];  /** just use the first byte **/
    	        
    		        int lvVal = 0;
    		        
    		        while ( ((lvVal = lvInFileStrm.read()) != -1) && (lvVal != lvLineEndingAsInt) ) {
    		        	;
    		        }
    	        	
    	        }
	    		        
	        } catch (Exception le) {
		        
	        	System.out.println("BJLogger.truncateContents() caught exception looking for line ending:  "+le.getMessage());
		        //do not return, since we can probably still write to the file
	        }
			
	        // Recreates the log at the original path: the truncation note first, then the rest of
	        // the backup.
	        lvOutFileStrm = new FileOutputStream(new File(lvCurrLogFile.getCanonicalPath()));
			
	    	Date mRightNow = new Date();
	     	String lvTruncString = cvDateFormat.format(mRightNow) 
	     							+" -- previous portions of the log have been cleared according to your "+"Maximum Log Size" + " as set in "+BJConstants.appName() + "'s Preferences --" 
	     									+System.getProperty("line.separator") +System.getProperty("line.separator") ;

	     //now write that line to the output stream
	     
	     try {
		     
		     // Encoded with the platform default charset.
		     byte[] lvTruncBytes = lvTruncString.getBytes();
		     lvOutFileStrm.write(lvTruncBytes);
	    	
		} catch (Exception le) {
	             
	    	System.out.println("BJLogger.truncateContents() caught exception adding truncate message to log:  "+le.getMessage());
	        //we can probably still write additional data meaningfully, so continue
	    }
	     
		//copy the remaining bytes from the backup file into the new log file
	    
	    final int sChunk = 32768;
	    
	    byte[] buffer = new byte[sChunk];
	    
	    int length;
	    
	    try {
	    	while ((length = lvInFileStrm.read(buffer,0,sChunk)) != -1) 
	    	{
	    		
	    		lvOutFileStrm.write(buffer,0,length);
	    		
	    	}
	    } finally {
	    try {
	    lvInFileStrm.close();
	    } finally {
	    lvOutFileStrm.close();
	    }
	    }
	    
		// The backup is deleted only after a full copy. If anything throws earlier, the ".toPurge"
		// file stays and the next truncation deletes it before renaming.
		if ( ! lvBackupLogFile.delete() )
		{
			
			System.out.println("BJLogger.truncateContents() could not delete the previous backup Log file after successfully creating the new file:  "+lvBackupLogFile.getCanonicalPath());
			
			return;
				
		}         
		
		} catch (Exception ex) {
			System.out.println("BJLogger.truncateContents() general exception: "+ex.getMessage());
		}
		
	}
	
}
