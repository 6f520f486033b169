package com.obvenex.core.engine.diskscan;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.Conversions;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The OPScanner class computes the number of files, folders and bytes contained
 * in the folder described by a "GetSizes" notification, and reports the result
 * to the scan controller when done.
 *
 */
public class OPScanner extends InterruptableThread {

    /**
     * These match the literal status values 0, 1 and 3 that customRunner writes to the scan task.
     */
    private static final int NEW = 0;
    private static final int CLEAN = 1;
    private static final int ABORTED = 3;

    //Internal links/pointers
    private OPScanController ivMasterController = null;
    //Instance variables
    private Vector<File> ivItemsToScan = null;	//The vector of folders to scan.
    /**
     * Set the listeners before start(). The scanner thread reads them without locking, and start()
     * makes earlier writes visible to it.
     */
    private OPScanProgressListener ivProgressListener = null; //Tracks and keeps UI progress
    //updated.
    private FoundItemListener ivFoundItemListener = null; //Tracks dynamic status of items found.
    private int ivNumFilesScanned = 0;
    private int ivNumFoldersScanned = 0;
    /**
     * Sums File.length() values. A double stays exact up to 2^53 bytes.
     */
    private double ivNumBytesScanned = 0;
    private NSNotification ivNotification;
    /**
     * Replaced by validateNotification once the notification passes its checks. If validation
     * fails, this default task is reported with unique id 0.
     */
    private OPScanTask ivScanTask = new OPScanTask();

    //------------------------------------------------------------------------------
    //
    // --- CONSTRUCTOR METHOD ---
    //
    //------------------------------------------------------------------------------
    /**Constructor method.  Runs the super constructor and stores the
     * controller and notification.
     * @param pMaster OPScanController The controller to report to when done.
     * @param pNotification NSNotification describing the folder to scan.
     */
    public OPScanner(OPScanController pMaster, NSNotification pNotification) {
        super("Scanner");
        ivMasterController = pMaster;
        ivNotification = pNotification;
    }

    /**setProgressListener()
     * Allows for the service that uses this process to set a listener for the
     * scan progress.
     * @param pListener OPScanProgressListener the class that will implement the
     * listener.  This listener is notified as each top-level folder is scanned.
     */
    public void setProgressListener(OPScanProgressListener pListener) {
        ivProgressListener = pListener;
    }

    /**setFoundItemListener()
     * Allows for the service that uses this process to set a listener for the
     * files found.
     * @param pListener FoundItemListener the class that will implement the
     * listener.  This listener is notified of every file found during the scan.
     */
    public void setFoundItemListener(FoundItemListener pListener) {
        ivFoundItemListener = pListener;
    }

    //------------------------------------------------------------------------------
    //
    // --- ABSTRACT CLASSES IMPLEMENTED HERE ---
    //
    //------------------------------------------------------------------------------
    @Override
    void didInitiatePauseStop(int newValue) {
    }

    /**This is the method that actually runs the program code in the
     * run() method.  This allows for the run() method to be developed more in
     * the child classes defined here and not have to worry about any of the
     * explicit threading mechanisms.
     */
    @Override
    void customRunner() {
        try {
            // Checked once before validation. A stop requested before the thread starts skips the
            // scan; status stays 0 and is reported as 1 with zero counts.
            if (!shouldStopThread()) {
                boolean lvIsValidTask = validateNotification();
                if (lvIsValidTask) {
                    //Scan all the passed folders, within stop flag constrains
                    scannerMasterControl();
                } else {
                    // 3 matches ABORTED.
                    ivScanTask.setScanStatus(ABORTED);
                }

            }
        } catch (Exception e) {
            // Any exception from validation or scanning lands here, for example a
            // ClassCastException when FullPath is not a String. Status becomes 3, and the counts
            // gathered so far are still reported.
            System.out.println("Caught unhandled exception in FolderScanner.customRunner(): " + e.getMessage());
            e.printStackTrace(System.out);
            ivScanTask.setScanStatus(ABORTED);
        } finally {
            // In finally so the controller always receives a result, including partial counts
            // after a stop or an exception.
            ivScanTask.setNumFiles(ivNumFilesScanned);
            ivScanTask.setNumFolders(ivNumFoldersScanned);
            ivScanTask.setBytes(ivNumBytesScanned);
            // 0 means nothing set a status, so the scan is reported as clean (1). A user stop also
            // ends with status 1.
            if (ivScanTask.getScanStatus() == NEW) {
                ivScanTask.setScanStatus(CLEAN);
            }
            // Runs on this thread and takes the controller's lock.
            ivMasterController.setScannerFinished(ivScanTask);
            // After this the instance no longer holds the controller or the listeners, so it must
            // not report again.
            cleanUpInstance();
        }
    }

    /**Checks the notification and reads the folder to scan and its unique id
     * from its user info.
     * @return True if the notification describes a valid scan, false otherwise.
     */
    private boolean validateNotification() {
        String lvNtfyName = ivNotification.name();
        NSDictionary lvNtfyUsrInfoDict = ivNotification.userInfo();
        if (!lvNtfyName.equals("GetSizes")) {
            System.out.println("OPLongRunningTask.handleNotifies() received non GetSizes notification: " + lvNtfyName);
            return false;
        }
        if (lvNtfyUsrInfoDict == null) {
            System.out.println("OPLongRunningTask.handleNotifies() received null userInfo dict: " + lvNtfyName);
            return false;
        }
        // A non-empty dictionary without a usable FullPath is not rejected here. The failure in
        // the lines below propagates to customRunner, which sets status 3.
        if (lvNtfyUsrInfoDict.count() <= 0) {
            System.out.println("OPLongRunningTask.handleNotifies() received EMPTY userInfo dict: " + lvNtfyName);
            return false;
        }
        System.out.println("The values received from Objective-C controller are:\n " + lvNtfyUsrInfoDict);
        ivItemsToScan = new Vector<>();
        ivItemsToScan.add(new File((String) lvNtfyUsrInfoDict.valueForKey("FullPath")));
        // A fresh task replaces the default one before the id is stored.
        ivScanTask = new OPScanTask();
        ivScanTask.setItmUniqueId(Conversions.extractIntFromDictObj(lvNtfyUsrInfoDict.valueForKey("UniqueId")));
        return true;
    }

    /**Scans each folder in the list of items to scan.*/
    private void scannerMasterControl() {

        if (ivItemsToScan == null) {
            return;
        }

        // i is the 1-based position and j the total. With the single path added by
        // validateNotification, progress reads as 1 of 1.
        int i = 0, j = ivItemsToScan.size();
        File lvCurFileObj;
        
        //Loop through the list of folders to scan
        Iterator<File> lvItmIterator = ivItemsToScan.iterator();
        while (lvItmIterator.hasNext()) {
            i++;
            lvCurFileObj = lvItmIterator.next();

            // A missing path or a non-folder is only logged. The status is not changed, so the
            // result is status 1 with zero counts.
            if (lvCurFileObj.exists() && lvCurFileObj.isDirectory()) {
                //Notify the user about what is being checked
                if (ivProgressListener != null) {
                    // The return value is ignored; only shouldStopThread can end the scan.
                    ivProgressListener.setPrimaryStatusWithStop(j, i, "Scanning " + lvCurFileObj.getName());
                }

                //Count the files, folders and bytes in this folder
                scanAFolder(lvCurFileObj);
                // Checked after each top-level folder so that a stop skips the remaining ones.
                if (shouldStopThread()) {
                    return;
                }
            } else {
                System.out.println(lvCurFileObj.getAbsolutePath() + "could not be scanned.  It either doesn't exist or is not a folder.");
            }
        }
    }

    private void scanAFolder(File pFileObjToScan) {
        if (pFileObjToScan == null) {
            System.out.println("pFileObjToScan was null.  scanAFolder() exiting.");
            return;
        }

        if (!pFileObjToScan.exists()) {
            System.out.println("scanAFolder() was passed a Finder Item of " + pFileObjToScan.getAbsolutePath() + " but it no longer exists on the drive.  Exiting.");
            return;
        }

        if (!pFileObjToScan.isDirectory()) {
            System.out.println("scanAFolder() was passed a Finder Item of " + pFileObjToScan.getAbsolutePath() + " but it is not a directory.  Exiting.");
            return;
        }

        //Make a list of incomplete folders and add the user-chosen folder to it so folders can be accurately scanned.
        Vector<File> lvIncompleteFolders = new Vector<>();
        HashSet<String> lvVisitedFolders = new HashSet<>();
        if (!lvIncompleteFolders.add(pFileObjToScan)) {
            System.out.println("Couldn't add chosen folder to lvIncompleteFolders vector.");
            return;
        }

        File lvCurFileObj;	//Current file being examined
        int lvLastItem;
        String lvErrorMsg;
        //while there are still folders in the vector
        while (!lvIncompleteFolders.isEmpty()) {
            // Copy last subfolder from vector, then delete that item from vector.
            //    This helps keep lookups to O(1).
            lvLastItem = lvIncompleteFolders.size() - 1;
            // Taking from the end uses the vector as a stack, giving a depth-first walk, and
            // removing the last element shifts nothing.
            lvCurFileObj = lvIncompleteFolders.get(lvLastItem);
            lvIncompleteFolders.remove(lvLastItem);

            // Each popped folder that passes the checks below is counted once, including the
            // chosen root. An empty chosen folder reports 1 folder, 0 files and 0 bytes.
            File lvCurrentFolder = lvCurFileObj;
            //Make sure the object being examined isn't null
            if (lvCurrentFolder == null) {
                System.out.println("lvIncompleteFolders returned a null directory in scanAFolder().");
                continue;
            }
            //Make sure the object being examined still exists (couldn't have been deleted yet)
            if (!lvCurrentFolder.exists()) {
                System.out.println("Folder no longer exists so contents could not be examined:  " + lvCurrentFolder.getAbsolutePath());
                continue;
            }
            //If the current subfolder is actually not a folder
            if (!lvCurrentFolder.isDirectory()) {
                System.out.println("lvIncompleteFolders returned a non-directory in scanAFolder():  " + lvCurrentFolder.getAbsolutePath());
                continue;
            }

            String lvCanonicalPath;
            try {
                lvCanonicalPath = lvCurrentFolder.getCanonicalPath();
            } catch (IOException e) {
                lvCanonicalPath = lvCurrentFolder.getAbsolutePath();
            }
            if (!lvVisitedFolders.add(lvCanonicalPath)) {
                System.out.println("Folder was already scanned:  " + lvCurrentFolder.getAbsolutePath());
                continue;
            }

            //At this point we know this is a folder so add it to the number of folders scanned
            ivNumFoldersScanned++;

            //Grab the contents of this current folder
            String[] lvChildren = lvCurrentFolder.list();
            //If the contents were 'null' then the process likely didn't have
            //'read' permissions and couldn't view the contents of this folder.
            if (lvChildren == null) {
                // An unreadable folder has already been counted as a folder, but its contents add
                // nothing.
                lvErrorMsg = "Could not get directory contents ('Read' permission required):  " + lvCurrentFolder.getAbsolutePath();
                System.out.println(lvErrorMsg);

                //Skip processing this folder and continue scanning other folders.
                continue;
            }

            //Go through the items that belong to this folder
            File lvAnItem;
            for (int i = 0; i < lvChildren.length; i++) {
                // exists, isDirectory and length follow symbolic links. A linked folder is
                // therefore walked unless its target was already walked, and a linked file
                // counts its target's size, while a dangling
                // link fails exists() and is logged as missing.
                lvAnItem = new File(lvCurrentFolder, lvChildren[i]);
                //Check to make sure this object isn't null
                if (lvAnItem == null) {
                    System.out.println("A null child was encountered in scanAFolder().");
                    continue;
                }
                //If the object doesn't exist in the system (can happen if a user moves an item during a scan)
                if (!lvAnItem.exists()) {
                    System.out.println("A folder item existed but can no longer be found:  " + lvAnItem.getAbsolutePath());
                    continue;
                }

                //If the item is a subdirectory then add it to the list of folders to process
                if (lvAnItem.isDirectory()) {
                    // Subfolders are only queued here; they are counted when popped from the
                    // stack.
                    if (!lvIncompleteFolders.add(lvAnItem)) {
                        System.out.println("Couldn't add chosen folder to lvIncompleteFolders vector.");
                        return;
                    }
                } else	//The item was not a folder so count it as a file
                {
                    ivNumFilesScanned++;
                    // File.length() returns 0 if the file vanished or cannot be read, so such
                    // files count as files with no bytes.
                    ivNumBytesScanned += lvAnItem.length();
                    if (ivFoundItemListener != null) {
                        // Called synchronously on the scanner thread for every file, so a slow
                        // listener slows the scan.
                        ivFoundItemListener.setFoundItem(lvAnItem);
                    }
                }
                //After processing the current child, check if the user pressed Cancel
                if (shouldStopThread()) {
                    // Checking after every child means a pause blocks here and a stop ends the
                    // scan within one item.
                    return;
                }
            }
            //After finishing the current folder's contents check if the user pressed Cancel
            if (shouldStopThread()) {
                // Also covers empty folders, where the inner loop never runs.
                return;
            }
        }

    }

    /**Cleans up the instance state of this class, setting the class's
     * instance variables to null so that they are cleared up properly.
     */
    private void cleanUpInstance() {
        // Drops the references to the controller and listeners after reporting; ivScanTask and
        // ivNotification are kept.
        this.ivItemsToScan = null;
        this.ivProgressListener = null;
        this.ivMasterController = null;
        this.ivFoundItemListener = null;
    }
}
