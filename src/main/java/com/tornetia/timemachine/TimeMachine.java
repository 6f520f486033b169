package com.tornetia.timemachine;

import java.io.File;
import java.util.Collections;

/**
 * Base for Time Machine access. Every lookup throws TM_UNIMPLEMENTED until a subclass overrides
 * hostBackupDir() and dailyState().
 */
public abstract class TimeMachine {
    public static final int STATE_NOT_PERFORMED = 0;

    public static final int STATE_IN_PROGRESS   = 1;

    public static final int STATE_COMPLETED     = 2;

    /**
     * Read once per instance from the system property timemachine.debug. It gates explain() output
     * and stack-trace printing.
     */
    public boolean DEBUG = Boolean.getBoolean("timemachine.debug");

    /**
     *  When true, the computer-name must match the local host-name
     *  before the host's backups are used.
     */
    public boolean isMismatchForbidden;

    /**
     *  Answers the directory which corresponds to "Latest"
     *  within the backup-set for this host.
     */
    public File getLatestHostBackupDir()
        throws TimeMachineException
    {
        File hostdir = hostBackupDir();
        return new File(hostdir,"Latest");
    }

    /**
     *  Gives a list of specific items to be excluded from
     *  backup of the most recent tree.
     *  Currently, this never returns anything.
     */
    public Iterable<String> getLatestMainExclusions()
        throws TimeMachineException
    {
        return Collections.emptyList();
    }

    /**
     *  Gives a list of specific items to be excluded from
     *  backup in the most recent tree.
     *  Currently, this never returns anything.
     */
    public Iterable<String> getLatestUserExclusions()
        throws TimeMachineException
    {
        return Collections.emptyList();
    }

    /**
     *  Calculates whether a backup operation was inititated
     *  within the timespan covered by that very day.
     *
     *  The ultimate result may be either NOT_PERFORMED or COMPLETED,
     *  but typically this returns IN_PROGRESS first.
     */
    public int getDailyBackupState()
        throws TimeMachineException
    {
        File hostdir = hostBackupDir();

        // Setup runs only on the first call per instance, unless needsDailySetup is set true
        // again. A call on a later day still uses the first day's values.
        if (needsDailySetup) {
            // The hour text is joined as is into the date prefix, so give two digits such as "03".
            // The default selects the midnight hour.
            String dailyhour = System.getProperty(
                "timemachine.daily.hour",
                "00");              // midnight == birth of a new day :-}
            dailySetup(hostdir, dailyhour);
            needsDailySetup = false;
        }

        return dailyState(hostdir);
    }

    /**
     *  Gives the directory on the backup disk that holds
     *  the backups of this host.
     */
    protected File hostBackupDir()
        throws TimeMachineException
    {
        throw new TimeMachineException(TMStatus.TM_UNIMPLEMENTED,
            "Unimplemented by " + getClass().getName());
    }

    protected TimeMachine() { }

    protected boolean needsDailySetup = true;

    /**
     *  Can remember useful stuff as part of the notion of "today".
     */
    protected void dailySetup(File hostdir, String dailyhour) {
        // let subclass override and/or extend this
    }

    protected int dailyState(File hostdir)
        throws TimeMachineException
    {
        throw new TimeMachineException(TMStatus.TM_UNIMPLEMENTED,
            "Unimplemented by " + getClass().getName());
    }

    /**
     *  When {@link #DEBUG} is true, issues a {@link System#out} line.
     */
    protected void explain(String text) {
        if (DEBUG) System.out.println(text);
    }
}
