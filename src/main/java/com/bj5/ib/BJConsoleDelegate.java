package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.core.BJConstants;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbPrefs;

import ixmeza.io.FileAccess;
import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.MacRoman;
import ixmeza.io.Pathname;

import java.io.File;
import java.text.NumberFormat;
import java.util.Enumeration;

/**
 * 
 * Controller and delegate for the console window. It shows the version
 * string and the backup statistics, and handles the settings, test and
 * sleep/shutdown/restart/logout buttons.<br>
 * <br>
 */
public class BJConsoleDelegate extends NSWindowController
	{

	private static final long serialVersionUID = 1L;

	// Development mode flag.
	private static final boolean DEVMODE            = false;

	// Name used to save the window frame.
    private String ivNibName = "BJConsole";

	// Outlets attached to the Cocoa GUI components. After the NIB file
	// has loaded, the system finds the matching
	// component names and variable names.

    NSButton btnNum4;
	private NSTextField txtStatNumFiles;
	private NSTextField txtStatOrigBytes;
	private NSTextField txtVersString;
	
	/**
	 * Runs after the nib has loaded and the outlets are connected, so txtVersString can be used
	 * here.
	 */
	public void awakeFromNib()
	{
		// If a previous frame definition was saved under this name,
		// then it is used and setFrameUsingName() returns true.
		// Otherwise the current frame is saved under our name.
		if (!window().setFrameUsingName(ivNibName))
			window().saveFrameUsingName(ivNibName);
		// Registers the autosave name so Cocoa stores later frame changes. The result is ignored.
		if (window().setFrameAutosaveName(ivNibName))
			{
			}

		// Set the main version string at the top of the window
		String lvVersFrmtString = BJConstants.bjkVersFrmtString();

		txtVersString.setStringValue(lvVersFrmtString);
    }

	/**
	 * Sets up the data folder, the log and the settings as the app's start does, so that the
	 * buttons below find them. Quits when one can't be set up.
	 */
	public void applicationDidFinishLaunching(NSNotification aNotification)
	{
		BJUserDataDirs lvDirs = BJUserDataDirs.sharedInstance();
		if (!lvDirs.doSetupInstance() || !BJLogger.doInit() || !lvDirs.doLocalSettingsSetup())
			{
			NSSystem.log("The data folder, log or settings could not be set up.");
			NSApplication.sharedApplication().terminate(this);
			}
	}

	/**
	 * Reloads the user-saved backup configuration settings from disk.<br><br>
	 */
	public void loadSettings(NSButton sender)
	{
		// Only the null case is acted on: it is logged, and nothing else is reloaded here.
		BJSettingsDB lvSettings = BJSettingsDB.sharedInstance();
		if (lvSettings == null)
			{
			BJLogger.addLine("Preferences could not be read from disk.");
			}
	}

    /**
     * Stores the current user settings back to disk.<br><br>
	 */
	public void saveSettings(NSButton sender)
		{
		// On failure the error is logged and the method returns without any other action.
		if (!BJSettingsDB.saveToDisk())
			{
			BJLogger.addLine("Preferences could not be saved to disk.");
			return;
			}
		}
    
    

    public void test1(NSButton sender)
    	{
        }

    public void test2(NSButton sender)
		{
    	}
    
    public void test3(NSButton sender)
		{
		}

    public void test4(NSButton sender)
		{
    	System.out.println("test4 clicked");
		}
    
    
	public void openPanelDidEnd(NSOpenPanel pSheet,
			                    int pReturnCode,
			                    Object pContextInfo)
        {
        // 1 is the OK response. A cancelled panel returns without logging anything.
        if (pReturnCode != NSPanel.OKButton)
        	{
            return;
        	}

		NSArray fileNames = pSheet.filenames();
		// Only the first selected item is used, so an OK result is expected to carry at least one
		// name.
		File lvChosenItem = new File((String) fileNames.objectAtIndex(0));

		// Run before FileForker.MakeOne() so a forker factory is in place.
		BJFileUtil.safeSetupForkerFactory();
	
		Pathname myPathname = new Pathname();
		FileForker forker  = FileForker.MakeOne();
		forker.usePathname(myPathname);

		myPathname.setPath(lvChosenItem.getAbsolutePath());
		BJLogger.addLine("getLeafName(): " + forker.getLeafName());
		BJLogger.addLine("canRead(): " + forker.canRead());
		BJLogger.addLine("canWrite(): " + forker.canWrite());
		BJLogger.addLine("exists(): " + forker.exists());
		BJLogger.addLine("getNameLimit(): " + forker.getNameLimit());
		BJLogger.addLine("isAlias(): " + forker.isAlias());
		BJLogger.addLine("isDirectory(): " + forker.isDirectory());
		BJLogger.addLine("isFile(): " + forker.isFile());
		BJLogger.addLine("isHidden(): " + forker.isHidden());
		// The two lengths are appended as text with no separator, so 1200 and 0 log as "12000".
		BJLogger.addLine("length(): " + forker.length(true) + forker.length(false));
		BJLogger.addLine("getDefaultFileCreator(): " + forker.getDefaultFileCreator());
		BJLogger.addLine("getDefaultFileType(): " + forker.getDefaultFileType());
		// The FileAccess and FileInfo queries share one try block. The first failure logs its
		// message and skips the rest, but the Cocoa attribute listing below still runs.
		try
			{
			FileAccess myFileAccess = forker.getFileAccess();
			BJLogger.addLine("FileAccess.getGroupID(): " + myFileAccess.getGroupID());
			BJLogger.addLine("FileAccess.getOwnerID(): " + myFileAccess.getOwnerID());
			BJLogger.addLine("FileAccess.getPrivileges(): " + myFileAccess.getPrivileges());

			FileInfo myFileInfo = forker.getFileInfo(false);
			BJLogger.addLine("FileInfo.getFileCreator(): " + myFileInfo.getFileCreator());
			// Logs the same OSType value again as a four-character string.
			BJLogger.addLine("FileInfo.CreatorCODE(): " + MacRoman.getOSTypeString(myFileInfo.getFileCreator()));
			BJLogger.addLine("FileInfo.getFileType(): " + myFileInfo.getFileType());
			BJLogger.addLine("FileInfo.TypeCODE(): " + MacRoman.getOSTypeString(myFileInfo.getFileType()));
			BJLogger.addLine("FileInfo.getFinderFlags(): " + myFileInfo.getFinderFlags());
			BJLogger.addLine("FileInfo.getForkLength(): " + myFileInfo.getForkLength(true)+ myFileInfo.getForkLength(false));
			BJLogger.addLine("FileInfo.getLeafName(): " + myFileInfo.getLeafName());
			BJLogger.addLine("FileInfo.getTimeCreated(): " + myFileInfo.getTimeCreated());
			BJLogger.addLine("FileInfo.getTimeModified(): " + myFileInfo.getTimeModified());
			BJLogger.addLine("FileInfo.isAlias(): " + myFileInfo.isAlias());
			BJLogger.addLine("FileInfo.isDirectory(): " + myFileInfo.isDirectory());
			BJLogger.addLine("FileInfo.isLocked(): " + myFileInfo.isLocked());
			}
		catch(Exception e)
			{
			BJLogger.addLine("Exception: " + e.getMessage());
			}
		
		// List the attributes Cocoa reports for the chosen item
		NSDictionary lvDict = NSPathUtilities.fileAttributes(lvChosenItem.getAbsolutePath(),false);
		// The second argument (false) asks for the link itself, not its target. A null result
		// means no attributes could be read.
		if (lvDict == null)
			{
			BJLogger.addLine("fileAttributes dict was null");
			}
		else
			{
			NSArray lvKeys = lvDict.allKeys();
			Enumeration enumerator = lvKeys.objectEnumerator();
			while (enumerator.hasMoreElements())
				{
				Object anObject = enumerator.nextElement();
				BJLogger.addLine((String) anObject);
				}
			
			// A missing key gives null, which is logged separately.
			Integer lvSize = (Integer) lvDict.objectForKey("NSFileSize");
			if (lvSize == null)
				{
				BJLogger.addLine("lvSize was NULL");
				}
			else
				{
				BJLogger.addLine("NSPathUtilities length: " + lvSize.intValue());
				}
			}
		
		}

	
	public void test5(NSButton sender)
		{
		}
 
    /**
	 * Puts the machine to sleep.<br><br>
	 */
    public void pshDoSleep(NSButton sender)
		{
		// Each power button passes straight to the app delegate's shared instance.
		BJAppDelegate.sharedInstance().appSleep();
		}
    
    public void pshDoShutdown(NSButton sender)
		{
		BJAppDelegate.sharedInstance().appShutdown();
		}
    
    public void pshDoRestart(NSButton sender)
		{
		BJAppDelegate.sharedInstance().appRestart();
		}
   
    public void pshDoLogout(NSButton sender)
		{
        BJAppDelegate.sharedInstance().appLogout();
		}

    /**
     * Updates the textfields that display the general stats: the number
     * of files and the original size in GB.
     * <br><br>
     */
    private void updateStatistics()
    {
    	BJdbPrefs lvPrefs = null;
    	try {
    		// If the preferences cannot be obtained, the fields keep their previous text.
    		lvPrefs = BJSettingsDB.sharedPrefs();
    		} catch (Exception e) {return;} 
    	long lvBytesOrig = lvPrefs.getActualBytesOrig();
		float lvDisplayOrig = 0;
		String lvSuffix = "";
		NumberFormat lvByteFormatter = NumberFormat.getInstance();
		// Totals above 1 GiB get one decimal. Smaller totals get three so they do not round to 0:
		// 1,048,576 bytes shows as "0.001 GB".
		if (lvBytesOrig > 1073741824L)
		   	lvByteFormatter.setMaximumFractionDigits(1);
		else
		   	lvByteFormatter.setMaximumFractionDigits(3);
		try {
			// Always shown in GB, for example 5,368,709,120 bytes gives "5 GB".
			lvDisplayOrig = lvBytesOrig / 1073741824.0F;
			lvSuffix = " GB";
			} catch (Exception e) {
				BJLogger.addLine("Exception in updateStatistics(): " + e.getMessage());
				}

		this.txtStatNumFiles.setIntValue(lvPrefs.getActualNumFiles());
		
		this.txtStatOrigBytes.setStringValue(lvByteFormatter.format(lvDisplayOrig) + lvSuffix);

    }

    // =========================================================================
	// NSWindow delegate callbacks
	// =========================================================================

    public void windowWillClose(NSNotification aNotification)
		{
		}

    public void windowDidMove(NSNotification aNotification)
		{
		if (ivNibName != null)
			window().saveFrameUsingName(ivNibName);
		}

	 public void windowDidBecomeMain(NSNotification aNotification)
		{
		// Refreshed every time the window becomes main, so the stats follow the latest saved
		// preferences.
		updateStatistics();
		}

}
