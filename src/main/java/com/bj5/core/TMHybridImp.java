package com.bj5.core;

import com.tornetia.timemachine.TimeMachineException;
import com.tornetia.timemachine.imp.TMBasicImp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
TimeMachine implementation with a fixed backup dir and fixed exclusion lists, which checks
that TM is active and the backup dir exists before reporting it.
*/
public class TMHybridImp extends TMBasicImp {
  /**
   * Same fixed values as the faker but with a hard-coded "/Volumes"; user exclusions are read once
   * at construction.
   */
  public TMHybridImp() { 
    DEBUG=true; 
    latestBackupDir = new File("/Volumes");
    listMain = Collections.emptyList();
    List<String> list = new ArrayList<String>();
    Timmy.addUserExclusions(list);
    listPerUser = Collections.unmodifiableList(list);
    }
  
  /**
   * Every call rechecks state, so this may throw status 1, 2 or 5 even after an earlier success.
   */
  @Override public File getLatestHostBackupDir() throws TimeMachineException { checkBackupDir(); return latestBackupDir; }
  private final File latestBackupDir;

  @Override public Iterable<String> getLatestMainExclusions() throws TimeMachineException { return listMain; }
  private List<String> listMain;

  @Override public Iterable<String> getLatestUserExclusions() throws TimeMachineException { return listPerUser; } 
  private List<String> listPerUser;

  @Override public int getDailyBackupState() throws TimeMachineException { return 2; } 


  /** Find out if backupDir is valid, after checking that TM is active.
   * If not, throw TimeMachineException.
   */
  protected void checkBackupDir() throws TimeMachineException {
    // The TM check runs first, so disabled backups report status 2 before a missing directory
    // could report status 5.
    checkTMActive();
    // If TM is off, there will be no latest.
    File backupDir = latestBackupDir;
    if(!backupDir.exists()) throw new TimeMachineException(5, "Backup-dir doesn't exist: "+ backupDir);
    if(!backupDir.isDirectory()) throw new TimeMachineException(5, "Backup-dir isn't a directory: "+ backupDir);
    }


  private void checkTMActive() throws TimeMachineException {
    // When the marker file exists, refresh and the enabled check are skipped and only the
    // directory tests apply.
    File tmAllowInactive = BJFileUtil.secretMarkerFileFor("AllowInactiveTM");
    if (tmAllowInactive.exists()) return;
    try { _refresh(); }
    catch(Exception cause) { throw new TimeMachineException(1, cause); }
    if(!_tmEnabled()) throw new TimeMachineException(2, "Backups are turned off");
    }
  
  }
