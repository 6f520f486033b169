/*
 * Numbered failure reasons carried in TimeMachineException's status field; for example,
 * hostBackupDir reports TM_TURNED_OFF when backups are disabled, and the base TimeMachine methods
 * report TM_UNIMPLEMENTED.
 */
package com.tornetia.timemachine;

public interface TMStatus {
    public static final int TM_NOT_CONFIGURED       = 1;

    public static final int TM_TURNED_OFF           = 2;

    public static final int TM_DISK_UNAVAILABLE     = 3;

    public static final int TM_NO_HOSTNAME          = 4;

    public static final int TM_NO_BACKUPS_DIR       = 5;

    public static final int TM_NO_HOSTNAME_DIR      = 6;

    public static final int TM_MISMATCHED_HOSTNAME  = 7;

    public static final int TM_UNSUP_NETWORK_DISK   = 8;

    public static final int TM_UNIMPLEMENTED        = 9;
}
