package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

/**
 * Window controller for the software-update progress window, loaded from the "SftwrUpdate" nib.
 * Callers get the one shared instance through sharedBUProgControl().
 */
public class BJSftwrUpdtWinController extends NSWindowController
{
	private static final long serialVersionUID = 1L;
	private final static boolean	DEVMODE = false;
	
	public final static int	ACT_TYPE_CHECK = 0;
	public final static int ACT_TYPE_DWNLD = 1;
	

	//		Singleton instance
	private static BJSftwrUpdtWinController cvThisWinCntrllr = null;

	private String	ivNibName = null;
	
	private int	ivActionType = -1;


	/**
	 * The single enforced instance
	 *
	 * Checks to see if we've been instantiated before.
	 * If so, returns our singleton.
	 * If not - instantiates us.
	 *
	 * @return BJSftwrUpdtWinController
	 */
	public static BJSftwrUpdtWinController sharedBUProgControl()
	{
		// Created on the first call only; later calls reuse the same window and its saved frame.
		if (cvThisWinCntrllr == null)
		{
			cvThisWinCntrllr = new BJSftwrUpdtWinController("SftwrUpdate");
		}

		return cvThisWinCntrllr;
	}	//	static BJSftwrUpdtWinController sharedBUProgControl()

	
	private BJSftwrUpdtWinController(String pNibName)
	{
		super(pNibName);
		ivNibName = pNibName;

		// The outlets and frame calls below all need the window, so construction fails here rather
		// than returning a controller that has none.
		if (window() == null)
		{
			throw new IllegalArgumentException("null BJSftwrUpdtWinController window");
		}

		// If no frame was stored under the nib name yet, the current one is saved so that name has
		// an entry from the first run.
		if (!window().setFrameUsingName(ivNibName))
		{
			window().saveFrameUsingName(ivNibName);
		}

		// Autosave keeps the stored frame current as the window moves or resizes. A false result
		// is ignored.
		if (!window().setFrameAutosaveName(ivNibName))
		{
		}
	}	//	public BJSftwrUpdtWinController(String pNibName)


	//**************************************************************************************
	//**************************************************************************************
	protected void awakeFromNib()
	{
	}	//	awakeFromNib()



	//**************************************************************************************
	//**************************************************************************************
	//		Display Methods
	//**************************************************************************************
	//**************************************************************************************
	//		This methods is the primary point of calling into this Instance before displaying the UI.
	//**************************************************************************************
	public boolean prepareForDisplay(int pActionType)
	{
		ivActionType = pActionType;

		// A check has no known length, so the bar spins as indeterminate on its own thread. A
		// download uses a determinate bar that the caller advances through getProgBarRef().
		if (ivActionType == ACT_TYPE_CHECK)
		{
			ibOtltStatusText.setStringValue("Checking for updates...");
			ibOtltProgBar.setIndeterminate(true);
			ibOtltProgBar.setUsesThreadedAnimation(true);
		}	//	if (ivActionType == ACT_TYPE_CHECK)
		else
		{
			if (ivActionType == ACT_TYPE_DWNLD)
			{
				ibOtltStatusText.setStringValue("Downloading latest update");
				ibOtltProgBar.setIndeterminate(false);
			}	//	if (ivActionType == ACT_TYPE_DWNLD)
			else
			{
				BJLogger.addLine("Unknown ActionType passed to BJSftwrUpdtWinControl.prepareForDisplay(): " + ivActionType);
				// An unknown type is still stored, but the title is left unchanged and false is
				// returned, so the window should not be shown.
				return false;
			}
		}

		window().setTitle(BJConstants.appName() + " Updates");
		return true;
	}	//	prepareForDisplay(int pActionType)


	protected void ibOtltActnPshStop(NSButton sender)
	{
		// The window is redrawn before stopModal ends the modal session, so "Stopping" appears
		// first.
		ibOtltStatusText.setStringValue("Stopping");
		ibOtltStatusText.displayIfNeeded();

	    NSApplication.sharedApplication().stopModal();
	}	//	protected void ibOtltActnPshStop(NSButton sender)


	public NSProgressIndicator getProgBarRef()  {return ibOtltProgBar;}

	
	
	
	
	
	//**************************************************************************************
	//**************************************************************************************
	//		infranstructure Fields, Accessors, and Mutators
	//**************************************************************************************
	//**************************************************************************************

	private NSButton ibOtltBtnStop;			//		*NEVER* changed from default - thisClass
	private NSProgressIndicator ibOtltProgBar;			//		*NEVER* changed from default - thisClass
	private NSTextField ibOtltStatusText;			//		*NEVER* changed from default - thisClass
}	//	public class BJSftwrUpdtWinController extends NSWindowController
