package com.tornetia.timemachine.imp;

import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.tornetia.timemachine.TMStatus;
import com.tornetia.timemachine.TimeMachine;
import com.tornetia.timemachine.TimeMachineException;
import com.tornetia.timemachine.UnsupTimeMachineException;
import com.tornetia.timemachine.info.MountInfo;
import com.tornetia.timemachine.info.TMInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *  Time Machine support that appeared when backing-up to
 *  an attached drive.
 */
public
class TMBasicImp extends TimeMachine implements PlistFile.Extracting {
    private String tmProcessName;
    private TMInfo tmInfo;
    private PlistFile tmPlist;

    private boolean tmEnabled;
    private byte[] tmAliasBytes;

    /**
     * The no-argument form uses a fixed process name for TMInfo configuration lookups.
     */
    public TMBasicImp() {
        this("BackJack");
    }

    public TMBasicImp(String pname) {
        tmProcessName = pname;
        tmInfo = new TMInfo();
        tmPlist = new PlistFile(new File(
            "/Library/Preferences/com.apple.TimeMachine.plist"));
    }

    /**
     * Checks run in order: the plist loads, backups are on, the alias resolves to a local
     * directory, Backups.backupdb exists, then the host directory. The first failure decides the
     * status.
     */
    protected File hostBackupDir()
        throws TimeMachineException
    {
        /**
         *  Fail on the spot, if Time Machine is turned-off.
         */
        try {
            // Reloads the plist on every call, so settings changes are seen. Any load failure
            // counts as not configured.
            _refresh();
        }
        catch (Exception x) {
            throw new TimeMachineException(TMStatus.TM_NOT_CONFIGURED, x);
        }
        if (!_tmEnabled()) {
            throw new TimeMachineException(TMStatus.TM_TURNED_OFF,
                "Backups are turned off");
        }

        /**
         *  Resolve the backup-disk alias; any failure means
         *  the disk is unavailable.
         */

        File disk = null;
        try {
            // Any exception from resolving the alias is reported as an unavailable disk, and the
            // cause is dropped. A null path makes new File throw NullPointerException, which is
            // caught here as well.
            disk = new File(_tmTarget());
        }
        catch (Exception x) {
            throw new TimeMachineException(TMStatus.TM_DISK_UNAVAILABLE,
                "Backup disk is unavailable");
        }

        if (!disk.isDirectory()) {
            throw new TimeMachineException(TMStatus.TM_DISK_UNAVAILABLE,
                "Backup disk isn't a directory: " + disk);
        }

        // _getMount swallows lookup exceptions and returns null, so null here means the mount
        // status is unknown.
        MountInfo minfo = _getMount(disk.getAbsolutePath());
        if (minfo == null) {
            throw new TimeMachineException(TMStatus.TM_DISK_UNAVAILABLE,
                "Can't get mount status: " + disk);
        }
        else if (minfo.isShare()) {
            throw new UnsupTimeMachineException(
                TMStatus.TM_UNSUP_NETWORK_DISK,
                "Can't use networked backup-disks: " + disk);
        }

        /**
         *  Locate the directory that owns (all?) backup-data.
         */
        File db = new File(disk, "Backups.backupdb");
        if (!db.isDirectory()) {
            throw new TimeMachineException(TMStatus.TM_NO_BACKUPS_DIR,
                "Missing or inaccessible directory: " + db);
        }

		/**
         *  And the host contains its own backups,
         *  in a directory named for the computer-name.
         */
        String hostname = validHostName();
        File hostDir = new File(db, hostname);
        if (!hostDir.isDirectory()) {
            throw new TimeMachineException(TMStatus.TM_NO_HOSTNAME_DIR,
                "Missing or inaccessible directory: " + hostDir);
        }

        return hostDir;
    }

    /**
     *  Before inspecting backups on a certain computer, you must
     *  settle on one of the known names.
     *  For this purpose, two names is one preference too many.
     */
    private String validHostName()
        throws TimeMachineException
    {
        // _configName returns null on any lookup failure, so null and empty are both treated as a
        // missing name.
        String cname = _computerName();
        if (cname == null || cname.length() == 0) {
            throw new TimeMachineException(TMStatus.TM_NO_HOSTNAME,
                "Invalid computer-name: " + cname);
        }
        if (isMismatchForbidden) {
            String lname = _hostName();
            if (lname == null || lname.length() == 0) {
                throw new TimeMachineException(TMStatus.TM_NO_HOSTNAME,
                    "Invalid host-name: " + lname);
            }
            else if (!cname.equalsIgnoreCase(lname)) {
                throw new TimeMachineException(TMStatus.TM_MISMATCHED_HOSTNAME,
                    "Mismatched host-name: " + lname
                    + ", computer-name: " + cname);
            }
        }

        return cname;
    }

    /**
     * Never throws. Failures print only when DEBUG is on, and they return null.
     */
    public String _configName(String path, String key) {
        try {
            String name = tmInfo.getConfigString(tmProcessName, path, key);
            return name;
        }
        catch (Exception x) {
            if (DEBUG) x.printStackTrace(System.out);
            return null;
        }
    }

    public String _computerName() {
        return _configName("/System/System", "ComputerName");
    }

    public String _hostName() {
        return _configName("/System/Network/HostNames", "LocalHostName");
    }

    public MountInfo _getMount(String path) {
        try {
            MountInfo m = tmInfo.getMountInfo(path);
            return m;
        }
        catch (Exception x) {
            if (DEBUG) x.printStackTrace(System.out);
            return null;
        }
    }

    /**
     *  True iff the user has enabled a Time Machine backup disk.
     *  This merely provides an overall answer; it also depends
     *  on what {@link #_tmTarget()} gives back upon performing
     *  its own controlled failure.
     */
    public boolean _tmEnabled() {
        return tmEnabled;
    }

    /**
     *  Answers the root directory (a volume mount-point) for the
     *  configured backup-disk, by resolving the stored alias.
     */
    public String _tmTarget()
        throws UnsupportedEncodingException
    {
        return tmInfo.resolvePathname(tmAliasBytes);
    }

    /**
     *  Answers the pathname recorded in the backup-disk alias,
     *  without resolving it.
     */
    public String _tmPathname()
        throws UnsupportedEncodingException
    {
        return tmInfo.copyPathname(tmAliasBytes);
    }

    /**
     * Cleared before each load, so a plist without AutoBackup or BackupAlias reads as disabled
     * with no alias, never as the previous values.
     */
    public void _resetForPlist() {
        tmEnabled = false;
        tmAliasBytes = null;
    }

    public void _refresh()
        throws IOException
    {
        _resetForPlist();
        tmPlist.load(this);
    }

    /**
     *  Receives values into Java structures during the very
     *  short time before Cocoa deletes them.
     */
    public void extractFromPlist(NSDictionary dict)
        throws IOException
    {
        Object result = dict.objectForKey("AutoBackup");
        if (result instanceof Number) {
            Number alive = (Number) result;
            // Any nonzero number means enabled. A missing or non-number value leaves it false.
            tmEnabled = alive.intValue() != 0;
        }

        result = dict.objectForKey("BackupAlias");
        if (result instanceof NSData) {
            NSData data = (NSData) result;
            int size = data.length();
            // The bytes are copied now because the NSData is released when load() pops its pool.
            // An empty alias leaves the field null.
            if (size > 0) {
                tmAliasBytes = data.bytes(0, size);
            }
        }
    }

    /**
     * Fixes today's name prefix and the Latest target as they stand now. dailyState() compares
     * against both and fails if this hasn't run.
     */
    protected void dailySetup(File hostdir, String dailyhour) {
        /**
         *  Sanify a blank or dumb parameter.
         */
        if (dailyhour == null) {
            // no value means the current hour
        }
        else if (dailyhour.toLowerCase().startsWith("now")) {
            // "now" also means the current hour
            dailyhour = null;
        }

        datedPrefix = todaysPrefix(dailyhour);
        latestAtSetup = nameOfLatest(hostdir);
        inProgress = null;
        explain(".. looking for: " + datedPrefix + ",  latest: " + latestAtSetup);
    }

    private String datedPrefix;
    private String latestAtSetup;

    /**
     * Pads to at least two digits: 7 becomes "07", and a four-digit year is unchanged.
     */
    private DecimalFormat NN = new DecimalFormat("00");

    /**
     *  Builds "YYYY-MM-DD-HH" for today, using the given hour
     *  or else the current one.
     */
    private String todaysPrefix(String dailyhour) {
        // The date is taken in the default time zone at the moment of setup.
        GregorianCalendar cal = new GregorianCalendar();
        if (dailyhour == null) {
            dailyhour = NN.format(cal.get(Calendar.HOUR_OF_DAY));
        }

        StringBuffer b = new StringBuffer();
        b.append(NN.format(cal.get(Calendar.YEAR)));
        // MONTH counts from 0, hence the +1: March is 2 and prints "03". With hour "00" the prefix
        // looks like YYYY-03-05-00.
        b.append("-").append(NN.format(cal.get(Calendar.MONTH) + 1));
        b.append("-").append(NN.format(cal.get(Calendar.DAY_OF_MONTH)));
        b.append("-").append(dailyhour);
        return b.toString();
    }

    /**
     * Follows the Latest link to its real directory and returns that name. Any failure, or a
     * non-directory target, gives "".
     */
    private String nameOfLatest(File from) {
        try {
            File latest = new File(from, "Latest");
            File target = latest.getCanonicalFile();
            if (!target.isDirectory()) {
                return "";
            }
            else {
                return target.getName();
            }
        }
        catch (IOException oops) {
            return "";
        }
    }

    protected int dailyState(File hostdir) {
        if (!hostdir.isDirectory()) {
            throw new IllegalArgumentException("Must be a directory: " + hostdir);
        }
        if (datedPrefix == null) {
            throw new IllegalStateException("Didn't call dailySetup() first");
        }

        String latest = nameOfLatest(hostdir);
        // Because the prefix ends in the hour, it matches only backups named for that hour of
        // today: "...-00" matches "...-000512" but not "...-140512".
        if (latest.startsWith(datedPrefix)) {
            return STATE_COMPLETED;
        }
        else if (!latest.equals(latestAtSetup)) {
            // "Latest" changed since setup, so a backup got completed.
            return STATE_COMPLETED;
        }

        // Once found, the in-progress name is kept for later calls. An item not starting with
        // today's prefix is ignored.
        if (inProgress == null) {
            String item = anyInProgress(hostdir);
            if (item.startsWith(datedPrefix)) {
                inProgress = item;
                explain(".. in progress: " + inProgress);
            }
        }
        if (inProgress == null) {
            return STATE_NOT_PERFORMED;
        }

        File item = new File(hostdir, inProgress);
        // While the item's directory exists, the backup is taken to be running.
        if (item.isDirectory()) {
            return STATE_IN_PROGRESS;
        }
        else if (new File(hostdir, inProgress.substring(0,
                inProgress.length() - ".inprogress".length())).isDirectory()) {
            // renamed to its final name, but "Latest" not yet updated
            return STATE_IN_PROGRESS;
        }
        else {
            // it has completed, or abandoned
            return STATE_COMPLETED;
        }
    }

    private String inProgress;

    /**
     * Returns the first non-hidden entry ending in ".inprogress" in any case, or "" if there is
     * none. File.list() order is unspecified, so with several matches any one may come back.
     */
    private String anyInProgress(File hostdir) {
        String[] items = hostdir.list();
        for (int i = 0; i < items.length; ++i) {
            String item = items[i];
            if (!item.startsWith(".")
            && item.toLowerCase().endsWith(".inprogress")) {
                return item;
            }
        }
        return "";
    }
}
