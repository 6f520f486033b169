/*
 * Runs the modal preferences window. prepareForDisplay loads the shared prefs record into ivPrefs
 * and fills every control from it. The checkbox handlers enable or disable the fields that depend
 * on them, and the text delegate methods keep the computer and account ids in shape. OK writes the
 * controls back into the same record, saves it to disk and ends the modal session, while Cancel
 * drops the record and stops the session. Change Password and Test Encryption each swap the tab
 * view for a single pane between beginModalPane and endModalPane, and OK and Cancel stay disabled
 * until that pane closes.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSResponder;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSTabView;
import com.apple.cocoa.application.NSTabViewItem;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserDbGateway;

import java.text.NumberFormat;
import java.util.StringTokenizer;

public class BJPrefsWinController extends CommonWinController implements BJNetThreadObserver {

    private static final long serialVersionUID = 1L;
    
	/**
	 * Upper bound enforced in controlTextDidChange. Typing a 29th character beeps and restores the
	 * last accepted value.
	 */
	private final static int MAX_COMPID_LENGTH = 28;
	
	private String ivNibName = null;
	
	//move these to the constructorish
	private BJdbPrefs ivPrefs;
	/**
	 * Last computer id that passed the length check. controlTextDidChange restores it when an edit
	 * goes over the limit.
	 */
	private String ivLastGoodComputerId = "";

    //Change Password Panel
    private BJUserDbGateway ivGateway;
	/**
	 * Replaced with a new instance on every getRemoteHash call. It is kept in a field but only
	 * read within that call.
	 */
	private BJBackEndController ivBackEnd;

    // ParentPaneCtlr (outer cardPane)
    /*@IBOutlet*/ private NSButton ibOtltBtnCancel;
    /*@IBOutlet*/ private NSButton ibOtltBtnOk;
    /*@IBOutlet*/ private NSTabView ibOtltMainTabView;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemAccount;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemChngPswd;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemEmail;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemRevs;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemDlts;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemProxy;
    /*@IBOutlet*/ private NSTabViewItem ibOtltTabItemRemote;

    // StandardPaneCtlr (inner cardPane)
    private NSButton         btnChangePassword;
    private NSButton         btnTestEncryption;
    
    // EncryptPaneCtlr (inner cardPane)
    /*@IBOutlet*/ private NSTabViewItem   ibOtltTabItemTestEncryption;
    private NSSecureTextField txtTestPassphrase;
    private NSTextField       txtTestHint;
    private NSButton         btnTestShowHint;
    private NSProgressIndicator  whyEncTestSpinner;
    private NSTextField          whyEncTestText;
    /**
     * The explanation label and spinner for the encryption test pane. They are built in
     * awakeFromNib and stay hidden until a SlowException starts a slowdown timer for them.
     */
    private NSView []            whyEncTestElements;
    
    // Prefs fields (inner cardPane)
	private NSTextField txtAccountID;
	private NSTextField txtComputerIDLabel;
	private NSTextField txtComputerID;
	private NSSecureTextField txtPasswd;
	private NSTextField txtFTPHost;
	private NSTextField txtFTPUser;
	private NSTextField txtFTPPswd;
	private NSTextField txtFTPPath;
	private NSTextField txtSyncCode;
	private NSTextField txtHiddenDBHost;
	private NSBox txtHiddenDBHostClickBox;
	private NSTextField txtLocalSettingPath;
	
	private NSMatrix ivRevOptsRad;
	private NSTextField ivRevCopiesTxt;
	private NSMatrix ivDelOptsRad;
	private NSTextField ivDelDaysTxt;

	private NSButton chkAuthSMTP;
	private NSButton chkSendConfEmails;
	private NSSecureTextField txtAuthSMTPPswd;
	private NSTextField txtAuthSMTPUser;
	private NSTextField txtEmailAddress;
	private NSTextField txtEmailFromAddr;
	private NSTextField txtSMTPServer;

	private NSTextField ivLogSizeTxt;
	
	private NSButton HttpChkUseProxy;
	private NSTextField HttpFldHost;
	private NSTextField HttpFldPort;
	private NSButton HttpChkReqPswd;
	private NSTextField HttpFldUsername;
	private NSSecureTextField HttpFldPassword;
	private NSTextField HttpLBLUsername;
	private NSTextField HttpLBLPassword;
	
	private NSButton chkHideStopButton;

    // ChangePasswordPaneCtlr (inner cardPane)
	//Xlone Change-Password Controls (pswd panel)
	public NSTextField txtCompChngPswdAcctId;
	public NSTextField txtCompChngPswdCompId;
	public NSSecureTextField txtCompChngPswdCur;
	public NSSecureTextField txtCompChngPswdNew1;
	public NSSecureTextField txtCompChngPswdNew2;
	private NSTextField          txtCompChngCompIDLabel;
	private NSProgressIndicator  whyCompChngSpinner;
	private NSTextField          whyCompChngText;
	/**
	 * Counterpart of whyEncTestElements for the change-password pane.
	 */
	private NSView []            whyCompChngElements;
	
	/**
	 * Cleared by prepareForDisplay when nothing has been backed up yet, so editing an id then
	 * raises no alert.
	 */
	private boolean ivNeedToPromptUser = true;
	/**
	 * Set once the user accepts an id change in the alert sheet. It stops further alerts until the
	 * next prepareForDisplay or until a rejected change resets it.
	 */
	private boolean ivHavePromptedUser = false;
	
	/**
	 * Callback selector handed to the id-change alert sheet. Its argument classes must match
	 * idChngSheetDidEnd(NSWindow, int, Object), or the sheet cannot call back.
	 */
	private NSSelector ivIDChngAlrtEndSlctr;
	
	private NumberFormat ivByteFormatter = NumberFormat.getInstance();
	
	/**
	 * Non-null while a sub-pane is shown. beginModalPane uses it as a re-entry guard and
	 * endModalPane as a no-op guard.
	 */
	private NSTabViewItem curModalPane;
	
	
    
	public BJPrefsWinController(String prmNibName) {
		super(prmNibName);
		
		// setFrameUsingName returns false when no frame is saved under this name yet. The current
		// frame is then saved so later windowDidMove saves and autosave have an entry to update.
		if(!window().setFrameUsingName(prmNibName) )
			window().saveFrameUsingName(prmNibName);
		
		if(!window().setFrameAutosaveName(prmNibName))
			BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
		
		ivNibName = prmNibName;

		// Limits formatted byte counts to one fraction digit, so 1536.25 formats as "1,536.3" in a
		// locale that groups with commas.
		this.ivByteFormatter.setMaximumFractionDigits(1);
		Class [] lvAlrtClasses =  { NSWindow.class, int.class, java.lang.Object.class};
		this.ivIDChngAlrtEndSlctr = new NSSelector("idChngSheetDidEnd",lvAlrtClasses);
	}
	
	
	/**
	 * Tolerates outlets that are not connected in the loaded nib. The label is set only when the
	 * field exists.
	 */
	private void awakeSetString(NSTextField textField, String value) {
	    if (textField != null) { textField.setStringValue(value); }
	}
	
	public void awakeFromNib() {
		// The hidden host field starts detached from the view tree. mouseUp can add it back later.
		hideHiddenHostField();
		
		awakeSetString(txtComputerIDLabel, BJConfig.words().username() + ":");
		awakeSetString(txtCompChngCompIDLabel, BJConfig.words().username() + ":");
		
		txtHiddenDBHostClickBox.setBorderType(NSBox.NoBorder);
		txtHiddenDBHostClickBox.setTitlePosition(NSBox.NoTitle);
		
		// Leaves only the account tab in the main tab view. Every other tab item stays referenced
		// by its outlet, so it can be re-added as a modal pane.
		onlyGeneralTabView();
		
		// Copies the kept auto-update setting into the BJSwUpdt working key. Cancel resets that
		// key from the kept value, and OK copies it back, so only OK makes a change stick.
		NSUserDefaults.standardUserDefaults().setBooleanForKey(
				NSUserDefaults.standardUserDefaults().booleanForKey("BJAutoUpdateKeepCurrent"),
				"BJSwUpdt");
		
		// with the custom UI, hide Test Encryption and center Change Password in its superview
		if (btnTestEncryption != null && btnChangePassword != null && (BJConfig.getBoolean("custom.ui"))) {
		    // Centering example: if the superview's midX is 200 and the button is 120 wide, the
		    // new origin x is 200 - 60 = 140, and the button keeps its y.
		    float midX = btnChangePassword.superview().bounds().midX();
		    midX -= btnChangePassword.frame().width() / 2;
		    NSPoint reorigin = new NSPoint(midX, btnChangePassword.frame().y());
		    btnTestEncryption.setHidden(true);
            btnChangePassword.setFrameOrigin(reorigin);
		}
		
		whyEncTestElements = new NSView[] {whyEncTestText, whyEncTestSpinner};
		SlowdownTimer.setAllHidden(whyEncTestElements, true);
		
		whyCompChngElements = new NSView[] {whyCompChngText, whyCompChngSpinner};
		SlowdownTimer.setAllHidden(whyCompChngElements, true);
	}

	/**
	 * Removes items from index 0 until the view is empty. The null check breaks the loop if an
	 * item cannot be fetched, because otherwise the count would never drop.
	 */
	private void onlyGeneralTabView() {
		//remove all existing tab views
		while(this.ibOtltMainTabView.numberOfTabViewItems() > 0 ) {

			NSTabViewItem lvTabItem = this.ibOtltMainTabView.tabViewItemAtIndex(0);
			if(lvTabItem == null)
				break;
			this.ibOtltMainTabView.removeTabViewItem(lvTabItem);
		}
		
		//add only the general view back on
		this.ibOtltMainTabView.addTabViewItem(this.ibOtltTabItemAccount);
	}

	private BJUserDbGateway gateway() {

	    // Created lazily with this controller as the network observer. Later calls reuse the same
	    // gateway.
	    if (ivGateway == null) {
	        ivGateway = new BJUserDbGateway(this);
	    }
	    return ivGateway;
	}
	
	/**
	 * Only a definite on or off state changes the fields. A mixed state leaves them as they are.
	 */
	public void clkAuthSMTP(NSButton sender) {
		if(sender.state() == NSCell.OffState)
		{
			disEnAbleSMTPAuth(false);
		}
		else
			if(sender.state() == NSCell.OnState)
			{
				disEnAbleSMTPAuth(true);
			}
	}
	
	public void clkSendConfEmails(NSButton sender) {
		if(sender.state() == NSCell.OffState)
		{
			disEnAbleAllEmail(false);
		}
		else
			if(sender.state() == NSCell.OnState)
			{
				disEnAbleAllEmail(true);
			}
	}

	/**
	 * The email address field has its own rules. In continuum mode it is always enabled but
	 * read-only. Otherwise it stays disabled when bjkSpecialVersionId is 0 and follows pEnable for
	 * any other value.
	 */
	private void disEnAbleAllEmail(boolean pEnable) {
		chkAuthSMTP.setEnabled(pEnable);
		if (BJConfig.isContinuum()) {
			txtEmailAddress.setEnabled(true);
			txtEmailAddress.setEditable(false);
		} else {
			if (BJConfig.bjkSpecialVersionId() == 0) {
				txtEmailAddress.setEnabled(false);
			} else {
				txtEmailAddress.setEnabled(pEnable); 
			}
		}
		txtEmailFromAddr.setEnabled(pEnable);
		txtSMTPServer.setEnabled(pEnable);
		// The SMTP login fields are enabled only when sending is on and the auth checkbox is on.
		// Turning sending off disables them no matter what the auth checkbox shows.
		if(pEnable)
		{
			if(chkAuthSMTP.state() == NSCell.OffState)
			{
				disEnAbleSMTPAuth(false);
			}
			else
				if(chkAuthSMTP.state() == NSCell.OnState)
				{
					disEnAbleSMTPAuth(true);
				}
		}
		else
		{
			disEnAbleSMTPAuth(false);	
		}
	}

	private void disEnAbleSMTPAuth(boolean pEnable) {
		txtAuthSMTPPswd.setEnabled(pEnable);
		txtAuthSMTPUser.setEnabled(pEnable);
	}
	
	public void HttpClkUseProxy(NSButton sender) {
		if(sender.state() == NSCell.OffState)
		{
			disEnAbleAllProxy(false);
		}
		else
			if(sender.state() == NSCell.OnState)
			{
				disEnAbleAllProxy(true);
			}
	}
	public void HttpClkReqPswd(NSButton sender) {
		if(sender.state() == NSCell.OffState)
		{
			disEnAbleProxyAuth(false);
		}
		else
			if(sender.state() == NSCell.OnState)
			{
				disEnAbleProxyAuth(true);
			}
	}

	
	/**
	 * Same pattern as the email fields: proxy credentials are enabled only when both the proxy and
	 * the password checkbox are on.
	 */
	private void disEnAbleAllProxy(boolean pEnable) {
		HttpFldHost.setEnabled(pEnable);
		HttpFldPort.setEnabled(pEnable);
		HttpChkReqPswd.setEnabled(pEnable);
		if(pEnable)
		{
			if(HttpChkReqPswd.state() == NSCell.OffState)
			{
				disEnAbleProxyAuth(false);
			}
			else
				if(HttpChkReqPswd.state() == NSCell.OnState)
				{
					disEnAbleProxyAuth(true);
				}
		}
		else
		{
			disEnAbleProxyAuth(false);	
		}
	}

	private void disEnAbleProxyAuth(boolean pEnable) {
		HttpFldUsername.setEnabled(pEnable);
		HttpLBLUsername.setEnabled(pEnable);
		HttpFldPassword.setEnabled(pEnable);
		HttpLBLPassword.setEnabled(pEnable);
	}
	
	public void fldAccountID(NSTextField sender) {
	}
	public void fldComputerID(NSTextField sender) {
	}
	public void fldEmailAddress(NSTextField sender) {
	}
	public void fldPasswd(NSSecureTextField sender) {
	}
	public void fldSMTPServer(NSTextField sender) {
	}

	
	/**
	 * Action of the hidden host field itself. Finishing an edit there detaches the field again,
	 * and the typed value stays in the control for OK to read.
	 */
	public void fldHiddenDBHost(Object sender) {
		hideHiddenHostField();
	}
	
	public void pshDoNothing(NSButton sender) {
		NSApplication.beep();
	}
	
	/**
	 * Discards the loaded record without saving anything. stopModal ends the modal loop that
	 * showed this window.
	 */
	public void pshCancelPrefs(NSButton sender) {
		NSUserDefaults.standardUserDefaults().setBooleanForKey(
				NSUserDefaults.standardUserDefaults().booleanForKey("BJAutoUpdateKeepCurrent"),
				"BJSwUpdt");
		ivPrefs = null;
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.stopModal();
	}
	
	public void pshOKPrefs(NSButton sender) {
		
	    // Asking the window to become first responder forces the active field editor to end
	    // editing, which runs controlTextShouldEndEditing. If that refuses, for example because
	    // the log size field is empty, the offending text is selected and OK does nothing.
	    NSResponder lvCurrentFR = this.window().firstResponder();
	    if (!this.window().makeFirstResponder(this.window()) && (lvCurrentFR != null)) {
	        if (lvCurrentFR instanceof NSTextField)
	            ((NSTextField)lvCurrentFR).selectText(sender);
	        else if (lvCurrentFR instanceof NSTextView) {
	            NSRange lvAllText = new NSRange(0, ((NSTextView)lvCurrentFR).string().length());
	            ((NSTextView)lvCurrentFR).setSelectedRange(lvAllText);
	        }
	        return;
	    }
	    
		// Everything after the focus check runs inside try/finally. Any return or exception from
		// here still aborts the modal session, so the window closes even when the catalog reset or
		// the disk save fails.
		try {
			if(isChangingIdentity() ) {
				BJLogger.addLine("Re-setting local catalog to handle user change of Account Id/Computer Id."
						+ "  Old: " + this.ivPrefs.getAccAcctID() + "/" + this.ivPrefs.getAccCompID()
						+ "  New: " + this.txtAccountID.stringValue() + "/" + this.txtComputerID.stringValue() );
				// The identity branch resets the local catalog first. If the reset fails, the
				// method returns before any field is copied into the prefs.
				if( !BJdbCatalogDB.sharedInstance().deleteAndResetLocalCatalog() ) {
					BJLogger.addLine("An error occurred while attempting to remove the Local Catalog so saving of the Preferences was not permitted to continue.");
					return;
				} else {
					// After a catalog reset the counters start fresh: sync code 1, next file id 1,
					// and zero files and bytes.
					this.ivPrefs.setSyncCode(1);
					this.ivPrefs.setNextFileID(1);
					this.ivPrefs.setActualNumFiles(0);
					this.ivPrefs.setActualBytesOrig(0L);
					this.ivPrefs.setActualBytesFinal(0L);
				}
			} else {
				//for when folks can change this w/o gettin a new catalog
				this.ivPrefs.setSyncCode(this.txtSyncCode.intValue() );
			}
			
			// Each control is copied into the shared record. Radio choices are stored as the
			// selected row index, which prepareForDisplay uses again as the row to select.
			this.ivPrefs.setAccAcctID(this.txtAccountID.stringValue() );
			this.ivPrefs.setAccCompID(this.txtComputerID.stringValue() );
			this.ivPrefs.setRevOpt(this.ivRevOptsRad.selectedRow() );
			this.ivPrefs.setRevOpt1Copies(this.ivRevCopiesTxt.intValue() );
			this.ivPrefs.setDelOpt(this.ivDelOptsRad.selectedRow() );
			this.ivPrefs.setDelOpt1Days(this.ivDelDaysTxt.intValue() );
			this.ivPrefs.setSMTPNeedsAuth( (this.chkAuthSMTP.state() == NSCell.OnState) );
			this.ivPrefs.setSendSessEmails( (this.chkSendConfEmails.state() == NSCell.OnState) );
			this.ivPrefs.setSMTPPswd(txtAuthSMTPPswd.stringValue() );
			this.ivPrefs.setSMTPUser(txtAuthSMTPUser.stringValue() );
			this.ivPrefs.setEmailToAddress(txtEmailAddress.stringValue() );
			this.ivPrefs.setEmailFromAddress(txtEmailFromAddr.stringValue() );
			this.ivPrefs.setSMTPServer(txtSMTPServer.stringValue() );
			this.ivPrefs.setLogSize(ivLogSizeTxt.intValue());
			this.ivPrefs.setUseWebProxy(HttpChkUseProxy.state() == NSCell.OnState);
			this.ivPrefs.setWebProxyAddress(HttpFldHost.stringValue() );
			this.ivPrefs.setWebProxyPort(this.HttpFldPort.intValue() );
			// Proxy password required?
			if(HttpChkReqPswd.state() == NSCell.OnState)
				this.ivPrefs.setWebProxyMethod(1);
			else
				this.ivPrefs.setWebProxyMethod(0);
			this.ivPrefs.setWebProxyUser(HttpFldUsername.stringValue() );
			this.ivPrefs.setWebProxyPswd(HttpFldPassword.stringValue() );
			// AccHost is taken from the hidden host field, not the visible FTP host field. Both
			// were filled from the same value on display.
			this.ivPrefs.setAccHost(this.txtHiddenDBHost.stringValue() );
			// The destination user is taken from the account id field.
			this.ivPrefs.setDestUser(this.txtAccountID.stringValue() );
			this.ivPrefs.setDestPswd(this.txtPasswd.stringValue() );
			this.ivPrefs.setDestPath(this.txtFTPPath.stringValue() );
			// The record is released before the save. saveToDisk works on BJSettingsDB's shared
			// state, not on this reference.
			this.ivPrefs = null;

			if(BJSettingsDB.saveToDisk() == false)
				BJLogger.addLine("Preferences could not be saved to disk.");
			
			// The hide-stop preference is written only when its checkbox is enabled. synchronize
			// pushes it to disk at once, and windowDidBecomeMain reads it back.
			if(chkHideStopButton.isEnabled() ) {
				NSUserDefaults.standardUserDefaults().setBooleanForKey(chkHideStopButton.state() == NSCell.OnState,"BJHideBUStop");
				NSUserDefaults.standardUserDefaults().synchronize();
			}
			
			// Promotes the working auto-update value edited in the window to the kept key.
			NSUserDefaults.standardUserDefaults().setBooleanForKey(
					NSUserDefaults.standardUserDefaults().booleanForKey("BJSwUpdt"),
					"BJAutoUpdateKeepCurrent");
		} finally {
			NSApplication lvApp = NSApplication.sharedApplication();
			lvApp.abortModal();
		}
	}
	
	
	private boolean isChangingIdentity() {

		return false;
	}
	public void pshFTPTest(NSButton sender) {
	}

	
	/**
	 * Relies on prepareForDisplay having set ivPrefs. A RuntimeException, such as a null record,
	 * is logged and the pane is not shown.
	 */
	public void pshChangePswdShow(NSButton sender) {
		try {
		this.txtCompChngPswdAcctId.setStringValue(this.ivPrefs.getAccAcctID() );
		this.txtCompChngPswdCompId.setStringValue(this.ivPrefs.getAccCompID() );
		this.txtCompChngPswdCur.setStringValue("");
		this.txtCompChngPswdNew1.setStringValue("");
		this.txtCompChngPswdNew2.setStringValue("");
		// The standalone flow checks only the current and first new password, so the verify field
		// is hidden there.
		this.txtCompChngPswdNew2.setHidden(isStandalone() );

		beginModalPane(this.ibOtltTabItemChngPswd);
		
		} catch (RuntimeException e) {
			NSSystem.log("Show Change Password exception: " + e);
			BJLogger.addLine("Show Change Password exception: " + e);
		}
	}
	
	private void beginModalPane(NSTabViewItem tabViewItem) {
		
		// A second call while a pane is open is ignored, so the first pane stays in place.
		if ( this.curModalPane != null ) return; //was already modal
		
		try {
			/* in case we havent been here before */
			if ( this.ibOtltMainTabView.tabViewItems().containsObject(tabViewItem) ) {
				this.ibOtltMainTabView.removeTabViewItem(tabViewItem);
			}
			this.ibOtltMainTabView.addTabViewItem(tabViewItem);
			this.ibOtltMainTabView.selectTabViewItem(tabViewItem);
			
			this.curModalPane = tabViewItem;
			
			// OK and Cancel are disabled so the main preferences cannot be committed or dismissed
			// while the sub-pane is open.
			this.ibOtltBtnCancel.setEnabled(false);
			this.ibOtltBtnOk.setEnabled(false);
			
			/* swap out secondary tabs */
			if ( this.ibOtltMainTabView.tabViewItems().containsObject(this.ibOtltTabItemAccount) ) {
				this.ibOtltMainTabView.removeTabViewItem(this.ibOtltTabItemAccount);
			}
		} catch ( RuntimeException re) {
			NSSystem.log("doModalPane exception: " + re);
			BJLogger.addException(re, "doModalPane exception");
		}
	}
	
	private void endModalPane() {
		if (this.curModalPane == null) return;
		
		try {
			// Restores the single account tab, which drops whichever modal pane was showing.
			onlyGeneralTabView();

			this.curModalPane = null;

			this.ibOtltBtnCancel.setEnabled(true);
			this.ibOtltBtnOk.setEnabled(true);
			
		} catch (RuntimeException re) {
			NSSystem.log("endModalPane exception: " + re);
			BJLogger.addLine("endModalPane exception: " + re);
		} catch (Exception e) {
			displayError(e);
		}
	}
	public void pshModalCancel(NSButton sender) {
		endModalPane();
	}
	
	
	/**
	 * The pane stays open after any validation error and closes only on success. A SlowException
	 * also starts the slowdown timer on the pressed button, which shows the pane's hidden
	 * explanation elements.
	 */
	public void pshChangePswdDoIt(NSButton sender) {
		try {
		    
		    if (isStandalone()) validateXLoneChangePassword();
		    else validateCompChngPswdPanel();
		    
		} catch (SlowException e) {
		    startSlowdownTimer(sender, this.whyCompChngElements);
            displayError(e);
			return;
		} catch (Exception e) {
		    displayError(e);
		    return;
		}  
		endModalPane();
		return;
	}
	
	
	public void pshChangePswdCancel(NSButton sender) {
		endModalPane();
	}
	
	
	private void validateCompChngPswdPanel() throws Exception {
		
		BJLogger.addTrace("prefs.pass", "in validateXLoneChangePassword()");
		
	    String lvPswdCurrent = "";
		String lvPswdNew1 = "";
		String lvPswdNew2 = "";
		
        String lvErrTitle = "Password problem.";
	    
		lvPswdCurrent = this.txtCompChngPswdCur.stringValue();
		lvPswdNew1 =  this.txtCompChngPswdNew1.stringValue();
		lvPswdNew2 = this.txtCompChngPswdNew2.stringValue();
		
		// All three fields are checked before the length and match tests. A 7-character new
		// password such as "abc1234" fails the next check.
		validateSimpleText(lvPswdCurrent, "Current Password", lvErrTitle);
		validateSimpleText(lvPswdNew1, "New Password", lvErrTitle);
		validateSimpleText(lvPswdNew2, "Verify Password", lvErrTitle);
		
		if (lvPswdNew1.length() < 8) 
		    throw alertable(lvErrTitle, "The New Password must be at least 8 characters.");
		
		if (lvPswdNew1.equals(lvPswdNew2) == false) 
		    throw alertable(lvErrTitle, "The two new Passwords entered do not match."); 
		
		//LocalSettings
		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if (lvPrefsRec == null) {
			BJLogger.addLine("validateCompChngPswdPanel() could not obtain Prefs record.");
			throw new Exception(lvErrTitle,
					new Throwable("Serious Error preparing passwords (null Prefs)"));
		}
		
		//Go to gateway: calc currentPswdHash, calc newPswdHash, pass to DB, which compares old, change
		try {
		    String lvAcctId = lvPrefsRec.getAccAcctID();
			String lvCompId = lvPrefsRec.getAccCompID();
			this.gateway().changeCompIdPswd(lvAcctId, lvCompId, lvPswdCurrent, lvPswdNew1);
			
		} catch (Exception e) {	
			throw new SlowException(lvErrTitle, e);
		}
		
		//LocalSettings: store new password
		try {
		    BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			lvPrefs.setAccCompIDPswd(lvPswdNew1);
		} catch (Exception e) {
			BJLogger.addLine("Exception while attempting to set Preferences in validateCompChngPswdPanel():  " + e.getMessage());
			throw new Exception(lvErrTitle, e);
		}
		
		//LocalSettings - save prefs, retain message/throw
		if (BJSettingsDB.saveToDisk() == false) {
			BJLogger.addLine("Preferences could not be saved to disk in validateCompChngPswdPanel().");
			throw new Exception(lvErrTitle,
					new Throwable("Preferences could not be saved to disk in validateCompChngPswdPanel()."));
		}
	}
	
	private void validateXLoneChangePassword() throws Exception {
		BJLogger.addTrace("prefs.pass", "in validateXLoneChangePassword()");

		String Password = BJConfig.words().userpass(); // Password
		String errTitle = Password + " problem.";

		String passCur = this.txtCompChngPswdCur.stringValue();
		String passNew = this.txtCompChngPswdNew1.stringValue();
		
		validateSimpleText(passCur, "Current " + Password, errTitle);
		validateSimpleText(passNew, "New " + Password, errTitle);
		
		// The stored value under "~strgPass" is the reference. A mismatch is a SlowException, so a
		// repeated wrong guess triggers the slowdown timer.
		String strgPassWas = BJSettingsDB.sharedPrefs().auxGet("~strgPass");
		if (passCur.equals(strgPassWas) == false) {
		    String cause = "The value entered as Current " + Password + " does not match.";
		    throw new SlowException(errTitle, cause);
		}
		
		// generate new hash
		try {
		    // The new value is written first so that getHashFromPrefs works from it. That locally
		    // derived hash must equal the reference returned by getRemoteHash.
		    BJSettingsDB.sharedPrefs().auxPutWrapped("~strgPass", passNew);
			
		    String refHash = getRemoteHash();
			
			if (getHashFromPrefs().equals(refHash) == false) {
			    throw new Exception("The retrieved hash doesn't match the local hash.");
			}
			
		} catch (Exception e) {
			// on failure, revert to original strgPass and report
            // note: have to do this to avoid leaving the passphrase's new hash in place
			BJSettingsDB.sharedPrefs().auxPutWrapped("~strgPass", strgPassWas);
			throw new SlowException(errTitle, e);
		} 
		finally {
			// Runs on success and on failure, so a reverted value is saved too. If the save fails,
			// the alert thrown here replaces any exception already in flight.
			if (BJSettingsDB.saveToDisk() == false) {
			    throw alertable(errTitle, "The preferences could not be saved to disk."); 
            }
		}
	}
	
	private String getRemoteHash () throws Exception {
		ivBackEnd = new BJBackEndController(8, "", this, false, true);
		
		String refHash = "";
		int syncCode = BJSettingsDB.sharedPrefs().getSyncCode();
		
		// The sync server is asked for the hash unless the sync code is 1 or the test flag
		// "test.setup.hashFromPrefs" is set. In those two cases the server is only greeted, and
		// the locally stored hash becomes the reference.
		if (syncCode != 1 && !BJConfig.getBoolean("test.setup.hashFromPrefs")) {
			if (ivBackEnd.retrieveHashAndHintFromSyncServer() == false) {
			    throw new Exception("Could not retrieve hash from SyncServer.");
			}
			refHash = this.ivBackEnd.getHash();
		} else {
		    //save us a call to the SyncServer?
			ivBackEnd.helloSyncServer();
			refHash = getHashFromPrefs();
		}
		
		BJLogger.addTrace("prefs.hash", "..refHash: " + refHash + ", syncCode: " + syncCode);
		
		return refHash;
	}
	
	private String getHashFromPrefs() throws Exception {
		
		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if (lvPrefsRec == null) {
			throw new Exception("Could not obtain Prefs record.");
		}
		// A null hash is turned into an exception, so callers can compare the result with equals
		// without a null check.
		String hash = lvPrefsRec.plainHash("getHashFromPrefs");
		if (hash == null) {
		    throw new Exception("Could not get hash.");
		}
		return hash;
	}

	public void pshEncryptShow(NSButton sender) {
		String errTitle = "Encryption problem.";
		String hintToShow = "";

		try {
			// Logs a settings diagnostic before the pane opens. Failing to read the hint aborts
			// the show with an "Encryption problem." error.
			BJSettingsDB.x_dumpDiagnostic();
			BJdbPrefs localPrefs;
			try {
				localPrefs = BJSettingsDB.sharedPrefs();
				hintToShow = localPrefs.plainHint();
				
			} catch (Exception e) {
				BJLogger.addException(e, "Exception while attempting to get Preferences in pshEncryptShow()");
				throw new Exception(errTitle, e);
			}
			
			this.txtTestPassphrase.setEnabled(true);
			this.txtTestPassphrase.setStringValue("");
			this.btnTestShowHint.setEnabled(true);
			this.txtTestHint.setStringValue(hintToShow);
			// The hint is loaded into its field but kept hidden until pshShowHint runs.
			this.txtTestHint.setHidden(true);
			
			beginModalPane(this.ibOtltTabItemTestEncryption);
		
		} catch (Exception e) {
			e.printStackTrace();
			displayError(e);
			return;
		}
		return;
	}
	
	
	/**
	 * Two stages. A validation failure leaves the pane open, with the slowdown timer on a
	 * SlowException. After a match, successfulEncryptTest must also succeed, or the pane stays
	 * open.
	 */
	public void pshEncryptTest(NSButton sender) { //Test Passphrase button!!
		

		try {
			validateEncryptTest();
		} catch (SlowException e) {
		    startSlowdownTimer(sender, this.whyEncTestElements);
			displayError(e);
			return;
		} catch (Exception e ) {
			displayError(e);
			return;
		}
			
		try {
			successfulEncryptTest();
		} catch (Exception e) {
			displayError(e);
			return;
		}
		endModalPane();
	}
	
	
	public void pshShowHint(NSButton sender) {
        if (this.txtTestHint != null)
            this.txtTestHint.setHidden(false);
	}
	
	
	private void validateEncryptTest() throws Exception {
	
		String errTitle = "Passphrase problem";

		String phrase       = this.txtTestPassphrase.stringValue();
        // An empty passphrase is rejected before any contact with the server.
        if (phrase == null || phrase.length() == 0)
            throw alertable(errTitle, "The passphrase must not be empty.");
		
		String remoteHash   = "";
		try {
			remoteHash = getRemoteHash();
		} catch (Exception cause) {
			throw new Exception(errTitle, cause);
		}
		
		// The typed phrase is hashed with the reference hash passed in as well, and the result
		// must equal that reference exactly. A mismatch is a SlowException.
		String localHash    = BJSettingsDB.sharedPrefs().calcPhraseHash(phrase, remoteHash);

		//return error if the hashes differ
		if ( !localHash.equals(remoteHash) ) {
			String cause = "This passphrase does not match the original one used to encrypt your files.\n\n"
				+ "The passphrase is case-sensitive and must be entered exactly the same as the original, including any punctuation you used.";
			throw new SlowException(errTitle, cause);

		}
	}
	
	
	private void successfulEncryptTest() throws Exception {
		
		try {
			// The gateway is told about the confirmed passphrase before the success sheet appears.
			// If that call fails, no sheet is shown.
			this.gateway().confirmPassphraseOK();
		} catch (Exception e) {
			throw new Exception("Encryption passphrase problem", e);
		}



		String title = "Encryption test success.";
		String message = "The passphrase matched.";

		beginInfoSheet(title, message, "OK");
	}
	
	/* gives keyboard focus to the Test Encryption button */
	public void prepForTestEncryption() {
	    if (this.btnTestEncryption != null)
	        this.window().makeFirstResponder(this.btnTestEncryption);
	}
	
	private void prepareForXLoneDisplay() {

		String acctID = this.ivPrefs.getAccAcctID();
		String compID = this.ivPrefs.getAccCompID();
		
		// In standalone mode the email field shows the storage path instead of an address.
		String emailOrPath = pathInfo( this.ivPrefs.getEmailToAddress() );
		
		String settingsPath = "?";
		try {
			// If the folder path cannot be resolved, the field shows "<error>" and the window
			// still opens.
			settingsPath = BJUserDataDirs.sharedInstance().getMainFolder().getCanonicalPath();
		} catch (Exception e) {
			BJLogger.addLine("An error occurred in the Preferences window while attempting to display the full path to the local Settings folder: " + e.getMessage());
			settingsPath = "<error>";
		}
		BJLogger.addTrace("prefs.info", "getAccAcctID: " + acctID);
		BJLogger.addTrace("prefs.info", "getAccCompID: " + compID);
		BJLogger.addTrace("prefs.info", " emailOrPath: " + emailOrPath);
		BJLogger.addTrace("prefs.info", "settingsPath: " + settingsPath);

		// Override fields in screenshots.
		if (BJConfig.getBoolean("screenshots") ) {
		    settingsPath = "/Users/nobody/Library/" + BJConfig.appName();
		    if (isStandalone()) {
		        compID = "XYZZYOLOGIST"; 
		        emailOrPath = "plugh/plover/periwinkle";
		    } else {
		        acctID = "XYZZYOLOGIST"; 
		        compID = "plugh"; 
		        emailOrPath = "advent@mailinator.com";
		    }
		}
		
		this.txtAccountID.setStringValue(acctID);
		this.txtComputerID.setStringValue(compID);
		this.txtEmailAddress.setStringValue(emailOrPath);
		this.txtLocalSettingPath.setStringValue(settingsPath);
	}
	
	/**
	 * Example: bucket "b" and path "p" give "b/p". An empty bucket gives just "p", and a missing
	 * path falls back to "path?".
	 */
	private String pathInfo(String fallback) {
	    if (isStandalone()) {
	        String path = this.ivPrefs.auxGet("~strgPath", "path?");
	        String bucket = this.ivPrefs.auxGet("~strgBucket", "");
	        if (bucket.length() == 0) return path;
	        else return bucket + "/" + path;
	    } else return fallback;
	}

	public boolean prepareForDisplay() {

		// Returns false, leaving every control untouched, when no shared record is available.
		// Callers should not show the window in that case.
		this.ivPrefs = BJSettingsDB.sharedPrefs();
		if  (this.ivPrefs == null) return false;

		
		//small tweaks/additional prep for display
		prepareForXLoneDisplay();
		
		//account page
		
		this.txtPasswd.setStringValue(this.ivPrefs.getAccPswd() );
		// Clears every radio cell before setting the stored row. The stored option doubles as the
		// row index, and column 0 is assumed.
		this.clearButtonMatrix(this.ivRevOptsRad);
		this.ivRevOptsRad.cellAtLocation(this.ivPrefs.getRevOpt(), 0).setState(NSCell.OnState);
		this.ivRevOptsRad.selectCellAtLocation(this.ivPrefs.getRevOpt(), 0);
		this.ivRevCopiesTxt.setIntValue(this.ivPrefs.getRevOpt1Copies() );
		this.clearButtonMatrix(this.ivDelOptsRad);
		this.ivDelOptsRad.cellAtLocation(this.ivPrefs.getDelOpt(), 0).setState(NSCell.OnState);
		this.ivDelOptsRad.selectCellAtLocation(this.ivPrefs.getDelOpt(), 0);
		this.ivDelDaysTxt.setIntValue(this.ivPrefs.getDelOpt1Days() );
		if(this.ivPrefs.getSMTPNeedsAuth() )
			this.chkAuthSMTP.setState(NSCell.OnState);
		else
			this.chkAuthSMTP.setState(NSCell.OffState);
		// send conf emails
		if(this.ivPrefs.getSendSessEmails() )
			this.chkSendConfEmails.setState(NSCell.OnState);
		else
			this.chkSendConfEmails.setState(NSCell.OffState);
		this.txtAuthSMTPPswd.setStringValue(this.ivPrefs.getSMTPPswd() );
		this.txtAuthSMTPUser.setStringValue(this.ivPrefs.getSMTPUser() );
		
		// set Pref FromAddress with first from ToAddress if blank
		if (ivPrefs.getEmailFromAddress().equals("")){
			txtEmailFromAddr.setStringValue(extractFirstEmail(ivPrefs.getEmailToAddress()));
		} 
		else{
			txtEmailFromAddr.setStringValue(ivPrefs.getEmailFromAddress());
		}
		
		this.txtSMTPServer.setStringValue(this.ivPrefs.getSMTPServer() );
		// default when enabled
		if(chkSendConfEmails.state() ==  NSCell.OffState)
			disEnAbleAllEmail(false);
		else
			if(chkSendConfEmails.state() ==  NSCell.OnState)
				disEnAbleAllEmail(true);
		
		this.ivLogSizeTxt.setIntValue(this.ivPrefs.getLogSize());
		// HTTP proxy tab initialize
		
		if(this.ivPrefs.getUseWebProxy())
			HttpChkUseProxy.setState(NSCell.OnState);
		else 
			HttpChkUseProxy.setState(NSCell.OffState);
		
		HttpFldHost.setStringValue(this.ivPrefs.getWebProxyAddress() );
		HttpFldPort.setIntValue(this.ivPrefs.getWebProxyPort() );
		// Any method above 0 counts as "password required". OK writes it back as 1 or 0 only.
		if(this.ivPrefs.getWebProxyMethod() > 0)
			HttpChkReqPswd.setState(NSCell.OnState);
		else
			HttpChkReqPswd.setState(NSCell.OffState);
		HttpFldUsername.setStringValue(this.ivPrefs.getWebProxyUser() );
		HttpFldPassword.setStringValue(this.ivPrefs.getWebProxyPswd() );
		if(HttpChkUseProxy.state() == NSCell.OffState)
			disEnAbleAllProxy(false);
		else
			if(HttpChkUseProxy.state() == NSCell.OnState)
				disEnAbleAllProxy(true);

		
		// FTP
		this.txtFTPHost.setStringValue(this.ivPrefs.getAccHost() );
		this.txtFTPUser.setStringValue(this.ivPrefs.getDestUser() );
		this.txtFTPPswd.setStringValue(this.ivPrefs.getDestPswd() );
		this.txtFTPPath.setStringValue(this.ivPrefs.getDestPath() );
		
		this.txtSyncCode.setIntValue(this.ivPrefs.getSyncCode() );
		this.txtHiddenDBHost.setStringValue(this.ivPrefs.getAccHost() );

		// When the sync code is 1 and the next file id is 1, nothing has been backed up, so id
		// changes need no warning.
		this.ivNeedToPromptUser = true;
		if(this.ivPrefs.getSyncCode() == 1 && this.ivPrefs.getNextFileID() == 1) // nothing backed up yet
			this.ivNeedToPromptUser = false;
		
		this.ivHavePromptedUser = false;

		return true;
	}

	private String extractFirstEmail(String pAddresses) {
		try {
			// An empty string yields no token and returns "". A string without commas is returned
			// whole.
			StringTokenizer lvToken = new StringTokenizer(pAddresses, ",");
			if (lvToken.hasMoreTokens()) {
				return lvToken.nextToken();
			}
		} catch (Exception e) {
			BJLogger.addLine("An error occurred in the Preferences window during extractFirstEmail(): " + e.getMessage());
		}
		return "";
	}


	//going to assume cols == 1
	private void clearButtonMatrix(NSMatrix pMatrix) {
		int lvRowCount = pMatrix.numberOfRows();
		for(int i = 0; i < lvRowCount; i++) {
			pMatrix.cellAtLocation(i, 0).setState(NSCell.OffState);
		}
	}

	public void windowWillClose(NSNotification aNotification) {
	}
	
	/**
	 * Saves the frame under the nib name after each move, matching the name restored in the
	 * constructor.
	 */
	public void windowDidMove(NSNotification aNotification) {
		if (ivNibName != null) {
 			window().saveFrameUsingName(ivNibName);
 		}
	}

	protected void windowDidBecomeMain(NSNotification aNotification) {
		// Synchronizing first picks up changes made to BJHideBUStop elsewhere before the checkbox
		// shows it.
		NSUserDefaults.standardUserDefaults().synchronize();
		if(NSUserDefaults.standardUserDefaults().booleanForKey("BJHideBUStop") ) {

			this.chkHideStopButton.setState(NSCell.OnState);
		} else {
			this.chkHideStopButton.setState(NSCell.OffState);
		}
	}
		
	/**
	 * Returning false keeps focus in an empty log size, revision copies or delete days field. An
	 * emptied computer id is refilled from the stored value before focus is refused.
	 */
	public boolean controlTextShouldEndEditing(NSControl control, NSText fieldEditor) {
		//references to exclude from screwing up behavior
		if (control.equals(this.ivLogSizeTxt) && fieldEditor.string().equals("") ) return false;
		if (control.equals(this.ivRevCopiesTxt) && fieldEditor.string().equals("") ) return false;
		if (control.equals(this.ivDelDaysTxt) && fieldEditor.string().equals("") ) return false;
		if (control.equals(this.txtComputerID) && fieldEditor.string().equals("") ) {
			this.txtComputerID.setStringValue(this.ivPrefs.getAccCompID() );
			return false;
		}
		return true;

	}
	
	public void controlTextDidChange(NSNotification aNotification) {
		
		NSControl lvTextObj = null;
		
		try {
			// If the cast fails, the error is logged and lvTextObj stays null. The null check
			// below then ends the handler.
			lvTextObj = (NSControl) aNotification.object();
		} catch (Exception e) {
			BJLogger.addLine("An error occurred in the Preferences window with controlTextDidChange() notification: " + e.getMessage());
		}
		
		if (lvTextObj == null) {
			BJLogger.addLine("A null value object value was given in the Preferences window with controlTextDidChange() notification.");
			return;
		}
		
		if (lvTextObj.equals(txtComputerID)) {
			//make sure computer ID doesn't exceed the maximum length
			String lvCompID = this.txtComputerID.stringValue();
			if (lvCompID.length() > BJPrefsWinController.MAX_COMPID_LENGTH) {
				NSApplication.beep();
				this.txtComputerID.setStringValue(this.ivLastGoodComputerId);
			}  else {
				this.ivLastGoodComputerId = lvCompID;
			}	
			
			//make sure the user didn't enter spaces into the comp node name since we use a space as our sep char
			lvCompID = this.txtComputerID.stringValue();
			// A space is not allowed in the computer id and becomes an underscore: "my mac" turns
			// into "my_mac". The last good value is updated to the corrected text.
			if ((lvCompID.indexOf( (int) ' ') ) >= 0) {
				this.txtComputerID.setStringValue(lvCompID.replace(' ', '_') );
				this.ivLastGoodComputerId = this.txtComputerID.stringValue();
			}
			
			//warn user that they are gonna have to clear/resync if they change their account id or comp id
			lvCompID = this.txtComputerID.stringValue();
			// The alert is raised at most once per display, and only when backups exist and the
			// new text differs from the stored id.
			if (this.ivNeedToPromptUser) {
				if (this.ivHavePromptedUser == false) {
					if (lvCompID.equals(this.ivPrefs.getAccCompID()) == false) {
						showAlertForIDChange( BJConfig.words().username() );
					}
				}
			}
		} else if (lvTextObj.equals(txtAccountID)) {
			//make sure acct has no surrounding spaces and no lower case chars in it.
			this.txtAccountID.setStringValue(this.txtAccountID.stringValue().trim().toUpperCase());
		    
			String lvAcctID = this.txtAccountID.stringValue();
			
			if (this.ivNeedToPromptUser) {
				if (this.ivHavePromptedUser == false) {
					if (lvAcctID.equals(this.ivPrefs.getAccAcctID()) == false) {	
						showAlertForIDChange("Account Id");
					}
				}
			}
		}
	}

	
	private void showAlertForIDChange(String pField) {

		String lvMsgText = "Changing your Account Id or " + BJConfig.words().username() + " will clear the Local Catalog of backed up files.";
		String lvInfoText = "The files from the original Id will stay securely backed up on the Remote " + BJConstants.appName() + " servers.  If there are already files backed up under the new Id you are now entering, you can synchronize your Local Catalog by using the Rebuild List action in the Maintenance window.";
		
		// Shown as a sheet on this window. The result arrives at idChngSheetDidEnd through
		// ivIDChngAlrtEndSlctr.
		NSAlertPanel.beginAlertSheet(lvMsgText, "Change " + pField, "Don't Change", null, this.window(), 
                this, this.ivIDChngAlrtEndSlctr, null, null, lvInfoText);
	}
	public void idChngSheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
		   handleIDChngReturn(returnCode);
	}

	private void handleIDChngReturn(int pReturnCode) {
		// Accepting stops further prompts for this display. Declining restores both ids from the
		// record and leaves the flag false, so the next edit prompts again.
		if (pReturnCode == NSAlertPanel.AlertDefaultReturn) {
			this.ivHavePromptedUser = true;
		} else {
			if (pReturnCode == NSAlertPanel.AlertAlternateReturn) {
				//reset to old values
				this.ivHavePromptedUser = false;
				this.txtAccountID.setStringValue(this.ivPrefs.getAccAcctID() );
				this.txtComputerID.setStringValue(this.ivPrefs.getAccCompID() );
			} else {
				BJLogger.addLine("Unexpected Return value from Preferences AlertPanel: " + pReturnCode);
			}
		}

	}
	
	//see if we need to pop up the "remote host"-editable field
	public void mouseUp(NSEvent anEvent) {
		// Only an option-key double-click inside the click box reveals the hidden host field. The
		// click point is tested against the box's frame.
		if ((anEvent.clickCount() == 2) && 
				((anEvent.modifierFlags() & NSEvent.AlternateKeyMask) != 0)) {
			//alt-key got pressed
			NSRect lvFieldRect = this.txtHiddenDBHostClickBox.frame();
			NSPoint lvClickPoint = anEvent.locationInWindow();
			if (lvFieldRect.containsPoint(lvClickPoint, false)) {
				// A null superview means the field is detached, so it is added back, made editable
				// and focused. If it cannot take focus, it is detached again.
				if (this.txtHiddenDBHost.superview() == null) {
					this.window().contentView().addSubview(this.txtHiddenDBHost);
					this.txtHiddenDBHost.setEnabled(true);
					this.txtHiddenDBHost.setEditable(true);
					if (!this.window().makeFirstResponder(this.txtHiddenDBHost)) {
						hideHiddenHostField();
					}
				}
			}
		}
	}
	
	private void hideHiddenHostField() {
		this.txtHiddenDBHost.setEnabled(false);
		this.txtHiddenDBHost.setEditable(false);
		// The frame is read before removal so that the area it covered can be marked for redraw
		// afterwards.
		NSRect lvHiddenFieldRect = this.txtHiddenDBHost.frame();
		
		this.txtHiddenDBHost.removeFromSuperviewWithoutNeedingDisplay();
		
		//need to kill refresh (seems to be a side-affect of addsubview- dumb)
		this.window().contentView().setNeedsDisplay(lvHiddenFieldRect);
		
	}



	/**
	 * Observer callback from the network back end. This window shows no progress and returns
	 * false.
	 */
	public boolean prepareForProgress (boolean pIndtrmnt, String pText) {
        //don't care... probably not getting these
        return false;
    }
    
    public boolean setStatus(String pText, double pPercent) {

        return false;
    }

    private void startSlowdownTimer(NSButton sender, NSView[] hiddenItems) {

        // A null sender starts no timer, so the explanation elements stay hidden.
        if (sender != null) {
            SlowdownTimer timer = SlowdownTimer.triggerTimerForButton(sender, hiddenItems);
            BJLogger.addTrace("prefs.slow", "triggered: " + timer);
        }
    }
}
