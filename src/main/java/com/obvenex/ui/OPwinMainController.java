/*
 * Runs the main window: it fills the storage figures, the next-backup time, the version text and
 * the contact box, and keeps them current from notices and the refresh action. awakeFromNib first
 * registers two notice handlers, then clears the storage fields and seeds them from the selected
 * byte count saved in prefs. Every storage redraw goes through updateStorageIndicator, which picks
 * stored-size or selected-size figures based on the price plan. The refresh action asks the user
 * database gateway for the allocation, saves any change, redraws using the last selected size and
 * posts a selection-change notice. Incoming notices must carry a name, this process's pid-suffixed
 * object and non-empty extras before they touch any field.
 */
package com.obvenex.ui;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSLevelIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJExplainableException;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.ib.CommonWinController;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserDbGateway;
import com.bj5.util.BJUIFuncs;

import java.io.PrintStream;

public class OPwinMainController extends CommonWinController
{
	private static final long serialVersionUID = 1L;
	
	private static final boolean DEVMODE = false;
	
	//***
	//*** Data/Ivars
	//***
	
	private String ivNibName = null;
	
	// these are not assigned, view built in the nib
	protected NSTextField ibOtltGlobalText;
	
	// these are not assigned, view built in the nib
	protected NSTextField ibOtltStrgAvail;
	/**
	 * Shows selected GB, or used GB on stored storage when the plan limits by stored size.
	 */
	protected NSTextField ibOtltStrgSlctd;
	protected NSTextField ibOtltStrgRmning;
	
	/**
	 * Given the used-or-selected over available ratio; disabled in awakeFromNib so it only
	 * displays.
	 */
	protected NSLevelIndicator ibOtltLvlIndctr;
	
	// these are not assigned, view built in the nib
	protected NSTextField ibOtltNextBackup;
	/**
	 * Optional in the nib: every use is null-checked, and demo builds tint its background.
	 */
	protected NSTextField ibOtltVersionTxt;
	
	// this is not assigned, view built in the nib
	protected OPwinMainTabViewDelegate ibOtltTabViewDlgt;
	
	// these are not assigned, view built in the nib
	protected NSBox ibOutletContactBox;
	/**
	 * Filled from the "ContactInfo" RTF only when custom.ui is false.
	 */
	protected NSTextView ibOutletContactText;

	
	//***
	//*** t0 tN Debug Metrics
	//***
	
	// for debug metrics
	private long t0;
	
	private void log(String text)
	{
		CoreBridge.log(text);
	}

	/**
	 * Keeps only the first call's time, because any later call sees a nonzero t0.
	 */
	private void t0()
	{
		if(t0 == 0)
		t0 = System.currentTimeMillis();
	}
	
	// timing checkpoint, currently inactive
	private void tN(String msg)
	{
	}
	
	
	//***
	//*** Constructors
	//***
	
	public OPwinMainController(String prmNibName)
	{
		super(prmNibName);
		
		// Kept so the saved window frame is keyed by the nib name on the next line.
		this.ivNibName = prmNibName;

		// saves window sizing between launches
		setWindowFrameAutosaveName(this.ivNibName);
	}

	
	//***
	//*** awakeFromNib
	//***

	// NB: externally loaded sub-nibs, if any, MUST be initialized by this point
	public void awakeFromNib()
	{
		this.t0();
		this.tN("in awakeFromNib: " + this.ivNibName);
		
		
		// listen for slctd strg changes
		this.addStrgNotifyObserver();
		this.tN("after addStrgNotifyObserver");
		
		
		
		// Cleared first so nothing stale shows if the prefs-based update below fails partway.
		this.ibOtltStrgAvail.setObjectValue(null);
		this.ibOtltStrgSlctd.setObjectValue(null);
		this.ibOtltStrgRmning.setObjectValue(null);
		this.ibOtltLvlIndctr.setEnabled(false);
		
		this.tN("after outlet setup");
		
		
		// initialize storage statistics
		BJdbPrefs sharedPrefs = BJSettingsDB.sharedPrefs();
		// sharedPrefs must be non-null here, because it is dereferenced without the check used
		// elsewhere.
		this.updateStorageIndicator(sharedPrefs.getSlctdBytes());
		
		this.tN("after updateSelectedStorage");
		
		
		// initial next backup timestamp
		try
		{
			// A new NSGregorianDate is the current time, which stays shown until a newNextBackupTS
			// notice arrives.
			NSGregorianDate lvGregDate = new NSGregorianDate();
			// start with current date
			this.ibOtltNextBackup.setObjectValue(lvGregDate);
		}
		catch(Exception e)
		{
			String lvMsg = "Exception setting next TS: " + e.getMessage();
			this.log(lvMsg);
		}
		
		
		// version, if we are to display
		if(this.ibOtltVersionTxt != null)
		{
			String lvVersFrmtString = BJConstants.bjkVersFrmtString();
			
			this.ibOtltVersionTxt.setStringValue(lvVersFrmtString);
		}
		
		
		// box background
		if(this.ibOutletContactBox != null)
		{
			this.ibOutletContactBox.setBorderType(NSBox.NoBorder);	
		
			// When custom.ui is true the box is hidden and the RTF is never loaded.
			boolean contactIsHidden = BJConfig.getBoolean("custom.ui");
	
			if(!contactIsHidden)
			{
				BJUIFuncs.loadTextViewFromRTF(this.ibOutletContactText, "ContactInfo", true);
			}
			
			this.ibOutletContactBox.setHidden(contactIsHidden);
		}
		
		
		// tint returns without effect when the version field is absent from the nib.
		if(BJConfig.getBoolean("woappIsDemo"))
		{
			tint(this.ibOtltVersionTxt);
		}
		
		
		this.tN("end awakeFromNib");
	}
	
	
	private void tint(NSTextField target)
	{
		if(target != null)
		{
			NSColor tint = NSColor.yellowColor();
			// Blends 60% toward white, which gives a pale yellow background.
			tint = tint.blendedColorWithFractionOfColor((float) 0.6, NSColor.whiteColor());
			
			target.setDrawsBackground(true);
			target.setBackgroundColor(tint);
		}
	}
	
	//***
	//*** UI Callbacks
	//***
	
	public void pshTabTestButton(Object sender)
	{
		// Fixed sample text, not live account data.
		this.ibOtltGlobalText.setStringValue("Plan: 2GB\n Selected: 1.5GB\n BackedUp: 1.72GB");	
	}
	
	public void pshSendFeedback(Object sender)
	{
		// A null or empty address produces a beep instead of running open with an empty argument.
		String param = this.feedbackURL();
		
		if(param == null || param.length() == 0) 
		{
			CoreBridge.coreWorkspace().beep();
			
			return;
		}
		
		try 
        {
            // Passing an argument array runs open directly with no shell, so spaces in the URL
            // don't split it.
            String[] params = {"/usr/bin/open", param};
            
            Runtime.getRuntime().exec(params);
        } 
        catch (Exception caught) 
        {            
        	BJLogger.addException(caught, "Caught in pshSendFeedback()");
            
        	CoreBridge.coreWorkspace().beep();
        }
 
	}
	
	private String feedbackURL()
	{
		// Defaults to "", so the result is never null. Any value without a mailto: prefix,
		// including "", is returned as is.
		String addr = BJConfig.getString("fbakAddr", "");
		
		// custom URL
		if(addr.startsWith("mailto:") == false)
		{
			return addr;
		}
		
		StringBuffer build = new StringBuffer();
		
		// mailto:
		build.append(addr);

		// subject
		String subject = BJConfig.getString("fbakSubj", "");
		// For example, "mailto:x" with subject "Hi" yields "mailto:x?subject=Hi". The subject is
		// appended exactly as configured.
		build.append("?subject=").append(subject);
		
		return build.toString();
	}
	
	
	public void pshRefreshFields(Object sender)
	{
		// Both start at 0 so the catch block sees defined values. An unchanged allocation only
		// shows an informational sheet.
		int wasAlloc = 0;
		int gatewayAlloc = 0;
		try
		{
			// feedback, current alloc
			wasAlloc = BJBEPricePlan.getAvailStorageInGB();
			
			// With a null stream the observer prints nothing, and both of its callbacks return
			// false.
			PrintStream errStream = null;
			
			ConsoleObserver observer = new ConsoleObserver(errStream);
			BJUserDbGateway gateway = new BJUserDbGateway(observer);
			
			// make user db call
			gatewayAlloc = gateway.refreshedAllocInGBs();
			
			if(wasAlloc == gatewayAlloc)
			{
				String explanation = "Your available storage allocation remains unchanged at " + wasAlloc + " GB.";
				String mainText = "Refresh Available Storage.";
				
				this.presentAlertSheet(false, mainText, explanation);
				
				return;
			}
			
			// got a changed allocation, update places it matters
			this.setStorageAllocInGBs(gatewayAlloc);
			// This is the last value passed to updateStrg_Selected, or 0 if that path has never
			// run.
			long selectedSize = this.pastSelected();
			this.updateStorageIndicator(selectedSize);
			// so others know
			this.notifyStorageChange(selectedSize);
			
			return;
		}
		catch(Exception caught)
		{
			// BJExplainableException text is shown to the user as is. Other exceptions, or one
			// with a null message, get a stack trace or the generic text with the exception's
			// toString.
			BJLogger.addLine("Refresh Available Storage failed: " + caught);

			String explanation = null;
			if(caught instanceof BJExplainableException)
			{
				explanation = caught.getMessage();
			}
			else
			{
				caught.printStackTrace();
			}
			if(explanation == null)
			{
				explanation = "An error occurred attempting to refresh your available storage:\n " + caught;
			}
			this.presentAlertSheet(true, "Refresh Available Storage failed.", explanation);
			
			return;
		}
	}
	
	/**
	 * Creates the plan if none exists, otherwise resets its limit. It then saves the limit to
	 * prefs when prefs are available.
	 */
	private void setStorageAllocInGBs(int storageLimit)
	{
		if(BJBEPricePlan.getInstance() == null)
		{
			BJBEPricePlan.makeV5Instance(storageLimit);
		}
		else
		{
			BJBEPricePlan.getInstance().resetAcctLimitInGBs(storageLimit);			
		}	
		
		// persist for next use
		if(BJSettingsDB.sharedPrefs() != null)
		{
			BJSettingsDB.sharedPrefs().setStrgAvail(storageLimit);
		}
	}
	
	/**
	 * Both variants attach to this window with one OK button and no delegate, so dismissing the
	 * sheet triggers no callback.
	 */
	private void presentAlertSheet(boolean critical, String mainText, String subText)
	{
		if(critical)
		{
			NSAlertPanel.beginCriticalAlertSheet(
					mainText,					//String title, 
	                "OK", 						//String defaultButton, 
	                null, 						//String alternateButton, 
	                null, 						//String otherButton, 
	                this.window(), 				//NSWindow docWindow, 
	                null, 						//Object modalDelegate, 
	                null, 						//String didDismissSelector, 
	                null,						//String contextInfo, 
	                subText);					//String message
		}
		else
		{
			NSAlertPanel.beginAlertSheet(
					mainText,					//String title, 
	                "OK", 						//String defaultButton, 
	                null, 						//String alternateButton, 
	                null, 						//String otherButton, 
	                this.window(), 				//NSWindow docWindow, 
	                null, 						//Object modalDelegate, 
	                null, 						//String didDismissSelector, 
	                null,						//String contextInfo, 
	                subText);					//String message
		}			
	}
	
	private void notifyStorageChange(long selectedStorageInBytes)
	{
		// Boxes the byte count as a Long under totalBytesSelected, the same key handle_StrgNtfy
		// reads back.
		BJDNC.postWithPidAndExtras("slctdStrgChange", "StrgEvent", new Long(selectedStorageInBytes), "totalBytesSelected");	
	}
	
	
	/**
	 * Progress observer given to the gateway. It echoes progress to the stream if one was supplied
	 * and returns false from both callbacks.
	 */
	static class ConsoleObserver implements BJNetThreadObserver
	{
		private PrintStream out;
		
		public ConsoleObserver(PrintStream out)
		{
			this.out = out;
		}
		
		public boolean prepareForProgress(boolean pIndtrmnt, String pText)
		{
			if(out != null)
			{
				out.println("indeterminate: " + pIndtrmnt + ", " + pText);
			}
					
			return false;
		}

		public boolean setStatus(String pText, double pPercent)
		{
			if(out != null)
			{
				out.println("status: " + pPercent + ", " + pText);
			}

			return false;
		}
	}
	
	
	//***
	//*** Slctd Storage CHange (Size) Notification (callbacks) 
	//***
	
	// add
	private void addStrgNotifyObserver()
	{
		// The second registration passes no name, so handle_BackupTimerChange checks the name
		// itself.
		BJDNC.addNoticeHandler(this, "handleStrgNtfy", "slctdStrgChange", "StrgEvent");		
		// also respond to timer settings
		BJDNC.addNoticeHandler(this, "handleBackupTimerChange", null, "BackupTimerChange");
	}

	// remove
	private void removeStrgNotifyObserver()
	{
		// Removes both registrations made in addStrgNotifyObserver in a single call.
		BJDNC.removeObserver(this);
	}
	
	public void handleStrgNtfy(Object item)
	{
		// A null result is ignored, so nothing reaches handle_StrgNtfy.
		Notice notice = BJDNC.receivedNotice(item);
		if(notice == null)
			return;
		
		this.handle_StrgNtfy(notice);
	}
	
	private void handle_StrgNtfy(Notice notice)
	{
		if(notice.name() == null)
		{
			BJLogger.addLine("OPwinMainController.handleStrgNtfy received null notification.name(): " + notice);
			return;
		}
		
		if(notice.object() == null)
		{
			BJLogger.addLine("OPwinMainController.handleStrgNtfy received null notification.object(): " + notice);
			return;
		}
		
		// The object must be "StrgEvent" followed by this process's pid, so notices for other
		// processes are logged and dropped. A non-String object throws ClassCastException.
		if(((String) notice.object()).equals("StrgEvent" + BJDNC.getPid()) == false)
		{
			BJLogger.addLine("OPwinMainController.handleStrgNtfy received notification not understood: " + notice);
			return;
		}
		
		
		String lvNtfyName = notice.name();
	
		if(lvNtfyName.equals("slctdStrgChange"))
		{
			// A count of zero or less means there is no totalBytesSelected entry to read.
			if(notice.extras() <= 0) 
			{
				System.out.println("OPwinMainController.handleNtfyStatsForItemIsDone() received EMPTY userInfo dict: " + lvNtfyName);
				return;
			}
			
			
			// dispatch on totalBytesSelected
			Object lvObjValue = notice.extraValueForKey("totalBytesSelected");

			// Conversions reduces the boxed value, such as the Long from notifyStorageChange, to a
			// primitive long.
			long lvTtlBytesSlctd = Conversions.extractLongFromDictObj(lvObjValue);

			this.updateStorageIndicator(lvTtlBytesSlctd);
		}
		else
		{
			BJLogger.addLine("OPwinMainController.handleStrgNtfy received Event not understood: " + lvNtfyName);
		}
	}

	
	
	
	
	public void handleBackupTimerChange(Object item)
	{
		Notice notice = BJDNC.receivedNotice(item);
		if(notice == null)
			return;
		
		this.handle_BackupTimerChange(notice);
	}

	private void handle_BackupTimerChange(Notice notice)
	{
		if(notice.name() == null)
		{
			BJLogger.addLine("OPwinMainController.handleBackupTimerChange received null notification.name(): " + notice);
			return;
		}
		
		if(notice.object() == null)
		{
			BJLogger.addLine("OPwinMainController.handleBackupTimerChange received null notification.object(): " + notice);
			return;
		}
		
		if(((String) notice.object()).equals("BackupTimerChange" + BJDNC.getPid()) == false)
		{
			BJLogger.addLine("OPwinMainController.handleBackupTimerChange received notification not understood: " + notice);
			return;
		}
		
		
		String lvNtfyName = notice.name();
	
		if(lvNtfyName.equals("newNextBackupTS"))
		{
			if(notice.extras() <= 0) 
			{
				System.out.println("OPwinMainController.handleBackupTimerChange() received EMPTY userInfo dict: " + lvNtfyName);
				return;
			}
			
			
			// next backup time, as seconds from now
			Number lvSecsInFuture = (Number) notice.extraValueForKey("nextBackupSecs");
			
			// For example, nextBackupSecs 3600 shows one hour after the moment the notice is
			// handled.
			NSGregorianDate lvNSGregDate = (NSGregorianDate)
					((new NSGregorianDate())).
					dateByAddingTimeInterval(lvSecsInFuture.doubleValue());
			this.ibOtltNextBackup.setObjectValue(lvNSGregDate);
		}
		else
		{
			BJLogger.addLine("OPwinMainController.handleBackupTimerChange received Event not understood: " + lvNtfyName);
		}
	}
	
	
	
	
	
	
	
	
	
	
	private void updateStorageIndicator(long pTtlBytesSlctd)
	{
		BJLogger.addTrace("strg.avail", "updateStorageIndicator: " + pTtlBytesSlctd);
		
		// In stored-size mode the argument is ignored and the used bytes saved in prefs drive the
		// display.
		if(BJBEPricePlan.isLimitedByStoredSize())
		{
			// limit by stored size
			this.updateStrg_Stored();	
		}
		else
		{
			// limit by selected size
			this.updateStrg_Selected(pTtlBytesSlctd);
		}
	}

	
	//***
	//*** Storage Indicator UI Management
	//***
	
	private double asMinimalGB(long aByteCount)
	{
		// smallest possible value even if less
		double SMALL = .01;
		
		// Divides by 2^30, so 1073741824 bytes give exactly 1.0. Values in (0, 0.01), such as
		// 5,000,000 bytes (about 0.0047), are raised to 0.01 so a tiny nonzero amount doesn't show
		// as 0. Zero and negative values pass through unchanged.
		double d = aByteCount;
		d /= 1073741824.0;
		
		if((d > 0) && (d < SMALL))
		{
			d = SMALL;
		}
		
		return d;
	}
    
	// from settings
	private long usedOnStorage()
	{
		if(BJSettingsDB.sharedPrefs() != null)
		{
			// Returns 0 when prefs are unavailable.
			return BJSettingsDB.sharedPrefs().getActualBytesFinal();
		}
		
		return 0;
	}
	
	private void updateStrg_Stored()
	{
		double availGB = BJBEPricePlan.getAvailStorageInGB();
		
		double usedGB = asMinimalGB(usedOnStorage());
		
		// Clamped at 0. For example, 2 GB available and 2.5 GB used show 0 remaining and a ratio
		// of 1.25. With availGB 0 the double division gives Infinity, or NaN when used is also 0.
		double remainingGB = availGB - usedGB;
		
		if(remainingGB < 0)
			remainingGB = 0;
		
		this.ibOtltStrgAvail.setDoubleValue(availGB);
		this.ibOtltStrgSlctd.setDoubleValue(usedGB);
		this.ibOtltStrgRmning.setDoubleValue(remainingGB);
		
		this.ibOtltLvlIndctr.setDoubleValue(usedGB / availGB);
	}
	
	private long pastSelectedForUpdate;
	private long pastSelected()
	{
		return this.pastSelectedForUpdate;
	}
	
	private void updateStrg_Selected(long pTtlBytesSlctd)
	{
		// Remembered so pshRefreshFields can redraw after an allocation change without a new
		// notice.
		this.pastSelectedForUpdate = pTtlBytesSlctd;
		
		int lvAvail = BJBEPricePlan.getAvailStorageInGB();

		 double lvSlctd = this.asMinimalGB(pTtlBytesSlctd);
		 
		 // sharedPrefs is dereferenced without a null check, unlike in usedOnStorage.
		 BJSettingsDB.sharedPrefs().setStrgSlctd(lvSlctd);
		
		double lvRmning = lvAvail - lvSlctd;
		
		// max out remaining at 0
		if(lvRmning < 0) lvRmning = 0;

		// lvAvail is promoted to double. For example, 2 GB available and 1.5 GB selected give 0.5
		// remaining and a ratio of 0.75.
		double lvRatioFull = lvSlctd / lvAvail;
		
		this.ibOtltStrgAvail.setDoubleValue(lvAvail);
		this.ibOtltStrgSlctd.setDoubleValue(lvSlctd);		
		this.ibOtltStrgRmning.setDoubleValue(lvRmning);
		
		this.ibOtltLvlIndctr.setDoubleValue(lvRatioFull);
	}
	

	
	
	//***
	//*** Finalize - Release Observers
	//***
	
	@Override
	protected void finalize() throws Throwable
	{
		// remove notify observers
		this.removeStrgNotifyObserver();
		
		// Observers stay registered until the garbage collector finalizes this controller.
		super.finalize();
	}

	
	//***
	//*** Menu Interface
	//***
	
	public void menuRequestForTab(int pTabType)
	{
		// reveal, init if first time
		this.ibOtltTabViewDlgt.revealTabFromMenuRequest(pTabType);
	}
	
	
	
	//***
	//*** NSWindow Notifications
	//***
	
	// overridden with no action
	public void windowDidBecomeKey(NSNotification aNotification)
	{
		
	}
	
	// overridden with no action
	public void windowDidBecomeMain(NSNotification aNotification)
	{
		
	}

}
