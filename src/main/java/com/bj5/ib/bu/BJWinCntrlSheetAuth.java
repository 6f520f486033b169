package com.bj5.ib.bu;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Modal sheet guarding actions by password. It remembers which action types were approved and the
 * last verified password, and asks again after 5 idle minutes.
 */
public class BJWinCntrlSheetAuth extends NSWindowController {
	
	private static final long serialVersionUID = 1L;
	private static final boolean DEVMODE = false;
	
    protected NSTextField ibOtltLblAuthId;
    protected NSTextField ibOtltLblAuthPswd;
    protected NSTextField ibOtltTxtAuthId;
    protected NSSecureTextField ibOtltTxtAuthPswd;
    protected NSWindow ibOtltWinAuthSheet;
	
	public static final int TYP_ITM_RMV = 0;
	public static final int TYP_ITM_RPNT = 1;
	public static final int TYP_FLTGLB_ADDEDIT = 2;
	public static final int TYP_FLTITM_ADDEDIT = 3;

	private static final int MAX_ATTEMPTS = 3;
	
	private String ivNibName = null;
	private ArrayList<Integer> ivWarningArray = new ArrayList<Integer>();
	private long ivLastCheckMillis = 0;
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	private final long TIMEOUT_MILLIS = 5 * 60 * 1000; // 5 minutes * seconds/min * 1000 millis/sec
	private String ivPassedInPswdThisTime = "";
	private int ivPassedInTypeThisTime = -1; 
	private String ivLastVerifiedPswd = "";
	private boolean ivHideTextFields = false;
	private int ivAttemptCounter = 0;
	
	protected BJWinCntrlSheetAuth(String pNibName) {
		super(pNibName);
		if(!this.window().setFrameUsingName(pNibName)) {
			this.window().saveFrameUsingName(pNibName);
		}
		if(!this.window().setFrameAutosaveName(pNibName)) {
			BJLogger.addLine(pNibName + " setFrameAutosaveName was false");
		}
		this.ivNibName = pNibName;
	}
	
	protected void awakeFromNib() {
		this.ibOtltLblAuthId.setStringValue(BJConfig.words().username() + ":");
	}
	
	/**
	 * First this method sets the text fields of the secure dialog and then
	 * decides whether or not to prompt based on time and which function is asking for authorization.
	 * 
	 * @param pActionType - the user's requested action
	 * @param pAcctId - the account for which the action will be taken
	 * @param pCompId - the login id that must be used to confirm authorization
	 * @param pCompPswd - the password against which the returned password must be checked
	 * 
	 * @return false if the user does not have to supply authorization again this session
	 * 
	 * @throws Exception 
	 */
	public boolean needsToPromptUser(
			int pActionType, 
			String pAcctId, 
			String pCompId,
			String pCompPswd) 
	throws Exception {
		
		boolean lvNeedToPrompt = false;
		long lvCurMillis = (new Date()).getTime();
		
		// ivLastCheckMillis starts at 0, so the first call always prompts. Every call made within
		// the timeout restarts the idle window.
		if((lvCurMillis - this.ivLastCheckMillis) > TIMEOUT_MILLIS) {
			lvNeedToPrompt = true;
			this.ivHideTextFields = false;
		} else {
			this.ivLastCheckMillis = lvCurMillis;
		}
		
		this.ibOtltTxtAuthId.setStringValue(pCompId);
		this.ibOtltTxtAuthPswd.setStringValue("");
		this.ivPassedInPswdThisTime = pCompPswd;
		
		// A different comparison password forces a full prompt with the fields visible.
		if(!ivLastVerifiedPswd.equals(this.ivPassedInPswdThisTime)) {
			lvNeedToPrompt = true;
			this.ivHideTextFields = false;
		}
		
		this.ivPassedInTypeThisTime = pActionType;
		// An action type not yet approved always prompts. When neither the timeout nor a password
		// change required a prompt, the fields are hidden and OK accepts without a password.
		if(!this.ivWarningArray.contains(new Integer(this.ivPassedInTypeThisTime)))	{
			if(!lvNeedToPrompt) {
				this.ivHideTextFields = true;
			}
			lvNeedToPrompt = true;
		}
		
		hideTextFields(this.ivHideTextFields);
		
		// Each request starts with a fresh allowance of MAX_ATTEMPTS tries.
		this.ivAttemptCounter = 0;
		
		return lvNeedToPrompt;		
	}
	
	private void hideTextFields(boolean pDoHide) {
		this.ibOtltLblAuthId.setHidden(pDoHide);
		this.ibOtltLblAuthPswd.setHidden(pDoHide);
		this.ibOtltTxtAuthId.setHidden(pDoHide);
		this.ibOtltTxtAuthPswd.setHidden(pDoHide);
	}
	
	private void closeWithAbort() {
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.abortModal();
	}
	
	protected void ibActnPshCancel(Object sender) {		
		this.closeWithAbort();
	}
	
	/**
	 * With fields shown, each wrong entry beeps and clears the field. The third wrong entry aborts
	 * the modal session.
	 */
	protected void ibActnPshOK(Object sender) {
		
		if(!ivHideTextFields) {
			String lvEnteredPswd = this.ibOtltTxtAuthPswd.stringValue();
			if(!lvEnteredPswd.equals(this.ivPassedInPswdThisTime)) {
				this.ivAttemptCounter++;
				NSApplication.beep();
				if(this.ivAttemptCounter >= MAX_ATTEMPTS) {
					this.closeWithAbort();
				} else {
					this.ibOtltTxtAuthPswd.setStringValue("");
				}
				return;
			} else {
				this.ivLastVerifiedPswd = lvEnteredPswd;
			}
		}

		// if this is reached, we have a match
		
		this.ivWarningArray.add(new Integer(this.ivPassedInTypeThisTime)); // only add when successful
		this.ivLastCheckMillis = (new Date()).getTime();
		this.ivAttemptCounter = 0;
		this.ivHideTextFields = false;
		
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.stopModal();
	}
	
	public void windowWillClose(NSNotification aNotification) {
		
	}
	
	public void windowDidMove(NSNotification aNotification) {
		if(this.ivNibName != null) {
			this.window().saveFrameUsingName(this.ivNibName);
		}
	}
	
}
