/*
 * Locates and checks the per-user data folders under the platform's user library, then reads the
 * local settings file and grades how far setup has progressed. A single lazily created instance
 * holds the resolved folders and the setup state. doSetupInstance must succeed before
 * doLocalSettingsSetup runs, because the latter uses the settings file path the former fills in.
 * The easy-setup state starts at FRESH and moves to ACCTINFOONLY, ACCTPLUSENCRYPT or FULLYCONFIG
 * as stored credentials prove verified.
 */
package com.bj5.localsettings;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.io.File;
import java.io.IOException;

public class BJUserDataDirs {
    
    static private BJUserDataDirs cvThisInstance;
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static public BJUserDataDirs sharedInstance() {
        if(cvThisInstance == null) cvThisInstance = new BJUserDataDirs();
        return cvThisInstance;
    }
    
    private BJUserDataDirs() {
    }
    
    /**
     * Any Throwable from setup is printed to standard error and reported as false, so callers only
     * need to test the result.
     */
    public boolean doSetupInstance() {
        boolean rval = false;
        try {
            rval = doSetupPrivate();
        } catch(Throwable THR) {
            THR.printStackTrace(System.err);
        }
        return rval;
    }
    
    private void log(String pText) {
        CoreBridge.log(pText);
    }
    
    /**
     * Each failed check returns false at once and leaves later fields unset. The settings file is
     * cleared first so a failed run never keeps a path from an earlier run.
     */
    private boolean doSetupPrivate() {
        ivSettingsFile = null;
        
        String lvRootPathname = com.bj5.bridge.CoreBridge.coreWorkspace().userLibraryPathname();
        if(lvRootPathname == null || lvRootPathname.length() == 0) {
            log("Could not obtain System Path to User Library (3).");
            return false;
        }
        File lvMainFolder = null;
        String lvMainFolderName = BJConstants.bjkMainDataFolder();
        
        // The support tool appends the millisecond clock to its folder name, so each run gets a
        // new folder that does not exist yet and is treated as a new install.
        if(CoreBridge.getIsSupportTool()) {
            lvMainFolderName = "BJSupport";
            lvMainFolder = new File(lvRootPathname, lvMainFolderName + System.currentTimeMillis());
        } else {
            lvMainFolder = new File(lvRootPathname, lvMainFolderName);
        }
        
        // The canonical path is only used for the log line below; if it cannot be resolved,
        // "<unknown>" is logged and setup continues.
        String lvCanPath = "";
        try {
            lvCanPath = lvMainFolder.getCanonicalPath();
        } catch(IOException IOE) { lvCanPath = "<unknown>"; }
        
        log("Reading user data stored at: " + lvCanPath + "/");
        // A missing main folder marks a new install. mkdirs also makes a missing library root, as a
        // fresh home folder on this platform has none.
        if(!lvMainFolder.exists()) {
            ivIsNewInstall = true;
            ivEasySetupState = FRESH;
            if(!lvMainFolder.mkdirs()) {
                log("Could not create " + lvMainFolder.getName() + " folder.");
                return false;
            }
            // Tells the workspace about the folder created above.
            com.bj5.bridge.CoreBridge.coreWorkspace().noteFileSystemChangedAtPath(lvMainFolder.getAbsolutePath());
        } else if(!lvMainFolder.isDirectory()) {
            log(lvMainFolder.getName() + " exists but is not a folder.");
            return false;
        }
        ivMainFolder = lvMainFolder;
        
        // The options folder sits beside the main folder, not inside it, and is neither created
        // nor checked here.
        ivOptionsFolder = new File(lvRootPathname, lvMainFolderName + "-options");
        
        // A configured log path is taken relative to the library root; without it, the critical
        // parameter is taken relative to the main folder instead.
        Object lvLogLibPathObj = BJConfig.config().configValueForKey("bjkLogLibPath");
        if(lvLogLibPathObj != null) {
            ivLogFolder = new File(lvRootPathname, lvLogLibPathObj.toString());
        } else {
            lvLogLibPathObj = BJConfig.getCriticalParam("bjkLogMainPath");
            ivLogFolder = new File(ivMainFolder, lvLogLibPathObj.toString());
        }
        
        // Only the main folder is created by this method; these are paths only and may not exist
        // yet.
        ivSettingsFile  = new File(ivMainFolder, "Settings.bjset");
        ivCatDBFolder   = new File(ivMainFolder, "Catalog");
        ivTempFolder    = new File(ivMainFolder, "TempFiles");
        
        // Setup fails unless the user home exists and is a directory.
        File lvUserHomeFolder = new File(com.bj5.bridge.CoreBridge.coreWorkspace().userHome());
        if(lvUserHomeFolder.exists()) {
            if(lvUserHomeFolder.isDirectory()) {
                ivUserHomeFolder = lvUserHomeFolder;
            } else {
                log(lvUserHomeFolder.getName() + " exists but is not a folder.");
                return false;
            }
        } else {
            log(lvUserHomeFolder.getName() + " does not exist.");
            return false;
        }
        return true;
    }
    
    /**
     * If the settings file is missing, this is a new install. If it exists, readFromDisk must
     * succeed, or setup fails.
     */
    public boolean doLocalSettingsSetup() {
        
        if(ivSettingsFile.isDirectory()) {
            BJLogger.addLine("Settings.bjset exists but is not a file.");
            return false;
        } else {
            if(!ivSettingsFile.exists()) {
                ivIsNewInstall = true;
                ivEasySetupState = FRESH;
            } else {
                if(!BJSettingsDB.readFromDisk(ivSettingsFile)) return false;
            }
        }
        // If no shared settings object exists after reading, an empty one is created and the state
        // is reset to FRESH. A second null means setup fails.
        BJSettingsDB lvSettingsDB = null;
        lvSettingsDB = BJSettingsDB.sharedInstance();
        if(lvSettingsDB == null) {
            ivIsNewInstall = true;
            ivEasySetupState = FRESH;
            lvSettingsDB = BJSettingsDB.createdSharedInstance();
        }
        if(lvSettingsDB == null) {
            BJLogger.addLine("BJUserDataDir.doLocalSettingsSetup() has reported a null Settings file.  It may be corrupted.");
            return false;
        }
        String lvAcctID = lvSettingsDB.getPrefs().getAccAcctID();
        String lvPswd   = lvSettingsDB.getPrefs().getAccPswd();
        // A null or empty account ID or password leaves the state as already set and still counts
        // as success.
        if(lvAcctID == null || lvPswd == null) {
            return true;
        }
        if(lvAcctID.equals("")) {
            return true;
        } else {
            // Every branch from here returns true; only the state differs. For example, a verified
            // account with its key set, plus a non-empty and verified company ID and password,
            // ends at FULLYCONFIG (3). The same account without a key stops at ACCTINFOONLY (1)
            // and is also flagged as a new install.
            if(lvSettingsDB.getPrefs().getStatusAcctInfo() == PRFSTS_VRFD) {
                if(!lvSettingsDB.getPrefs().getKeyIsSetup()) {
                    ivIsNewInstall  = true;
                    ivEasySetupState = ACCTINFOONLY;
                } else {
                    ivEasySetupState = ACCTPLUSENCRYPT;
                }
                lvAcctID = lvSettingsDB.getPrefs().getAccCompID();
                lvPswd   = lvSettingsDB.getPrefs().getAccCompIDPswd();
                if(lvAcctID != null && lvPswd != null) {
                    if(lvAcctID.equals("") || lvPswd.equals("")) {
                        return true;
                    } else {
                        if(lvSettingsDB.getPrefs().getStatusCompIdInfo() != PRFSTS_VRFD) {
                            return true;
                        } else {
                            ivEasySetupState = FULLYCONFIG;
                            return true;
                        }
                    }
                } else {  // CompID or its password is null
                    return true;
                }
            } else {
                return true;
            }
        }
    }
    
    public boolean getIsNewInstall() {
        return ivIsNewInstall;
    }
    
    public File getSettingsFile() {
        return ivSettingsFile;
    }
    
    public File locateExistingDir() {
        return null;
    }
    
    public File createNewDir() {
        return null;
    }
    
    public File getTempDir() {
        return ivTempFolder;
    }
    
    public File getMainFolder() {
        return ivMainFolder;
    }
    
    public File getLogsDir() {
        return ivLogFolder; 
    }
    
    public File getCatDBDir() {
        return ivCatDBFolder; 
    }
    
    public File getUserHomeFolder() {
        return ivUserHomeFolder;
    }
    
    public int getEasySetupState() {
        return ivEasySetupState;
    }
    
    /**
     * Uses the state as an index into the labels. A value outside the table, such as 7, gives
     * "(UNKNOWN:7)".
     */
    public String easySetupString() {
        int lvState = getEasySetupState();
        if(lvState < 0 || lvState >= easyStrings.length) {
            return "(UNKNOWN:" + lvState + ")";
        }
        return easyStrings[lvState];
    }
    
    /**
     * These values double as indexes into easyStrings, so their order must match that array.
     */
    public static final int FRESH             = 0;
    public static final int ACCTINFOONLY      = 1;
    public static final int ACCTPLUSENCRYPT   = 2;
    public static final int FULLYCONFIG       = 3;
    
    /**
     * Status codes read from the prefs; only PRFSTS_VRFD is tested in this class.
     */
    public static final short PRFSTS_NOT_VRFD = 0;
    public static final short PRFSTS_VRFD     = 1;
    public static final short PRFSTS_VRFD_BUT_BROKE = 2;
        
    static private String easyStrings[] = { "0-FRESH", "1-AcctInfoOnly", "2-AcctPlusEncrypt", "3-FullyConfig"};
    
    private boolean ivIsNewInstall;
    private File ivLogFolder;
    private File ivMainFolder;
    private File ivSettingsFile;
    private File ivCatDBFolder;
    private File ivUserHomeFolder;
    private File ivTempFolder;
    
    /**
     * Stays FRESH until one of the setup methods raises it.
     */
    private int  ivEasySetupState     = FRESH;
    private File ivOptionsFolder;
}
