/*
 * Reports TimeMachine info without consulting the system: the constructor fixes every answer once,
 * with the backup dir from the tmfaker.latest setting (default /Volumes), no main exclusions and
 * Timmy's user exclusions, and the getters return those values unchecked.
 */
package com.bj5.core;

import com.tornetia.timemachine.TimeMachine;
import com.tornetia.timemachine.TimeMachineException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Report TimeMachine info as best you can, given that TM isn't supported on this system. 
*/
public class TMFakerImp extends TimeMachine {
  public TMFakerImp() {
    DEBUG = true;
    String latest = BJConfig.getString("tmfaker.latest", "/Volumes");
    latestBackupDir = new File(latest);
    listMain = Collections.emptyList();
    List<String> list = new ArrayList<String>();
    // Gets the ~/-prefixed entries of opt.excludes.user, then Timmy's fixed user list.
    Timmy.addUserExclusions(list);
    listWithPerUser = Collections.unmodifiableList(list);
    }

  public File getLatestHostBackupDir() throws TimeMachineException { return latestBackupDir; }
  private File latestBackupDir;

  public Iterable<String> getLatestMainExclusions() throws TimeMachineException { return listMain; }
  private List<String> listMain;

  public Iterable<String> getLatestUserExclusions() throws TimeMachineException { return listWithPerUser; } 
  private List<String> listWithPerUser;

  /**
   * Constant, as in TMHybridImp.
   */
  public int getDailyBackupState() throws TimeMachineException { return 2; } 

  }
