package com.veldero.util;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.core.Timmy;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.util.BJSchedFuncs;
import com.bj5.util.PathnameSetFilter;
import com.tornetia.fileutils.MacAliasResolver;
import com.tornetia.timemachine.TMStatus;
import com.tornetia.timemachine.TimeMachine;
import com.tornetia.timemachine.TimeMachineException;

import ixmeza.io.FileForker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class BJContinuumBuSetFuncs
{
    /**
     * Orders backup items by the file name of their full path, not by the whole path.
     */
    private static class BUItemComparator
            implements Comparator<BJdbBUItem>
    {
        public int compare(final BJdbBUItem item1, final BJdbBUItem item2)
        {
            final String name1 = item1.getFullPathAsFile().getName();
            final String name2 = item2.getFullPathAsFile().getName();

            final boolean dot1 = name1.startsWith(".");
            final boolean dot2 = name2.startsWith(".");

            if (dot1 != dot2)
            {
                // Names starting with a dot sort after all others. Each group is ordered ignoring
                // case, e.g. "Desktop", "music", ".ssh".
                return dot1 ? 1 : -1;
            }
            else
            {
                return name1.compareToIgnoreCase(name2);
            }
        }
    }

    private static Comparator<BJdbBUItem> listSortingComparator =
            new BUItemComparator();
    private static final boolean DEVMODE = false;
    private static final boolean bjkVelderoFakeLeopard = false;

    public static long selectedStorageForItem(BJdbBUItem item)
    {
        // return 0 if null or isDeletedBool is true
        if ((item == null) || item.getIsDeletedFromSet())
            return 0;

        // return the bytecount
        return item.getScanTtlBytes();
    }

    private static boolean verifyTimeMachine_WAS()
    {
        boolean lvTMOkay = true;
        TimeMachine lvTimeMachine = Timmy.getTimeMachine();

        File lvTMLatestDir = null;

        if (lvTMOkay)
        {
            try
            {
                lvTMLatestDir = lvTimeMachine.getLatestHostBackupDir();
                BJLogger.addTrace("timmy", "verifyTimeMachine(): " + lvTMLatestDir);
            }
            catch (TimeMachineException e)
            {
                lvTMOkay = false;

                CoreBridge.log("     " + getRemedyFor(e));
            }
            catch (Exception e)
            {
                lvTMOkay = false;

                CoreBridge.log("verifyTimeMachine() Exception: " +
                        e.getMessage());
            }
        }

        return lvTMOkay;
    }

    public static BJdbBackupSet createOnTheFlyBuSet()
    {
        short lvNextSetUnique = 1;

        // initialize backupset object
        BJdbBackupSet lvBUSet = new BJdbBackupSet((short) 1, BJConfig.appName());
        // set items
        try
        {
            // A scan failure is only printed. The set is still created, scheduled and saved,
            // without the scanned items.
            lvBUSet.setBUItems(updateTimeMachineBuItems(true, null));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        BJLogger.addTrace("snx", "buItems: " + lvBUSet.getBUItems());
        // email
        lvBUSet.setDoSendEmail(BJSettingsDB.sharedPrefs().getSendSessEmails());
        // finish action
        lvBUSet.setFinishAction(BJdbBackupSet.FNSHQUIT);

        // auto exec
        lvBUSet.setDeferAutoExec(false);

        // add schedule
        BJdbSchedule lvSched = new BJdbSchedule();
        lvSched.setType(2);
        lvSched.setEveryNum(1);
        lvSched.setEveryType(0);
        // We'll backup all day, so enable all days of the week.
        lvSched.setSun(true);
        lvSched.setMon(true);
        lvSched.setTue(true);
        lvSched.setWed(true);
        lvSched.setThu(true);
        lvSched.setFri(true);
        lvSched.setSat(true);

        lvSched.setStartDateTime(BJSchedFuncs.generateContinuumDateTime());

        // Add this schedule to the vector
        Vector<BJdbSchedule> lvSchedVect = null;
        // An existing schedule vector on the set is extended rather than replaced.
        lvSchedVect = lvBUSet.getScheds();
        if (lvSchedVect == null)
        {
            lvSchedVect = new Vector<BJdbSchedule>();
        }
        lvSchedVect.add(lvSched);

        // Save the vector in the object
        lvBUSet.setScheds(lvSchedVect);

        // recalc the nextExecTimestamp
        lvBUSet.recalcNextExecTS();

        // INSERT new set into settings db
        if (!BJSettingsDB.sharedInstance().insertSingleBUSet(lvBUSet))
        {
            BJLogger.addLine("Error creating new Backup Set.");
            CoreBridge.coreAlerter().runCriticalAlert("Error", "Error" +
                    " creating new Backup Set.", null, null, null);
            return null;
        }
        else if (!BJSettingsDB.saveToDisk())
        {
            BJLogger.addLine("Preferences could not be saved to disk.");
            CoreBridge.coreAlerter().runCriticalAlert("Error", "The new" +
                    " settings could not be saved to disk.", null, null, null);
            return null;
        }

        // return
        return lvBUSet;
    }

    private static byte[] generateAliasForFile(File pFile) throws IOException
    {
        final MacAliasResolver lvRslvr = new MacAliasResolver(
                FileForker.MakeOne());

        //need to get the alias
        byte[] lvAliasBlob = lvRslvr.createBlob(pFile.getAbsolutePath());

        return lvAliasBlob;
    }

    private static File getLatestDir()
    {
        try
        {
            File latest = Timmy.getTimeMachine().getLatestHostBackupDir();
            BJLogger.addTrace("timmydir", "getLatestDir(): " + latest);
            return (latest);

        }
        catch (TimeMachineException tmFailure)
        {
            // On failure the remedy is printed and null is returned. fullyResolvedPathForItem then
            // returns an empty path.
            System.out.println("## Could not get the latest TM backup dir.  Try this to correct the problem:");
            System.out.println("##   " + getRemedyFor(tmFailure));
            return (null);
        }
    }

    public static String getRemedyFor(TimeMachineException exception)
    {
        switch (exception.status)
        {
            case TMStatus.TM_NOT_CONFIGURED:
                return "Configure Time Machine using its prefs pane.";
            case TMStatus.TM_TURNED_OFF:
                return "Turn on Time Machine in its prefs pane.";
            case TMStatus.TM_DISK_UNAVAILABLE:
                return "Connect the Time Machine backup disk.";
            case TMStatus.TM_NO_HOSTNAME:
                return "Set a computer name in the 'Sharing' prefs pane.";
            case TMStatus.TM_NO_BACKUPS_DIR:
                return "Perform a Time Machine backup now.";
            case TMStatus.TM_NO_HOSTNAME_DIR:
                return "Perform a Time Machine backup now.";
            case TMStatus.TM_MISMATCHED_HOSTNAME:
                return "Change the computer name in the 'Sharing' prefs pane so it has only" +
                        " letters (A-Za-z), digits (0-9), and hyphens";
            case TMStatus.TM_UNSUP_NETWORK_DISK:
                return "Don't use a networked Time Machine backup disk.";

            default:
                // Unknown statuses report the raw status and message. Statuses 5 and 6 share one
                // remedy.
                return "Contact customer support with this info:\n" +
                        " status = " + exception.status + ", cause = " +
                        exception.getMessage();
        }
    }

    private static Vector<BJdbFilter> filtersForTMLatestDir(File pFile)
            throws Exception
    {
        Vector<BJdbFilter> lvVectToReturn = new Vector<BJdbFilter>();

        // get the boot vol name
        String lvBootVolumeName = bootVolumeName();

        // for each child of the pFile (except the boot vol)
        //      if not boot vol, add to items
        addTopLevelFiltersForLatest(pFile, lvVectToReturn, lvBootVolumeName);

        // boot vol dir
        File lvUserTMBootVol = new File(pFile, lvBootVolumeName);

        // user's home dir
        String lvHomeDirPath = determineHomeDirPath();

        addBootVolFiltersExceptHome(lvUserTMBootVol, lvVectToReturn, lvHomeDirPath);

        // end of function.
        return lvVectToReturn;
    }

    private static void addBootVolFiltersExceptHome(File pUserTMBootVol,
                                                    Vector<BJdbFilter> pVect, String pHomeDirPath)
    {
    }

    private static String determineHomeDirPath()
    {
        // make sure we get the home dir of the user running the backup
        return BJUserDataDirs.sharedInstance().getUserHomeFolder().getAbsolutePath();
    }

    private static void addTopLevelFiltersForLatest(File pLatestTMDir,
                                                    Vector<BJdbFilter> pVect, String pBootVolumeName)
    {
        // for each child, add
        String[] lvChildren = pLatestTMDir.list();
        for (String lvVolName : lvChildren)
        {
            // add filter unless skipped
            if (!lvVolName.equals(pBootVolumeName))
            {
                BJdbFilter lvFilter = null;

                lvFilter = new BJdbFilter();
                lvFilter.setType(10);
                lvFilter.setCompareOp(0);
                lvFilter.setValue(
                        new File(pLatestTMDir, lvVolName).getAbsolutePath());
                lvFilter.setComments("Volume");

                pVect.add(lvFilter);
            }
        }
    }

    private static String bootVolumeName() throws Exception
    {
        // lvVols
        File lvVolsDir = new File("/Volumes");

        // for each vol name, make a file and find that one that matches "/"
        String[] lvChildren = lvVolsDir.list();
        for (String name : lvChildren)
        {
            // The boot volume is the /Volumes entry whose canonical path resolves to "/". If no
            // entry does, null is returned.
            if ((new File(lvVolsDir, name).getCanonicalPath()).equals("/"))
            {
                return name;
            }
        }

        return null;
    }

    public static Vector<BJdbBUItem> updateTimeMachineBuItems(
            boolean pNewInstall, Vector<BJdbBUItem> pCurItems)
            throws Exception
    {
        // Without Time Machine awareness the current items come back as a new vector, never the
        // caller's instance. Null or empty input gives an empty vector.
        if (!BJConfig.isTMAware())
        {
            if ((pCurItems == null) || (pCurItems.size() == 0))
            {
                return new Vector<BJdbBUItem>();
            }

            return new Vector<BJdbBUItem>(pCurItems);
        }

        // Locate the correct Time Machine Volume Name
        File lvTMLatestDir = getLatestDir();

        // Build list of NEW items in the TM Volume
        Vector<BJdbBUItem> lvNewItemsVect = itemsInTMLatestDir(lvTMLatestDir);

        // Prune down the OLD items, keep only those that were matched, then
        // add to the resultant list items that are in NEW and not in OLD.
        Vector<BJdbBUItem> lvItemsVectToReturn =
                updateOldBuItemsFromNew_Unsorted(pNewInstall,
                        pCurItems, lvNewItemsVect);

        // Resort the combined list
        Collections.sort(lvItemsVectToReturn, listSortingComparator);

        // return
        return lvItemsVectToReturn;
    }

    private static Vector<BJdbBUItem> updateOldBuItemsFromNew_Unsorted(
            boolean pNewInstall, Vector<BJdbBUItem> pOldVector,
            Vector<BJdbBUItem> pNewVector) throws CloneNotSupportedException
    {
        // Keep a vector of OLD items missing from NEW. After the NEW
        // items are added, remove from the backing vector those that
        // are marked as deleted.
        Vector<BJdbBUItem> lvDeletedItemsVect =
                new Vector<BJdbBUItem>();

        // Check for NULL
        if (pOldVector == null)
            pOldVector = new Vector<BJdbBUItem>();

        // Remove from NEW those items that are already in OLD.
        // If the item is not in NEW, add it to the deleted list to be handled later.
        boolean lvDidRemove = false;
        for (BJdbBUItem lvOldItem : pOldVector)
        {
            // Matching goes through removeElement, so it depends on BJdbBUItem equality. A matched
            // old item stays in the result with its existing id and flags, and the fresh scan of
            // it is dropped from NEW. Only unmatched scans get a new id below.
            lvDidRemove = (pNewVector.removeElement(lvOldItem));
            if (!lvDidRemove)
            {
                // Old items missing from the latest backup are not dropped here. They are removed
                // at the end only if they are also flagged deleted.
                lvDeletedItemsVect.add(lvOldItem);
            }
        }

        // Add all items remaining in NEW to OLD
        // that is considered an ADD change.
        for (BJdbBUItem lvNewItem : pNewVector)
        {
            // On a new install, "Library" and "Documents" are not marked deleted.
            if (pNewInstall)
            {
                String lvFullPath = lvNewItem.getFullPath();

                // For example, "/TM/Latest/HD/Users/a/Documents" yields "Documents".
                int lvIndex = lvFullPath.lastIndexOf(File.separator);
                String lvItemName = "";
                if (lvIndex >= 0)
                {
                    lvItemName = lvFullPath.substring(lvIndex + 1,
                            lvFullPath.length());
                }

                // Scanned items arrive flagged deleted, so on a new install only Documents and
                // Library start out included. A path with no separator gives an empty name, which
                // matches neither.
                if (lvItemName.equals("Documents") ||
                        lvItemName.equals("Library"))
                {
                    lvNewItem.setIsDeletedFromSet(false);
                }
            }

            // be sure the new items have a good unique id
            short lvNextItemUnique =
                    BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
            lvNewItem.setUniqueId(lvNextItemUnique);

            pOldVector.add(lvNewItem);
        }

        // Now prune from the combined list those items marked as deleted.
        for (BJdbBUItem lvDeletedItem : lvDeletedItemsVect)
        {
            // An old item that is gone from the backup but still included in the set survives the
            // merge. Only items flagged deleted are pruned.
            if (lvDeletedItem.getIsDeletedFromSet())
            {
                lvDidRemove = pOldVector.removeElement(lvDeletedItem);
                if (!lvDidRemove)
                {
                    BJLogger.addLine("Could not remove deleted item: " + lvDeletedItem.getFullPath());
                }
            }
        }

        return pOldVector;
    }

    private static Vector<BJdbBUItem> itemsInTMLatestDir(File pTMLatestDir)
            throws Exception
    {
        Vector<BJdbBUItem> lvVectToReturn =
                new Vector<BJdbBUItem>();

        // Find the boot vol name
        String lvBootVolumeName = bootVolumeName();
        BJLogger.addTrace("timmy", "BootVol: " + lvBootVolumeName);

        // Get the home dir of the user running the backup
        String lvHomeDirPath = BJUserDataDirs.sharedInstance().getUserHomeFolder().getAbsolutePath();

        BJLogger.addTrace("timmy", "lvHomeDirPath: " + lvHomeDirPath);

        // Locate the user's home dir inside the Time Machine backup
        File lvTMHome = locateTMUserHomeDir(pTMLatestDir, lvBootVolumeName,
                lvHomeDirPath);

        BJLogger.addTrace("timmy", "lvTMHome: " + lvTMHome);

        // No readable home dir in the backup yields an empty vector.
        if (lvTMHome == null)
            return lvVectToReturn;

        // Only items in the user's home directory are included.
        lvVectToReturn = generateVectOfAllItemsInDir(pTMLatestDir,
                lvTMHome, homeExclusionSet());

        // return
        return lvVectToReturn;
    }

    // These are the items NOT syncd for the home directory
    private static Set<String> homeExclusionSet()
    {
        // exclude these home folders
        Set<String> set = new TreeSet<String>();
        set.add(".Trash");
        set.add(".DS_Store");
        set.add(".Trashes");

        return set;
    }

    private static Vector<BJdbBUItem> generateVectOfAllItemsInDir(
            File pTMLatestDir, File pSomeTMDir, Set<String> exclusionSet)
    {
        // vector to hold children
        Vector<BJdbBUItem> lvVectToReturn =
                new Vector<BJdbBUItem>();

        // Add an item for every child of the directory.
        String[] lvChildren = pSomeTMDir.list();

        // list() returns null when the directory cannot be listed, and that yields an empty
        // vector.
        if (lvChildren == null)
            return lvVectToReturn;

        for (String name : lvChildren)
        {
            // Allow for null element for exclusions
            if ((exclusionSet == null) || !exclusionSet.contains(name))
            {
                // generate the full path
                File lvCurItem = new File(pSomeTMDir, name);

                // create an item
                BJdbBUItem lvBUItem =
                        new BJdbBUItem(
                                BJdbBUItem.TEMP_UNIQUE_ID,
                                lvCurItem);

                // mark it a temp item
                lvBUItem.setIsTempItem(true);

                // mark it deleted but included in manual backups
                lvBUItem.setIsDeletedFromSet(true);
                lvBUItem.setIncludeInManualBackups(true);

                // set the pending action as nothing(?)
                lvBUItem.setPendActnType(BJdbBUItem.PNDACTN_NONE);

                // set the rel-short-path
                lvBUItem.setRltvPathPath(relativePathFromDirs(
                        pTMLatestDir.getAbsolutePath(),
                        lvCurItem.getAbsolutePath()));

                // set the path type
                lvBUItem.setRltvPathType(BJdbBUItem.RLTVPATH_TIMEMACHINE_LATEST);

                // add the item to return
                lvVectToReturn.add(lvBUItem);
            }
        }

        // return
        return lvVectToReturn;
    }

    private static String relativePathFromDirs(String pRootDir,
                                               String pItemInRoot)
    {
        // make sure the pRootDir DOES NOT have the '/' at the end.
        // pItemInRootDir, however, DOES HAVE it.
        int lvStartPos = pRootDir.length();
        // The result keeps its leading separator. For example, root "/TM/Latest" (length 10) and
        // item "/TM/Latest/HD/Users/a" give "/HD/Users/a". The item path must start with the root.
        return pItemInRoot.substring(lvStartPos);
    }


    private static File locateTMUserHomeDir(File pFile, String pBootVolumeName,
                                            String pHomeDirPath)
    {
        BJLogger.addTrace("timmy", "pFile: " + pFile + ", pBoot: " + pBootVolumeName + ", pHome: " + pHomeDirPath);

        // make home dir
        File lvFileToReturn = new File(pFile, pBootVolumeName +
                File.separator + pHomeDirPath);

        BJLogger.addTrace("timmy", "lvFileToReturn: " + lvFileToReturn);

        // test to see if exists, does NOT throw an exception, simply
        // returns null.
        if (lvFileToReturn.exists() && lvFileToReturn.canRead())
        {
            return lvFileToReturn;
        }

        return null;
    }

    public static boolean canRunIfDailyNotDone()
    {
        // if you are before today's 1:00am, you can't
        GregorianCalendar lvMarkerTime = new GregorianCalendar();
        int lvHour = 1;
        int lvMinute = 0;
        // The marker is today at 01:00:00.000 local time. Because the test below is strict,
        // exactly 01:00:00.000 still returns false.
        lvMarkerTime.set(Calendar.HOUR_OF_DAY, lvHour);
        lvMarkerTime.set(Calendar.MINUTE, lvMinute);
        lvMarkerTime.set(Calendar.SECOND, 0);
        lvMarkerTime.set(Calendar.MILLISECOND, 0);

        // right now
        GregorianCalendar lvRightNow = new GregorianCalendar();

        // test it out
        if (lvRightNow.compareTo(lvMarkerTime) > 0)
        {
            // right now is after the marker time, so it is
            // okay to run the scheduled backup.
            return true;
        }
        else
        {
            // right now was before the marker time, so the
            // scheduled backup can't run yet.
            return false;
        }
    }

    public static Vector<BJdbBUItem> cleanItemsForBackup(
            Vector<BJdbBUItem> pCurItems) throws Exception
    {
        // do nothing if not TMAware
        if (!BJConfig.isTMAware())
        {
            // Here the caller's own vector is returned unfiltered. Otherwise a new vector holds
            // only items not flagged deleted.
            return pCurItems;
        }

        Vector<BJdbBUItem> lvVectToReturn = new Vector<BJdbBUItem>();

        for (BJdbBUItem item : pCurItems)
        {
            if (!item.getIsDeletedFromSet())
            {
                lvVectToReturn.add(item);
            }
        }

        return lvVectToReturn;
    }

    public static String fullyResolvedPathForItem(BJdbBUItem lvBUItem)
    {
        // The empty string is returned when the item is not type 2, when no latest dir is
        // available, or when the canonical path fails.
        String lvToReturn = "";

        // test to see if type is a Time Machine path
        if (lvBUItem.getRltvPathType() == BJdbBUItem.RLTVPATH_TIMEMACHINE_LATEST)
        {
            // get proper TMDirectoryOrError
            File lvTMLatestDir = getLatestDir();

            BJLogger.addTrace("tmAware.1", "latestDir: " + lvTMLatestDir);

            // if lvTMLatestDir is not NULL
            //    add path to it.
            if (lvTMLatestDir != null)
            {
                try
                {
                    // This concatenation relies on the stored relative path beginning with a
                    // separator, as relativePathFromDirs produces.
                    lvToReturn =
                            lvTMLatestDir.getCanonicalPath() +
                                    lvBUItem.getRltvPathPath();
                    BJLogger.addTrace("tmAware.1",
                            " path: " + lvToReturn);

                }
                catch (IOException e)
                {
                    BJLogger.addLine("Could not obtain full path to '" +
                            lvBUItem.getRltvPathPath() + "'. Error: " + e);
                }
            }
        }

        // set as return value
        return lvToReturn;
    }

    public static void addSpecialTMFilters(List<BJdbFilter> filterList)
    {
        // do nothing if not TMAware
        if (!BJConfig.isTMAware())
        {
            return;
        }

        try
        {
            PathnameSetFilter exFilter = new PathnameSetFilter(BJConfig.isTMAware());
            String userHome = CoreBridge.coreWorkspace().userHome();
            File userFile;

            // Change mapping from Exclusions to real filters
            String PER_USER = "~/";
            int SKIPPED = PER_USER.length();
            // Get this computer's unique exclusions
            Iterable<String> exIter = Timmy.getTimeMachine().getLatestUserExclusions();
            for (String pathname : exIter)
            {
                if ((pathname == null) || (pathname.length() == 0))
                {
                    continue;
                }

                // Change one type of exclusion into absolute path
                if (pathname.startsWith(PER_USER))
                {
                    userFile = new File(userHome, pathname.substring(SKIPPED));
                    pathname = userFile.getAbsolutePath();
                }
                exFilter.add(pathname);
            }

            // Build the list of filters
            if (exFilter.size() > 0)
            {
                filterList.add(exFilter);
            }
        }
        catch (TimeMachineException e)
        {
            // Time Machine unavailable: no filters are added.
        }
    }
}
