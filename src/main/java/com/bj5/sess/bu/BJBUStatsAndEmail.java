/*
 * Builds the end-of-session report for a backup and, when enabled, has it emailed. It runs on its
 * own worker thread through customRunner, which calls masterControl in order: calcEarlyStats
 * counts the File rows in the temp database (File_Attempt 9 counts as success), computeParts
 * builds the text sections, then optionalSendMail and optionalExecuteExternal run. The counts go
 * into the BUStats object reached through the back end's price plan. The section strings are kept
 * in fields that computeParts fills and generateEmailBody joins. Stop checks sit between the
 * phases, and customRunner's finally block always reports the session totals and then clears the
 * instance.
 */
package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.util.BJFormatByteCount;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Pause and stop handling comes from BJPauseStopper; this class supplies the run body and the wait
 * logic for pause and stop.
 */
public class BJBUStatsAndEmail extends BJPauseStopper {

   private static final String CRLF = "\r\n"; // CRLF (works regardless of platform)
   /**
    * Caps only the listing: rows past this count are still counted, and their bytes are still
    * added to the session sums.
    */
   private static final int MAXSUCCESS = 50;
   private static final int MAXFAILS = 10; // for here and email
   private static final int MAXDELETES = 10; // same here
   
   // the master
   private BJBUMaster ivMaster;
   
   /**
    * Matched against FIT_DltEventSessID to find the items marked for deletion in this session.
    */
   private int ivSessID;
   /**
    * When true, the header gets a verification-error banner.
    */
   private boolean ivVrfyErrs;
   private String ivSetName;
   
   private Date ivStartTime, ivFinishTime;
   private DateFormat ivDateFormat, ivDateOnlyFrmt;
   private NumberFormat ivByteFormatter, ivNumFilesFormatter;
   private BJFormatByteCount ivByteCountFormatter;
   
   /**
    * Summed in buildSuccesses over every successful row and sent to the back end in finally; they
    * stay 0 if the run stops before the successes are built.
    */
   private long ivBytesOrigSess, ivBytesFinalSess;
   private int ivFileCountTotal;
   /**
    * Catalog-wide totals from getCatDBTotals that are written to the prefs; they keep their
    * earlier values if the catalog returns null.
    */
   private long ivBytesOrigTotal, ivBytesFinalTotal;
   
   /**
    * Report sections filled by computeParts and joined in a fixed order by generateEmailBody; a
    * stop request part way through leaves the later sections empty.
    */
   private String lvHeader = "";
   private String lvDeletes = "";
   private String lvSuccesses = "";
   private String lvFailures = "";
   private String lvFooter = "";
   
   /**
    * Scan problems passed in by the caller; computeParts adds a heading only when this is
    * non-empty.
    */
   private String ivGatherErrs = "";

   private BackupStager ivPrgController;
   private ProgressIndicator ivProgBar;
   private BJBackEndController ivBackEnd;
  
   /**
    * Only stores the inputs and sets up the formatters; the work starts in customRunner on the
    * worker thread.
    */
   BJBUStatsAndEmail(BJBUMaster pMaster, BackupStager pPrgController, 
                        int pSessID, boolean pVrfyErrs, String pSetName, Date pStartTime,
                        BJBackEndController pBackEnd, String pGatherErrs, boolean pSendMisCnfgEmail)
   {
     super("StatsEmail");
     ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
     ivDateOnlyFrmt = DateFormat.getDateInstance(DateFormat.SHORT);
     ivByteFormatter = NumberFormat.getInstance();
     ivNumFilesFormatter = NumberFormat.getInstance();
     ivMaster = pMaster;
     ivPrgController = pPrgController;
     if (ivPrgController != null)
     {
       // The progress indicator exists only when a stager was given, so every later use checks it
       // for null.
       ivProgBar = ivPrgController.overallProgressIndicator();
     }
     ivSessID = pSessID;
     ivVrfyErrs = pVrfyErrs;
     ivSetName = pSetName;
     ivStartTime = pStartTime;
     ivBackEnd = pBackEnd;

     ivGatherErrs = pGatherErrs;

     ivByteCountFormatter = new BJFormatByteCount(false); // plain labels
     // One fraction digit for byte values, none for file counts; digit grouping follows the
     // default locale.
     ivByteFormatter.setMaximumFractionDigits(1);
     ivNumFilesFormatter.setMaximumFractionDigits(0);
   }

   /**
    * Thread entry point: an exception from masterControl is logged, and the finally block always
    * runs whether the run finished, stopped early or failed.
    */
   public void customRunner()
   {
     try
     {
       masterControl();
     }
     catch(Exception e)
     {
       BJLogger.addLine("Caught unhandled exception in BJBUStatsAndEmail.customRunner(): "+e.getMessage());
       e.printStackTrace(System.out);
     }
     finally
     {
       // stop animation 
       if (ivProgBar != null)
       {
         ivProgBar.stopAnimation(null);
         ivProgBar.setUsesThreadedAnimation(false); // stop the thread - we know we're done
       }
       
       // update session
       if (ivBackEnd != null)
       {
         // Argument order is final bytes, then original bytes, then the OK and not-OK counts.
         ivBackEnd.updateStatsGoodAndErrors(ivBytesFinalSess, 
                                            ivBytesOrigSess,
                                            stats().endFilesOK, 
                                            stats().endFilesNotOK);
       }
       // ivFinishTime is still null here if the run ended before computeParts set it.
       ivMaster.setStatsEmailFinished(ivFinishTime);
       // Must come last, because the calls above still read ivBackEnd, ivMaster and the session
       // sums.
       cleanUpInstance();
     }
   }

   /**
    * we are run in a thread, so just go!
    */
   private void masterControl()
   {
     // Each early return still passes through customRunner's finally, so the back end and the
     // master are always told the run is over.
     if (shouldStopThread())
     {
       return;
     }
     
     // status & progress
     if (ivPrgController != null)
     {
       ivPrgController.setMainStatus("Calculating Statistics");
     }
     if (ivProgBar != null)
     {
       // Set to indeterminate because no item count is known while the queries run.
       ivProgBar.setIndeterminate(true);
       ivProgBar.setUsesThreadedAnimation(true);
       ivProgBar.startAnimation(null); // atomic
     }
     
     // A false result ends the run before any query is made.
     if (! setupDBQueries())
     {
       return;
     }

     if (shouldStopThread())
     {
       return;
     }
     
     // BEGIN CATALOG QUERIES
     // get successes, failures, deletes
     
     calcEarlyStats();

     // Relies on calcEarlyStats having filled endFilesOK, which the header uses for its file
     // count.
     computeParts();
     
     if (shouldStopThread())
     {
       return;
     }
     
     // email and exec
     optionalSendMail();
     
     if (shouldStopThread())
     {
       return;
     }
     optionalExecuteExternal();
     
   }

   /**
    * Reached through ivBackEnd on every call, so this cannot be used after cleanUpInstance has set
    * it to null.
    */
   private BUStats stats()
   {
     return ivBackEnd.getPricePlan().stats();
   }
  
   private void optionalSendMail()
   {
     // No mail when isAlone() is true or when option 'M' is present in the end options.
     if (BJHttpPOSTer.isAlone())
     {
       // send no mail
       return;
     }
     if (optionIsPresent('M'))
     {
       return;
     }
     
     BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
     // The body is built only if the prefs enable session emails; the stop check after building it
     // means a late stop request still suppresses the send, and endHasErrors tells the back end
     // whether the session had errors.
     if (lvPrefs.getSendSessEmails())
     {
       String lvEmailBody = generateEmailBody();
       if (shouldStopThread())
       {
         return;
       }
       ivBackEnd.byeByeSendConfirmationEmail(lvPrefs.getEmailToAddress(), lvEmailBody, stats().endHasErrors(), ivSetName);
     }
   }
   
   private void optionalExecuteExternal()
   {
     // External execution runs only when option 'X' is present.
     if (! optionIsPresent('X'))
     {
       return;
     }
     
     BJLogger.addTrace("end.stats", "- - - Execution enabled, with only placeholder code.");
   }
   
   private boolean optionIsPresent(char ch)
   {
     // Option letters are looked up in the configuration string named bjkBUEndOptions.
     return BJConfig.isOptionInString(ch, "bjkBUEndOptions");
   }
     
   /*
   /----------------------------------------------------------------------------
   | PRIVATE METHODS
   \---------------------------------------------------------------------------*/

   private boolean setupDBQueries()
   {
     return true;
   }

   private void computeParts()
   {
     // Setting endHasGatherErrors has to happen here, after calcEarlyStats has reset it, so that
     // endHasErrors reports the scan problems.
     if ((ivGatherErrs != null) && (! ivGatherErrs.equals("")))
     {
       String lvTmp = "";
       lvTmp += "The following problems occurred during initial scan that" + CRLF;
       lvTmp += "prevented "+BJConstants.appName()+" from checking if a backup was required:" + CRLF; 
       lvTmp += "--------------------------------------------------------------" + CRLF;
       ivGatherErrs = lvTmp + ivGatherErrs;
       ivGatherErrs = ivGatherErrs + CRLF + CRLF;
       
       stats().endHasGatherErrors = true;
     }

     // 9 successes
     StringBuilder build = new StringBuilder();
     build.setLength(0); // start
     line(build, "The following files were successfully backed up:");
     line(build, "--------------------------------------------------------------");
     // Also adds up the session byte sums that the header uses below, so it must run before the
     // header is built.
     buildSuccesses(build);
     // line() adds its own CRLF after the given one, so this leaves a blank line after the list.
     line(build, CRLF);
     lvSuccesses = build.toString();

     if (shouldStopThread())
     {
       return;
     }
     // Returns an empty string when there are no failure rows and no error, and in that case the
     // heading is skipped.
     lvFailures = getFailures();
     
     if (! lvFailures.equals(""))
     {
       // 2 failures
       String lvTmp = "";
       lvTmp += "The following files were NOT backed up (Errors):" + CRLF; 
       lvTmp += "--------------------------------------------------------------" + CRLF;

       lvFailures = lvTmp + lvFailures;
       lvFailures = lvFailures + CRLF + CRLF;
     }

     if (shouldStopThread())
     {
       return;
     }
     
     // items deleted from the computer during this session
     lvDeletes = "";
     // An empty builder means nothing was marked for deletion; a database error returns "<DB
     // error>", which is not empty, so the heading is still shown.
     build = getDeletes();
     if (build.length() > 0)
     {
       StringBuilder ss = new StringBuilder();
       line(ss, "The following files no longer exist on your computer and will");
       ss.append("be removed from the ").append(BJConstants.appName());
       line(ss, " server on the dates specified:");
       line(ss, "--------------------------------------------------------------");
       ss.append(build);
       line(ss, CRLF);
       lvDeletes = ss.toString();
     }

     if (shouldStopThread())
     {
       return;
     }
     
     // Totals must be fetched before updatePrefsStats copies them into the prefs.
     getCatDBTotals();   // total stats
     updatePrefsStats(); // send to main prefs

     // Taken after all the queries, so the Finished time includes the time spent building the
     // report.
     ivFinishTime = new Date();

     // 1 header
     lvHeader = "";
     // The over-limit banner is also written to the log.
     if (ivBackEnd.getPricePlan().isAcctOrUserOverLimit())
     {
       lvHeader += "--------------------------------------------------------------------" + CRLF;
       lvHeader += "Some files were not backed up because their size exceeds the storage" + CRLF;
       lvHeader += "space reserved for this account." + CRLF;
       lvHeader += "--------------------------------------------------------------------" + CRLF;
       lvHeader += CRLF + CRLF;

       BJLogger.addLine(CRLF + lvHeader);
     }
     if (ivVrfyErrs)
     {
       lvHeader += "------------------------------------------------------------------" + CRLF;
       lvHeader += "Verification Errors were encountered!  Check your log for details." + CRLF;
       lvHeader += "------------------------------------------------------------------" + CRLF;
       lvHeader += CRLF + CRLF;
     }

     // Pads the username label on the left with spaces up to the 12 characters of "This Session"
     // so the colons line up; for example "User" gets 8 spaces, and a longer label is left as is.
     int lvLongLength = "This Session".length(); // formatting
     // build up padded label
     StringBuilder paddedUsername = new StringBuilder(BJConfig.words().username());
     while (paddedUsername.length() < lvLongLength)
     {
       paddedUsername.insert(0, ' ');
     }

     // The Set Name line appears only when more than one backup set exists.
     int countBUSets = BJSettingsDB.sharedInstance().getAllBUSets().size();
     int fileCountSess = stats().endFilesOK;
     // The byte figure comes from buildSuccesses and the count from calcEarlyStats, and both use
     // File_Attempt = 9; a count of 1 gives "File" and 0 or more than 1 gives "Files".
     String sessionSizes = ivByteCountFormatter.format(ivBytesOrigSess)+" for " + ivNumFilesFormatter.format(fileCountSess) + ((fileCountSess == 1) ? " File" : " Files");
     
     BJdbPrefs ivPrefs = BJSettingsDB.sharedPrefs();
     lvHeader += "  Account ID: "+ivPrefs.getAccAcctID()+CRLF;
     lvHeader += paddedUsername + ": "+ivPrefs.getAccCompID()+CRLF;
     if (countBUSets > 1)
     {
       lvHeader += "    Set Name: "+ ivSetName + CRLF;
     }
     // getTime() yields a Long, which DateFormat.format(Object) accepts as milliseconds.
     lvHeader += "     Started: "+ivDateFormat.format(ivStartTime.getTime())+CRLF;
     lvHeader += "    Finished: "+ivDateFormat.format(ivFinishTime.getTime())+CRLF;
     lvHeader += CRLF;
     lvHeader += "This Session: "+sessionSizes+CRLF;
     lvHeader += CRLF + CRLF;
   }
   
   private void line(StringBuilder build, String text)
   {
     build.append(text).append(CRLF);
   }

   /**
    * Reads only the fields set by computeParts, so it must be called after computeParts.
    */
   private String generateEmailBody()
   {
     // header, gather errors, successes, failures, deleted files, footer
     StringBuilder build = new StringBuilder();

     build.append(lvHeader);
     build.append(ivGatherErrs);
     build.append(lvSuccesses);
     build.append(lvFailures);
     build.append(lvDeletes);

     build.append(lvFooter);
     
     return build.toString();
   }

   /**
    * Counts and sums every success row but lists only the first MAXSUCCESS paths, each with its
    * original size in parentheses; for example 120 rows give 50 paths and then "A total of 120
    * files were backed up.  Only the first 50 are listed here."
    */
   private void buildSuccesses(StringBuilder build)
   {
     int lvRecCounter = 0;
     try
     {
       long lvBytesOrig, lvBytesFinal;
       Statement lvStmnt = null;
       try 
       {
         // Closing the statement in finally also closes its result set under JDBC.
         lvStmnt = BJBUTempDB.sharedInstance().createStatement();
         String lvStmt = "SELECT File_FullPath, File_BytesOrig, File_BytesFinal FROM File WHERE File_Attempt = 9"; // 9 successes
         ResultSet result = lvStmnt.executeQuery(lvStmt);
         while (result.next())
         {
           lvRecCounter++;
           lvBytesOrig = result.getLong(2);
           lvBytesFinal = result.getLong(3);
           // Summed for every row, including those past the listing cap.
           ivBytesOrigSess += lvBytesOrig;
           ivBytesFinalSess += lvBytesFinal;
           
           if (lvRecCounter <= BJBUStatsAndEmail.MAXSUCCESS)
           {
             build.append(result.getString(1));
             build.append(getOrigStoredString(lvBytesOrig, lvBytesFinal));
             build.append(CRLF);
           }
         }
       }
       finally
       {
         if (lvStmnt != null)
         {
           lvStmnt.close();
         }
       }
     }
     catch(Exception e)
     {
       // On error the count holds the rows read so far; if that is 0, the "No files" line is added
       // after "<DB error>".
       BJLogger.addException(e, "An error occured creating statement in getSuccesses(2)");
       line(build, "<DB error>");
     }
    
     if (lvRecCounter == 0)
     {
       line(build, "No files were backed up during this session.");
     }
     else if (lvRecCounter > BJBUStatsAndEmail.MAXSUCCESS)
     {
       build.append("A total of ").append(lvRecCounter);
       build.append(" files were backed up.  Only the first ");
       build.append(BJBUStatsAndEmail.MAXSUCCESS).append(" are listed here.").append(CRLF);
     }
   }

   /**
    * counts success and not ok items present in the temp db.
    * doesn't verify state.
    */
   private void calcEarlyStats()
   {
     // reuse 
     BUStats stats = stats();
     // Clears the counts and endHasGatherErrors before they are counted again.
     stats.resetEndStats();
     
     try
     {
       BJBUTempDB bjtDB = BJBUTempDB.sharedInstance();
       Statement stmt = bjtDB.createStatement();
       try
       {
         // attempt = 9 means all OK
         stats.endFilesOK = countAttempts(stmt, "= 9");
         // Rows with File_Attempt above 9 fall into neither count.
         stats.endFilesNotOK = countAttempts(stmt, "< 9");

         BJLogger.addTrace("end.stats","success: "+stats.endFilesOK+", failure: "+stats.endFilesNotOK);
       }
       finally
       {
         stmt.close();
       }
     }
     catch(SQLException e)
     {
       // On failure the counts stay at their reset values, or only the OK count is set if the
       // second query fails.
       BJLogger.addException(e, "Error in calculating early stats.");
     } 
   }

		 /**
		  * The comparison text is appended to the SQL; COUNT always returns exactly one row, so
		  * one next() is enough before getInt(1).
		  */
		 private int countAttempts(Statement stmt, String comparisonPart) throws SQLException
   {
     ResultSet result = stmt.executeQuery("SELECT COUNT(File_UniqueID) FROM File WHERE File_Attempt "+comparisonPart);
     
     try
     {
       result.next();
       return result.getInt(1);
     }
     finally
     {
       result.close();
     }
   }
   
   /**
    * Lists up to MAXFAILS paths, one per CRLF-ended line, then adds a total line if more rows
    * exist; returns "" when no rows exist and no error occurs.
    */
   private String getFailures()
   {
     String lvString = "";
     int lvRecCounter = 0;
     try
     {
       Statement lvStmnt = null;
       try 
       {
         lvStmnt = BJBUTempDB.sharedInstance().createStatement();
         String lvStmt = "SELECT File_FullPath FROM File WHERE File_Attempt < 9";
         ResultSet result = lvStmnt.executeQuery(lvStmt);
         while (result.next())
         {
           lvRecCounter++;
           if (lvRecCounter <= BJBUStatsAndEmail.MAXFAILS)
           {
             lvString += result.getString(1) + CRLF;
           }
         }
       }
       finally
       {
         if (lvStmnt != null)
         {
           lvStmnt.close();
         }
       }
     }
     catch(SQLException e)
     {
       BJLogger.addLine("An error occured creating statement in getFailures(2)\n" +
                            "The SQLException message is: " + e.getMessage());
       lvString += "<DB error>" + CRLF;
     }
    
     if (lvRecCounter > BJBUStatsAndEmail.MAXFAILS)
     {
       lvString += "A total of " + lvRecCounter + " files encountered problems.  Only the first ";
       lvString += BJBUStatsAndEmail.MAXFAILS + " are listed here." + CRLF;
     }

     return lvString;
   }

   // get dates and items to be deleted
   private StringBuilder getDeletes()
   {
     // Lists the non-folder catalog items tied to this session id, ordered by deletion date, as a
     // short date, a space and the path looked up by FIT id.
     StringBuilder build = new StringBuilder();
     BJdbCatalogDB catDB = BJdbCatalogDB.sharedInstance();
     
     PreparedStatement fitDelsStmnt = null;
     int lvRecCounter;
     try
     {
       String sql = 
            "SELECT FIT_UniqueID, FIT_ToDeleteDate FROM FinderItem WHERE FIT_DltEventSessID = ? AND FIT_AFolder=0 ORDER BY FIT_ToDeleteDate";
       fitDelsStmnt = catDB.prepareStatement(sql);
       fitDelsStmnt.setInt(1, ivSessID);
       lvRecCounter = 0;
     }
     catch(SQLException e)
     {
       BJLogger.addException(e, "Error in getDeletes(1)");
       line(build, "<DB error>");
       // The early return is needed: lvRecCounter is not assigned on this path.
       return build;
     }

     try
     {
       try
       {
         ResultSet result = fitDelsStmnt.executeQuery();
         try
         {
           while (result.next())
           {
             lvRecCounter++;
             if (lvRecCounter <= BJBUStatsAndEmail.MAXDELETES)
             {
             	build.append(ivDateOnlyFrmt.format(result.getDate(2))).append(" ");
               line(build, catDB.getPathFromFitID(result.getInt(1)));
             }
           }
         }
         finally
         {
           result.close();
         }
       }
       catch(SQLException e)
       {
         BJLogger.addException(e, "Error in getDeletes(2)");
         line(build, "<DB error>");
       }
     }
     finally
     {
       // Errors while closing are ignored so they cannot replace an earlier result.
       try { fitDelsStmnt.close(); }
         catch(SQLException e1) { }
     }
    
     // Adds a total line when more items exist than were listed.
     if (lvRecCounter > BJBUStatsAndEmail.MAXDELETES)
     {
       build.append("A total of ").append(lvRecCounter);
       build.append(" files no longer exist.  Only the first ").append(BJBUStatsAndEmail.MAXDELETES);
       build.append(" are listed here.").append(CRLF);
     }
     
     return build;
   }
   
   private void getCatDBTotals()
   {
     BJdbCatalogDB catDB = BJdbCatalogDB.sharedInstance();

     // The array holds the file count at index 0, original bytes at 1 and final bytes at 2; null
     // leaves the totals unchanged.
     long[] lvStats = catDB.getBackedUpStats();
     if (lvStats == null)
     {
       BJLogger.addLine("Could not get new backup statistics in getCatDBTotals().");
       return;
     }
     ivFileCountTotal = (int) lvStats[0];
     ivBytesOrigTotal = lvStats[1];
     ivBytesFinalTotal = lvStats[2];
   }
   
   /**
    * Produces " (size)" from the original byte count only; a formatting exception is logged and
    * "<error>" is returned in its place.
    */
   private String getOrigStoredString(long pBytesOrig, long pBytesFinal)
   {
     try
     {
       return " (" + ivByteCountFormatter.format(pBytesOrig) + ")";
     }
     catch(Exception e)
     {
       BJLogger.addLine("Exception in getOrigStoredString(): "+e.getMessage());
       return "<error>";
     }
   }
   
   /**
    * Copies the catalog totals into the shared prefs.
    */
   private void updatePrefsStats()
   {
     BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
     lvPrefs.setActualNumFiles(ivFileCountTotal);
     lvPrefs.setActualBytesOrig(ivBytesOrigTotal);
     lvPrefs.setActualBytesFinal(ivBytesFinalTotal);
   }

   /**
    * Drops the references once the run is over; the string fields go back to "" rather than null.
    */
   private void cleanUpInstance()
   {
		   ivMaster = null;
	   ivSetName = null;
	   ivStartTime = null;
	   ivFinishTime = null;
	   ivDateFormat = null;
	   ivDateOnlyFrmt = null;
	   ivByteFormatter = null;
	   ivNumFilesFormatter = null;
	   ivByteCountFormatter = null;
	   lvHeader = "";
	   lvDeletes = "";
	   lvSuccesses = "";
	   lvFailures = "";
	   lvFooter = "";
	   ivGatherErrs = "";
	   ivPrgController = null;
	   ivProgBar = null;
	   ivBackEnd = null;
   }
   
   /*
   /----------------------------------------------------------------------------
   | OVERRIDES of superclass methods
   \---------------------------------------------------------------------------*/

   public void didInitiatePauseStop(int prmNewValue)
   {
     // wait if it must
     if (prmNewValue == PAUSE) //  pause
     {
       // will wait until paused
       while (! getIvAmPaused())
       {
         try
         {
           // Polls every 500 ms until the paused flag is set; an interrupt is ignored and the loop
           // goes on.
           wait(500);
         }
         catch(InterruptedException e) { }
       }
     }
    
     // Values above PAUSE, such as stop or kill, wait until the run has finished.
     if (prmNewValue > PAUSE) // stop or kill; wait for finished run to be true
     {
       while (! getIvAmFinishedRun())
       {
         try
         {
           wait(500);
         }
         catch(InterruptedException e) { }
       }
     }
   }
      
}
