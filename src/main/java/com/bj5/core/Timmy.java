package com.bj5.core;

import com.bj5.bridge.CoreBridge;
import com.tornetia.timemachine.TMFailedToLoadImp;
import com.tornetia.timemachine.TimeMachine;
import com.tornetia.timemachine.TimeMachineException;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class Timmy {

  private static TimeMachine timmy;

  /**
   * Created lazily under the class lock and never replaced afterwards, even when it is
   * TMFailedToLoadImp.
   */
  public static synchronized TimeMachine getTimeMachine() {
    if(timmy == null) {
      timmy = makeInstance();
      timmy.isMismatchForbidden = false;
      timmy.DEBUG=true;
      debugLog("Timmy made: " + timmy.getClass().getName());
      }
    return timmy;
    }
  
  
  private static TimeMachine makeInstance() {
    String versStr = System.getProperty("os.version", "");
    // Three base-100 parts: "10.5.8" gives 100508 and uses the candidates, "10.4.11" gives 100411
    // and uses the faker. A missing os.version decodes to 0.
    long osVersion = Conversions.decodeDelimitedVersion(versStr, 3, 100);
    if (osVersion < 100500) return new TMFakerImp();
    // Format "className rejectStatus...": this candidate is rejected only if its check fails with
    // status 9.
    String [] impIdentifiers = { "com.bj5.core.TMHybridImp 9" };
    try { return makeInstanceFromFirst(impIdentifiers); }
    catch (Throwable e){
      // If there's a scenario where there is no valid impl class for the current state of the user's machine
        // let's generate an implementation that just throws exceptions

      debugLog("Timmy caught: "+e);
      debugLog("Timmy will use a fake but failing TimeMachine.");
      return new TMFailedToLoadImp();        
      }
    }
  
  
  /**
  @param impIdentifiers  every string has e.g. "implClassName [rejectStatus1 rejectStatus2 ...]",
    where the reject values are TimeMachineException status codes.
  */ 
  private static TimeMachine makeInstanceFromFirst(String [] impIdentifiers) throws Exception {
    Set<Integer> tmToReject = new HashSet<Integer>(); // contains all TimeMachineException status values which should cause us to fail if we see them.
    String impName = null;
    NEXT_IMP_LOOP: for(String impInfo : impIdentifiers){
      debugLog("Timmy candidate: " + impInfo);
      impName = impInfo;
      try{
        // Class name and reject statuses may be separated by commas or spaces.
        StringTokenizer parser = new StringTokenizer(impInfo, ", ");
        impName = parser.nextToken();
        // Needs a public no-arg constructor; any Throwable here, including a failed cast, moves on
        // to the next candidate.
        TimeMachine tmImp = (TimeMachine)Class.forName(impName).newInstance();
        // Parsed only after construction succeeds, and cleared per candidate so statuses never
        // carry over.
        parseNumbersIntoSet(tmToReject, parser); // clears the set, then reads in the following reject statuses
        checkTM(tmImp, tmToReject);
        return tmImp;
        }
      catch(Throwable impFailedToUse){
        // If this impl doesn't work, just keep trying for a working one.
        debugLog("Timmy rejects: " + impName);
        debugLog("Timmy caught: " + impFailedToUse);
        continue NEXT_IMP_LOOP;
        }
      } // NEXT_IMP_LOOP
    // Also reached when impIdentifiers is empty.
    throw new ClassNotFoundException("Could not create a TimeMachine instance."); /* ALL FAILED!!! */
    }
  

  /**
  Add to numSet all the correctly-formatted non-negative integers you find in parser. Clear numSet before starting.
  */
  private static void parseNumbersIntoSet(Set<Integer> numSet, StringTokenizer parser) {
    numSet.clear();
    while(parser.hasMoreTokens()) {
      int num = -1;
      // Non-numeric tokens are skipped and negative numbers are dropped.
      try { num = Integer.parseInt(parser.nextToken().trim()); } catch(Exception ignore) { continue; }
      if(num >= 0) numSet.add(num);
      }
    }
  
  
  
  /** Log tmImp's latest backup dir. TimeMachineExceptions from the lookup are swallowed unless their status is in tmToReject.
  */
  private static void checkTM(TimeMachine tmImp, Set<Integer> tmToReject) throws Exception {
    try{ 
      // A successful lookup accepts the candidate; exceptions other than TimeMachineException
      // propagate and reject it.
      File tmLatest = tmImp.getLatestHostBackupDir();
      debugLog("checkTM() latest: " + tmLatest);
      return;
      } 
    catch(TimeMachineException tmCause) { if(tmToReject.contains(tmCause.status)) throw tmCause; return; }
    }
    
  
  private static void debugLog(String msg) {
    // Logs only when config "timmy.debugLog" is true.
    if(BJConfig.getBoolean("timmy.debugLog")) CoreBridge.log(msg); 
    }
  
  
  
  //====================================================================================================================
  // Helpers to get exclusions.
  
  
  protected static void addMainExclusions(List<String> list) { addToList(list, exMain); }
  
  protected static void addUserExclusions(List<String> list) {
    // Configured entries come before the fixed list and only those starting with "~/" are kept;
    // duplicates are not removed.
    addToList(list, "~/", BJConfig.config().propStringForKey("opt.excludes.user", ""));
    addToList(list, exUser);
    }
    
    
    
  protected static void addToList(List<String> list, String requiredPrefix, String commaDelimList) {
  // pick out the comma-delimited paths starting with requiredPrefix, and add them to a list 
    StringTokenizer parser = new StringTokenizer(commaDelimList, ",");
    while(parser.hasMoreTokens()) {
      // Entries are trimmed first, so " ~/Music , /tmp" adds only "~/Music".
      String token = parser.nextToken().trim();
      if(token.startsWith(requiredPrefix))
        list.add(token);
      }
    }
  
  protected static void addToList(List<String> list, String[] array) {
  // add all the given paths to a list 
    for(String str : array) list.add(str);
    }


  
	  
  private static String[] exMain = { 
      "/Volumes", "/Network", "/automount", "/.vol", "/tmp", "/cores", "/private",
      "/Library/Caches", "/Library/Logs", "/System/Library/Caches", "/System/Library/Extensions/Caches",
      "/.Spotlight-V100", "/.Trashes", "/.fseventsd", "/.hotfiles.btree",
      "/Backups.backupdb", "/Desktop DB", "/Desktop DF", "/Previous Systems", "/Users/Shared/SC Info","/Users/Guest", 
      "/dev" , "/home", "/net"
      };
	  
  private static String[] exUser = { 
    "~/Library/FileSync", "~/.Trash", "~/.Trashes", "~/Library/Calendars/Calendar Cache",
    "~/Library/Application Support/SyncServices", "~/Library/Caches", "~/Library/Logs",
    "~/Library/Mail/Envelope Index", "~/Library/Mail/AvailableFeeds", "~/Library/Mirrors",
    "~/Library/PubSub/Database", "~/Library/PubSub/Downloads", "~/Library/PubSub/Feeds",
    "~/Library/Safari/Icons.db", "~/Library/Safari/HistoryIndex.sk", "~/Library/Safari/WebpageIcons.db"
    };


  }
