package com.obvenex.core.engine.diskscan;

import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;

/**
 * The OPScanController class provides the entry point into the Java-side OPDC
 * scan operations.  This class receives notifications from the Objective-C side
 * of the OPDC application and sets off the sequence of events as needed.
 *
 */
public class OPScanController implements OPScanProgressListener {
    
    private static final boolean DEVMODE = false;
    
    private OPScanner ivScanner = null;
    private int ivCurrentBackupStage;

    /**Constructor method.  Just runs the super constructor.*/
    public OPScanController() {
    }

    /**Launches a scanner thread for the passed notification.
     * @param pNotification NSNotification that describes the folder to scan.
     */
    public void addScanFromNotification(NSNotification pNotification) {
        // Only failures while creating or starting the scanner are caught here. Exceptions inside
        // the started thread are handled by OPScanner.customRunner.
        try {
            startScanProcess(pNotification);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces ivScanner, so only the latest scanner stays referenced. Earlier scanner
     * threads keep running and still report through setScannerFinished.
     */
    private synchronized void startScanProcess(NSNotification pNotification) {
        System.out.println("B_MasterController.startScanProcess()");
        //Start up main thread with the passed paramaters
        ivScanner = new OPScanner(this, pNotification);
        // Progress is delivered through the OPScanProgressListener methods of this controller.
        ivScanner.setProgressListener(this);
        ivScanner.start();
    }

    /**Called by the scanner thread once it has finished.  Posts a
     * "ScanFinished" notification with the results of the scan.
     */
    public synchronized void setScannerFinished(OPScanTask pTask) {

        NSMutableDictionary lvUserInfoDict = new NSMutableDictionary();
        // These keys are what receivers of "ScanFinished" read, so renaming one breaks them. Scan
        // status is 1 for a finished scan and 3 for an invalid request or an exception.
        lvUserInfoDict.setObjectForKey(new Integer(pTask.getItmUniqueId()), "bitmUniqueId");
        lvUserInfoDict.setObjectForKey(new Integer(pTask.getScanStatus()), "bitmScanStatus");
        lvUserInfoDict.setObjectForKey(new Integer(pTask.getReadPermErrs()), "bitmScanPrmssnErr");
        lvUserInfoDict.setObjectForKey(pTask.getErrorString(), "bitmScanErrString");
        lvUserInfoDict.setObjectForKey(new Integer(pTask.getNumFiles()), "bitmScanNumFiles");
        lvUserInfoDict.setObjectForKey(new Integer(pTask.getNumFolders()), "bitmScanNumFolders");
        // Bytes travel as a Double because the scanner sums file lengths in a double.
        lvUserInfoDict.setObjectForKey(new Double(pTask.getBytes()), "bitmScanNumBytes");

        // Called on the scanner thread, not on the thread that posted the request.
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("ScanFinished", this, lvUserInfoDict));
        
        // Wakes any thread waiting on this controller's monitor.
        notifyAll();
    }

    /**
     * Always returns false, and OPScanner ignores the return value; stopping goes through
     * shouldStopThread only.
     */
    public boolean setPrimaryStatusWithStop(int pPrimaryTotal, int pPrimaryCurrent, String pPrimaryText) {
        return false;
    }

    public boolean setScndryStatusWithStop(int pScndryTotal, int pScndryCurrent, String pScndryText) {
        return false;
    }

    /**
     * Nothing in this class assigns ivCurrentBackupStage, so this returns 0.
     */
    public int getCurrentBackupStage() {
        return ivCurrentBackupStage;
    }
}
