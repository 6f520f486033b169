/*
 * Runs a multi-panel setup wizard in which the user signs into or creates an account, picks a
 * deployment realm and its pass phrase, and then registers a new or existing computer id. Next
 * calls validatePanelReturningNext for the panel in ivCurPanel. That validator checks the fields,
 * calls the user database gateway, writes the shared prefs record and returns the id of the next
 * panel. pickNewWindow maps that id to a swap method, which replaces the content of boxReplaceable
 * and resets ivPrevPanel and ivCurPanel. A validator exception becomes an alert sheet and leaves
 * the panel in place, a background rebuild's completion notice may pick the panel instead, and
 * reaching NONE ends the modal session.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserDbGateway;
import com.bj5.sess.maint.BJBEMaintActionThrdObserver;
import com.bj5.sess.maint.BJBEMaintRebuildThrd;
import com.bj5.util.BJDplyRealm;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the network-thread and maintenance-thread observer interfaces so that the back end
 * and the rebuild thread can report progress here. Most of those callbacks only trace; the
 * text-carrying ones also update prgTxtStatus and may reveal the spinner.
 */
public class BJSetupEnterpriseWinController extends CommonWinController 
										 implements BJNetThreadObserver, BJBEMaintActionThrdObserver
{
	private static final long serialVersionUID = 1L;

	private static final boolean DEVMODE = false;

	/**
	 * The length limits are enforced keystroke by keystroke in controlTextDidChange.
	 * MAX_COMPID_LENGTH applies to both computer id fields, and MAX_CTGRY1_LENGTH drops to 8 in
	 * special version 2.
	 */
	private static final int MAX_COMPID_LENGTH 	= 28;
	/**
	 * Always the first entry of the realm popup; the validators and pickDplymntRealm treat it as
	 * no realm chosen.
	 */
	private static final String	REALM_NONE		= "-Select-";
	private final static int MAX_CTGRY1_LENGTH	= 32;
	private final static int MAX_PSWD_LENGTH	= 32;

	/**
	 * Read once per instance from a JVM system property. It gates NSSystem.log output in trace()
	 * and the call-path stack trace in awakeFromNib.
	 */
	private final boolean	TRACE = Boolean.getBoolean("log.trace.SetupADB");
	public NSBox 		auxViewAcctIntro, auxViewAcctInstlType, auxViewAcctInfo,
						auxViewAcctInfoNew, auxViewAcctConclusion, auxViewAcctConclusionNew,
						auxViewAcctEncrypt, auxViewEmail,
						auxViewCompIntro, auxViewCompInstlType, auxViewCompInfoNewUser, auxViewCompInfoExstngUser,
						auxViewCompChngPswd, auxViewCompConclusion;
	public NSBox 		boxBckgrndImg;
	public NSBox		boxReplaceable;
	public NSButton		btnNext, btnPrev, btnQuit;
	public NSBox		prgBoxEncl;
	public NSProgressIndicator prgProgBar;
	public NSProgressIndicator prgProgSpinner;
	public NSTextField	prgTxtStatus;
	/**
	 * The last computer id text that was within MAX_COMPID_LENGTH, restored when a keystroke goes
	 * past the limit. One value serves both the new and the existing computer id fields, so
	 * overflowing one field can bring back text typed in the other.
	 */
	private String		ivLastGoodComputerId = "";
	private String		ivLastGoodCtgry1 = "";
	public NSTextField	txtAcctAcctID, txtAcctPassword;
	public NSPopUpButton popAcctDplyRealm;
	public NSSecureTextField	txtAcctEncrypt1, txtAcctEncrypt2;
	public NSTextField	txtEncryptHint,	txtEncryptReHint;
	public NSBox		boxAcctEncrypt1Phrase, boxAcctEncryptRealms, boxAcctEncryptVrfyPhrse, boxAcctEncryptShowHint;
	public NSTextField	txtAcctNewAcctId;
	public NSSecureTextField txtAcctNewPswd1, txtAcctNewPswd2;
	public NSTextField	txtAcctNewEmail;
	public NSTextField	txtAcctNewPromoCode;
	public NSMatrix		radAcctInstallType,	radCompInstallType;
	public NSTextField	txtCompNewAcctId, txtCompNewRealName, txtCompNewCompId, txtCompNewCategory1Id,
						txtCompNewEmailAddr;
	public NSSecureTextField txtCompNewPswd1, txtCompNewPswd2;
	public NSTextField	txtCompExistAcctId, txtCompExistCompId;
	public NSSecureTextField txtCompExistPswd;
	public NSTextField	txtCompChngPswdAcctId, txtCompChngPswdCompId;
	public NSSecureTextField txtCompChngPswdCur, txtCompChngPswdNew1, txtCompChngPswdNew2;
	public NSTextField	txtPanelTitle;
	/**
	 * Each swap method sets ivPrevPanel to a fixed panel rather than to the one actually shown
	 * before, and Back goes there. For example, the existing-user panel always points back to
	 * COMP_INSTL_TYPE, even when it was reached straight from COMP_INTRO.
	 */
	private int			ivPrevPanel;
	private int			ivCurPanel;
	/**
	 * Maps realm name to BJDplyRealm. It is rebuilt by validateAcctInfoPanel and read by
	 * validateAcctEncryptPanel and pickDplymntRealm, so the encryption panel depends on the
	 * account panel having succeeded first.
	 */
	private NSDictionary ivRealmDict = null;
	/**
	 * Filled by getGlobalDefaults from the system user names, with spaces turned into underscores;
	 * read by awakeFromNib to seed empty computer fields.
	 */
	private String		ivGlblFullName = "";
	private String 		ivGlblComputerID = "";
	private String 		ivGlblEmailAddr = "";
	/**
	 * 0 starts the account flow at ACCT_INTRO, and any other value starts the computer flow at
	 * COMP_INTRO. Values 0 and 1 also make savePrefs set up encryption keys, and 0 makes a clean
	 * exit end the session with abortModal instead of stopModal.
	 */
	private int			ivIntialSetupState = 0;
	/**
	 * Built at field initialisation with this controller; every server call of the validators goes
	 * through it.
	 */
	private BJUserDbGateway ivDbGtwy = new BJUserDbGateway(this);
	/**
	 * Created on first use by checkIfHashExists; the existing-user validator also calls it
	 * directly after that check.
	 */
	private BJBackEndController ivBackEnd;
	/**
	 * Credentials gathered across panels. savePrefs copies them into both the account and the
	 * destination entries of prefs, and the computer validators rewrite them with the account
	 * password cleared.
	 */
	private String		ivAcctId = "";
	private String		ivAcctPswd = "";
	private String		ivCompId = "";
	private String		ivCompPswd = "";
	private String		ivEmailFromServer = "";
	private int			ivRealmId = 0;
	/**
	 * Reset to false before every action. resetUIafterAction reads it to choose between the
	 * stopped and the completed alerts.
	 */
	private boolean		ivUserAborted = false;
	/**
	 * Non-null only while a rebuild thread runs. handle_Notifications ignores every notice while
	 * it is null, and resetUIafterAction clears it.
	 */
	private BJPauseStopper ivActionThrd;
	/**
	 * Reported by setActionThrdFinished and read by resetUIafterAction to decide whether to show
	 * an error sheet.
	 */
	private boolean		ivActionErrors = false;

	/**
	 * The repeating timer that lives from prepareUIforAction to resetUIafterAction; null when no
	 * action is running.
	 */
	private NSTimer ivNSTimer;
	private boolean ivProgAnimateHasChanged;
	private boolean ivAnimate;
	private boolean ivSetupProgHasChanged;
	private boolean ivIndeterminate;
	private double  ivMaxValue;
	private boolean ivCountHasChanged;
	private double  ivCurCount;
	private boolean ivTextHasChanged;
	private String  ivCurText;	
	
	/**
	 * Passes the nib name to CommonWinController, which loads the window and outlets.
	 */
	public BJSetupEnterpriseWinController(
			String prmNibName)
	{
		super (prmNibName);
	}

	/**
	 * Runs once the outlets are connected. It reads ivGlblFullName, ivGlblComputerID and
	 * ivIntialSetupState, so it sees whatever prepareForDisplay has set by then, or the initial
	 * empty strings and 0.
	 */
	public void awakeFromNib()
	{
		// The exception is never thrown; printing it logs the call path that led here when tracing
		// is on.
		if (TRACE) new Exception("-----no error-----").printStackTrace();

		// Every swappable panel and encryption sub-box is drawn borderless so that it sits flush
		// inside boxReplaceable.
		auxViewAcctInstlType.setBorderType(NSBox.NoBorder);
		auxViewAcctInfo.setBorderType(NSBox.NoBorder);
		auxViewAcctInfoNew.setBorderType(NSBox.NoBorder);
		auxViewAcctConclusion.setBorderType(NSBox.NoBorder);
		auxViewAcctConclusionNew.setBorderType(NSBox.NoBorder);
		auxViewEmail.setBorderType(NSBox.NoBorder);
		auxViewAcctEncrypt.setBorderType(NSBox.NoBorder);
		auxViewAcctIntro.setBorderType(NSBox.NoBorder);
		auxViewCompIntro.setBorderType(NSBox.NoBorder);
		auxViewCompInstlType.setBorderType(NSBox.NoBorder);
		auxViewCompInfoNewUser.setBorderType(NSBox.NoBorder);
		auxViewCompInfoExstngUser.setBorderType(NSBox.NoBorder);
		auxViewCompChngPswd.setBorderType(NSBox.NoBorder);
		auxViewCompConclusion.setBorderType(NSBox.NoBorder);
		boxAcctEncrypt1Phrase.setBorderType(NSBox.NoBorder);
		boxAcctEncryptRealms.setBorderType(NSBox.NoBorder);
		boxAcctEncryptShowHint.setBorderType(NSBox.NoBorder);
		boxAcctEncryptVrfyPhrse.setBorderType(NSBox.NoBorder);
		
		// The network-activity box starts hidden and appears only while Next is working or a
		// progress callback supplies text.
		tempHideNetworkActivity();
		
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		
		txtAcctAcctID.setStringValue(lvPrefs.getAccAcctID());
		
		txtCompNewAcctId.setStringValue(lvPrefs.getAccAcctID());
		txtCompExistAcctId.setStringValue(lvPrefs.getAccAcctID());
		
		// With no saved computer id, the new-user fields are seeded from the system user. The
		// category field gets the same value as the computer id, so a login name of jdoe fills
		// both with jdoe.
		if(lvPrefs.getAccCompID().equals(""))
		{
			txtCompNewRealName.setStringValue(ivGlblFullName);
			txtCompNewCompId.setStringValue(ivGlblComputerID);
			txtCompNewCategory1Id.setStringValue(ivGlblComputerID);
			// Called with a null sender only to refresh the email field from the category field;
			// it changes nothing outside special version 2.
			validateCompAdobeId(null);
			
			txtCompExistCompId.setStringValue(ivGlblComputerID);
		}
		else
		{
			txtCompNewCompId.setStringValue(lvPrefs.getAccCompID());
			txtCompExistCompId.setStringValue(lvPrefs.getAccCompID());
		}
		
		// For the computer flow the real-name field takes the current full user name as it is,
		// with spaces, replacing the underscored default set a few lines earlier.
		if(ivIntialSetupState != 0)
		{
			txtCompNewRealName.setStringValue(NSSystem.currentFullUserName());
		}
		
		// The saved account password is put back into the account panel so a returning user does
		// not retype it.
		txtAcctPassword.setStringValue(lvPrefs.getAccPswd());

		// Shows the first panel, which swapIntro chooses from ivIntialSetupState.
		swapIntro();
	}
	
	/**
	 * Returns false without changing anything when the shared prefs record is unavailable; the
	 * caller can then skip showing the window. Otherwise it records the setup state and computes
	 * the user-name defaults.
	 */
	public boolean prepareForDisplay(	
		int	pSetupState)
	{		
		if(BJSettingsDB.sharedPrefs() == null)
			return false;
		
		ivIntialSetupState = pSetupState;

		getGlobalDefaults();

		return true;
	}
	
	/**
	 * Spaces become underscores, so a full name of first last becomes first_last. A null or empty
	 * name falls back to the placeholder -EnterNewComputerId- for both fields.
	 */
	private void getGlobalDefaults()
	{					
		ivGlblFullName = spacesToUnderscores( NSSystem.currentFullUserName() );
		if ( (ivGlblFullName == null) || (ivGlblFullName.equals("")) ) { ivGlblFullName = "-EnterNewComputerId-"; }
		ivGlblComputerID = spacesToUnderscores( NSSystem.currentUserName() );
		if ( (ivGlblComputerID == null) || (ivGlblComputerID.equals("")) ) { ivGlblComputerID = "-EnterNewComputerId-"; }
	}
	
  /**
   * Validators throw Exception(title, new Throwable(detail)), and this splits them back apart: the
   * message becomes the sheet title and the cause's message the body. Either part is left blank
   * when it is null, so an exception with no cause shows a title alone.
   */
  protected void displayError(
    Exception	e)	{

          String pTitle   = ""; 
          String pMessage = "";

          if (e.getMessage() != null)	{ pTitle = e.getMessage(); } 
		
          if(e.getCause() != null && e.getCause().getMessage() != null)
          	{ pMessage  = e.getCause().getMessage(); }   

          NSAlertPanel.beginCriticalAlertSheet( pTitle,
                                               "OK",
                                               null,
                                               null,
                                               window(),
                                               this,
                                               null,
                                               null,
                                               null,
                                               pMessage);

  }

	/**
	 * Validation and the panel switch share one try, so a failing validator leaves ivCurPanel
	 * unchanged and the user stays on the same panel with an alert sheet.
	 */
	public void pshNext(NSButton sender)
	{
		int lvNextWindow = BJSetupEnterpriseWinController.NONE;
		tempShowNetworkActivity();
		try 
		{
			lvNextWindow = validatePanelReturningNext(ivCurPanel);
			pickNewWindow( lvNextWindow);
		}
		catch (Exception e)
		{
			displayError(e);
		}
		// Hidden again after success or failure. A rebuild started by the validator can reveal it
		// once more through setText or prepareForProgress.
		tempHideNetworkActivity();		
	}
	
	/**
	 * Goes to the fixed predecessor stored by the last swap method; no history is kept.
	 */
	public void pshPrev(NSButton sender)
	{
		pickNewWindow( ivPrevPanel );
	}

	/**
	 * Unclean exit: abortModal without saving prefs.
	 */
	public void pshQuit(NSButton sender)
	{
		exitEasySetup(false);
	}

	/**
	 * Panel ids are used only as switch labels and equality tests, so their numeric order means
	 * nothing; ACCT_INFO_NEW and ACCT_CONCLUSION_NEW sit at 13 and 14 among the account panels.
	 */
	private static final int NONE = 			0;
	private static final int ACCT_INTRO = 		1;
	private static final int ACCT_INSTL_TYPE = 	2;
	private static final int ACCT_INFO = 		3;
	private static final int ACCT_INFO_NEW = 	13;
	private static final int EMAIL = 			4;
	private static final int ACCT_ENCRYPT = 	5;
	private static final int ACCT_CONCLUSION = 	6;
	private static final int ACCT_CONCLUSION_NEW = 	14;
	private static final int COMP_INTRO = 		7;
	private static final int COMP_INSTL_TYPE = 	8;
	private static final int COMP_INFO_NEW = 	9;
	private static final int COMP_INFO_EXSTNG = 10;
	private static final int COMP_CHNG_PSWD = 	11;
	private static final int COMP_CONCLUSION = 	12;
	

	/**
	 * Returns the panel to show next, and NONE ends setup through pickNewWindow. Conclusion panels
	 * return NONE, and so do EMAIL and NONE, which have no validator. An unknown id is logged and
	 * also yields NONE, which likewise ends setup.
	 */
	private int validatePanelReturningNext(
			int pPanel) 
	throws Exception
	{
		int lvPanelToReturn = NONE;

		switch (pPanel) {
		case	NONE:
				break;
		case    ACCT_INTRO:	lvPanelToReturn = validateAcctIntroPanel(); break;
		case    ACCT_INSTL_TYPE: lvPanelToReturn = 	validateAcctInstlTypePanel(); break;
		case		ACCT_INFO:	lvPanelToReturn = validateAcctInfoPanel(); break;
		case		EMAIL:		 break;
		case		ACCT_ENCRYPT:	lvPanelToReturn = validateAcctEncryptPanel(); break;
		case		ACCT_CONCLUSION:	lvPanelToReturn = NONE; break;
		case		COMP_INTRO:	lvPanelToReturn = 	validateCompIntroPanel(); break;
		case		COMP_INSTL_TYPE:	lvPanelToReturn = 	validateCompInstlTypePanel(); break;
		case		COMP_INFO_NEW:	lvPanelToReturn = 	validateCompInfoPanelNew(); break;
		case		COMP_INFO_EXSTNG : lvPanelToReturn = 	validateCompInfoPanelExisting(); break;
		case		COMP_CHNG_PSWD:	lvPanelToReturn = 	validateCompChngPswdPanel(); break;
		case		COMP_CONCLUSION:	lvPanelToReturn = NONE; break;
		case		ACCT_INFO_NEW:	lvPanelToReturn = 	validateAcctInfoNewPanel(); break;
		case		ACCT_CONCLUSION_NEW:	lvPanelToReturn = NONE; break;
		default: 
				BJLogger.addLine("Unknown panel passed to validateCurrentPanel: " + pPanel);
		}
		
		return lvPanelToReturn;
	}
	
	/**
	 * Blocks on the software-update check before anything else. A failure of the check is rethrown
	 * with the suffix (1), so its alert can be told apart from the one on the computer intro,
	 * which uses (2).
	 */
	private int		validateAcctIntroPanel()
	throws Exception
	{	
		int lvPanelToReturn = NONE;
		String		lvErrTitle = "Version Check problem.";
		
		try 
		{
			doSftwrUpdateIfRequired(0);
		}
		catch(Exception e)
		{
			BJLogger.addLine("Could not determine if Software Update is required: " + e.getMessage());
			throw new Exception(lvErrTitle, new Throwable(e.getMessage() + " (1)"));
		}
		
		// A nonzero special version id outside the continuum build skips the install-type choice
		// and goes straight to the existing-account panel.
		if ( (BJConfig.bjkSpecialVersionId() != 0) && !BJConfig.isContinuum()) {
			lvPanelToReturn = ACCT_INFO;
		} else {
			lvPanelToReturn = ACCT_INSTL_TYPE;
		}
		
		return lvPanelToReturn;
	}


	/**
	 * Row 0 of the radio matrix picks an existing account; any other row leads to the
	 * create-account panel.
	 */
	private int validateAcctInstlTypePanel()
	throws Exception
	{
		int lvPanelToReturn = ACCT_INSTL_TYPE;

		if (radAcctInstallType.selectedRow() == 0) {
			lvPanelToReturn = ACCT_INFO;
		} else {
			lvPanelToReturn = ACCT_INFO_NEW;
		}
		
		return lvPanelToReturn; 
	}
	
	/**
	 * Checks that id and password are non-empty, fetches the account's deployment realms from the
	 * server and fills the realm popup, then moves to the encryption panel. The id and password
	 * are kept only when all of that succeeds.
	 */
	private int validateAcctInfoPanel()
	throws Exception	
	{	
		int lvPanelToReturn = ACCT_INFO;
		
		String		lvErrTitle = "Account Information problem.";
		String		lvAcctId = txtAcctAcctID.stringValue();

		if (lvAcctId == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Account Id is null."));	}
		if (lvAcctId.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The Account Id can not be left empty.")); }

		String		lvAcctPswd = txtAcctPassword.stringValue();

		if (lvAcctPswd == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Password is null."));	}
		if (lvAcctPswd.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The Password can not be left empty.")); }
		
		// A failure here is not wrapped, so the gateway's own message becomes the sheet title with
		// no body.
		Vector<BJDplyRealm> lvRealmVect = ivDbGtwy.validateAcctReturningDplyRealms(lvAcctId, lvAcctPswd);
		
		NSMutableDictionary lvRealmsMutDict = new NSMutableDictionary();	
		
		// Realms are keyed by name, so when two realms share a name only the later one survives.
		for (BJDplyRealm realm : lvRealmVect) {
		    lvRealmsMutDict.setObjectForKey(realm, realm.getRealmName());
		}
		
		ivRealmDict = lvRealmsMutDict;
		popAcctDplyRealm.removeAllItems();
		popAcctDplyRealm.addItem(REALM_NONE);
		
		// The popup gets the placeholder first and then the realm names in the dictionary's key
		// order, which need not match the order the server returned.
		Enumeration enumerator = ivRealmDict.keyEnumerator(); 												
	    while(enumerator.hasMoreElements()) 
	    {
	      Object anObject = enumerator.nextElement();
		  popAcctDplyRealm.addItem((String)anObject);
	    }
	    
	    // More than one realm: the placeholder stays selected and all phrase boxes are hidden
	    // until pickDplymntRealm sees a real choice. Exactly one realm: it is selected and
	    // configured at once and the chooser is hidden. None: an error is raised.
	    if(ivRealmDict.count() > 1)
	    {
	    	popAcctDplyRealm.selectItemWithTitle(REALM_NONE);
	    	boxAcctEncryptRealms.setHidden(false);
	    	acctEncryptDisableAll();
	    	lvPanelToReturn = ACCT_ENCRYPT;
	    }
	    else if (ivRealmDict.count() == 1)
	    {
	    	// Index 1 because index 0 holds the placeholder.
	    	popAcctDplyRealm.selectItemAtIndex(1);
	    	boxAcctEncryptRealms.setHidden(true);

	    	String	lvRealm = popAcctDplyRealm.titleOfSelectedItem();
	    	BJDplyRealm lvChosenRealm = (BJDplyRealm)ivRealmDict.valueForKey(lvRealm);

	    	// A realm without a hint leaves whatever text the re-hint field already had.
	    	if(lvChosenRealm.getEncryptHint() != null)
	    	{	
		    	txtEncryptReHint.setStringValue(lvChosenRealm.getEncryptHint());
	    	}

	    	configureForRealm(lvChosenRealm);
	    	lvPanelToReturn = ACCT_ENCRYPT;
	    }
	    else
	    {
	    	// Thrown without a cause, so displayError shows this as the title with an empty body.
	    	throw new Exception("No Realms returned");
	    }

		ivAcctId = lvAcctId;
		ivAcctPswd = lvAcctPswd;
		// Marks the account step as done in prefs before returning the encryption panel.
		BJSettingsDB.sharedPrefs().setStatusAcctInfo((short) 1);

		return lvPanelToReturn;
	}

	/**
	 * Hides all three phrase sub-boxes; used while no realm is chosen.
	 */
	private void acctEncryptDisableAll()
	{
    	boxAcctEncrypt1Phrase.setHidden(true);
    	boxAcctEncryptShowHint.setHidden(true);
    	boxAcctEncryptVrfyPhrse.setHidden(true);
	}
	
	/**
	 * A realm with no encryption yet asks for the phrase twice and shows no hint.
	 */
	private void acctEncryptEnableForNewPhrase()
	{
    	boxAcctEncrypt1Phrase.setHidden(false);
    	boxAcctEncryptShowHint.setHidden(true);
    	boxAcctEncryptVrfyPhrse.setHidden(false);
	}
	
	/**
	 * A realm that already has encryption asks for the phrase once and offers its stored hint.
	 */
	private void acctEncryptEnableForExistingPhrase()
	{
    	boxAcctEncrypt1Phrase.setHidden(false);
    	boxAcctEncryptShowHint.setHidden(false);
    	boxAcctEncryptVrfyPhrse.setHidden(true);
	}

	/**
	 * Checks the create-account fields locally: non-empty id, two matching passwords of at least 8
	 * characters, then non-empty email and promotion code. No server call is made here.
	 */
	private int validateAcctInfoNewPanel()
	throws Exception	
	{	
		int lvPanelToReturn = ACCT_INFO_NEW;
		
		String		lvErrTitle = "Create New Account problem.";
		String		lvAcctId = txtAcctNewAcctId.stringValue();
		
		if (lvAcctId == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Account Id is null."));	}
		if (lvAcctId.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The Account Id can not be left empty.")); }

		String		lvAcctPswd1 = txtAcctNewPswd1.stringValue();
		String		lvAcctPswd2 = txtAcctNewPswd2.stringValue();

		if ( (lvAcctPswd1 == null) || (lvAcctPswd2 == null) )
			{ throw new Exception(lvErrTitle, new Throwable("The two Passwords must match and can not be left empty."));	}
		if ( (lvAcctPswd1.length() < 1) || (lvAcctPswd2.length() < 1) )
			{ throw new Exception(lvErrTitle, new Throwable("The two Passwords must match and can not be left empty."));	}
		else if (!lvAcctPswd1.equals(lvAcctPswd2))
			{ throw new Exception(lvErrTitle, new Throwable("The two Passwords entered do not match.")); }
		
		if(lvAcctPswd1.length() < 8)
			{ throw new Exception(lvErrTitle, new Throwable("The Passwords must be at least 8 characters.")); }
		

		String		lvEmail = txtAcctNewEmail.stringValue();

		if((lvEmail == null) || (lvEmail.length() < 1))
			{ throw new Exception(lvErrTitle, new Throwable("Email Address can not be left empty.")); }
		
		String		lvPromoCode = txtAcctNewPromoCode.stringValue();

		if((lvPromoCode == null) || (lvPromoCode.length() < 1))
			{ throw new Exception(lvErrTitle, new Throwable("The Promotion Code can not be left empty.")); }


		// On success it returns its own panel id. pickNewWindow ignores a request for the current
		// panel, so the view stays as it is.
		return lvPanelToReturn;
	}
	
	/**
	 * Validates the pass phrase for the chosen realm, saves prefs, and then has the server either
	 * set the realm's crypto or check it. If the server call fails, secrets are stripped from
	 * prefs before the error is raised.
	 */
	private int validateAcctEncryptPanel()
	throws Exception	
	{	
		int lvPanelToReturn = ACCT_ENCRYPT;

		String		lvErrTitle = "Pass phrase problem.";
		String		lvErrExtendedMsg = "\n\nThe pass phrases must be entered exactly the same and contain at least 4 characters.";

		BJDplyRealm lvChosenRealm = null;
		boolean lvIsNewSetupForRealm = true;
		
		String	lvRealm = popAcctDplyRealm.titleOfSelectedItem();
		// The placeholder means no realm was picked, which is possible when the account had
		// several realms.
		if(lvRealm.equals(REALM_NONE))
		{	
			throw new Exception(lvErrTitle, new Throwable("Please choose a Deployment Realm to configure before continuing."));
		}
	    lvChosenRealm = (BJDplyRealm)ivRealmDict.valueForKey(lvRealm);
	    if(lvChosenRealm == null) 
		{	
			throw new Exception(lvErrTitle, new Throwable("Null deployment realm."));
		}
	    if(lvChosenRealm.isEncyrptionIsSet())
	    { lvIsNewSetupForRealm = false;	}
	    

		String		lvFirst = txtAcctEncrypt1.stringValue();
		String		lvSecond = txtAcctEncrypt2.stringValue();
		String		lvHint = txtEncryptHint.stringValue();
		// an existing realm phrase is entered only once
		if(!lvIsNewSetupForRealm) { lvSecond = lvFirst;	}

		// Checks run in order: a null phrase, a mismatch, then fewer than 4 characters. For an
		// existing realm the second value was copied from the first, so only the length and the
		// null check can fail there.
		if ( (lvFirst == null) || (lvSecond == null) )
			{ throw new Exception(lvErrTitle,  
						new Throwable("One of the pass phrases was empty." + lvErrExtendedMsg));	
			}
		else if (!lvFirst.equals(lvSecond))	
			{ throw new Exception(lvErrTitle, 
						new Throwable("The two pass phrases entered do not match." + lvErrExtendedMsg));	
			}
		else if (lvFirst.length() < 4) 
			{ throw new Exception(lvErrTitle, 
						new Throwable("The pass phrase must be at least 4 characters." + lvErrExtendedMsg)); 
			}
		
		// The hint may not contain the phrase, ignoring case. With phrase Blue and hint my blue
		// car, indexOf finds blue at 3 and the panel is rejected.
		if ((lvHint != null) && (lvHint.toLowerCase().indexOf(lvFirst.toLowerCase()) >= 0))
		{ throw new Exception(lvErrTitle,
				new Throwable("The Hint can not contain the pass phrase."));
		}
		
		// The realm id must be set before savePrefs, which writes it to prefs and, for setup
		// states 0 and 1, calls setupEncryption with the phrase field and the trimmed hint.
		ivRealmId = lvChosenRealm.getUniqueId();
		savePrefs();

		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if(lvPrefsRec == null)	{ 
			BJLogger.addLine("validateAcctEncryptPanel() could not obtain Prefs record.");
			throw new Exception(lvErrTitle, new Throwable("Serious Error configuring Encryption (null Prefs)"));
		}	
		
		// The hash and hint are read back from prefs only after savePrefs has run.
		String lvHashStr = lvPrefsRec.plainHash("validateAcctEncryptPanel");
		if (lvHashStr == null) 
		{	
			throw new Exception(lvErrTitle, new Throwable("Serious Error configuring Encryption (setup failure)"));
		}
		
		String lvHintStr = lvPrefsRec.plainHint();

		try
		{
			// The last argument is true when the realm already has encryption set and false for a
			// realm being set up for the first time.
			ivDbGtwy.validateOrSetCryptoForRealm(	lvHashStr, lvHintStr, 
													lvChosenRealm.getUniqueId(), !lvIsNewSetupForRealm );
		}
		catch(Exception e)
		{
			// Backing out strips every secret from prefs and saves. A save failure is appended to
			// the server's message so that the sheet reports both.
			String lvAdditionalErr = "";
			if(lvPrefsRec == null)	{ 
				BJLogger.addLine("validateAcctEncryptPanel() could not obtain Prefs record.");
				lvAdditionalErr = "  Could not obtain Prefs record when backing out.";
			}	
			else
			{
				lvPrefsRec.stripAllSecrets();
				
				if (!BJSettingsDB.saveToDisk()) {
					BJLogger.addLine("Preferences could not be saved to disk in setupEncryption().");
					lvAdditionalErr = "  Could not save Prefs record when backing out.";
				}
			}
			
			throw new Exception(lvErrTitle, new Throwable(e.getMessage() + lvAdditionalErr));
		}		

		// The only success path of this validator; every failure above throws instead.
		lvPanelToReturn = ACCT_CONCLUSION;
		return lvPanelToReturn;
	}
	

	/**
	 * Runs the update check with type 1, then chooses the first computer panel.
	 */
	private int validateCompIntroPanel()
	throws Exception	
	{	
		int lvPanelToReturn = NONE;
		String		lvErrTitle = "Version Check problem.";

		try 
		{
			doSftwrUpdateIfRequired(1);
		}
		catch(Exception e)
		{
			BJLogger.addLine("Could not determine if Software Update is required: " + e.getMessage());
			throw new Exception(lvErrTitle, new Throwable(e.getMessage() + " (2)"));
		}

		boolean lvAllowOnTheFlyCompIds = false;
		// Only special version 2 lets the user create a computer id here; every other build goes
		// straight to signing in with an existing one.
		if(BJConfig.bjkSpecialVersionId() == 2) { 
			lvAllowOnTheFlyCompIds = true;
		}

		if(lvAllowOnTheFlyCompIds == true)
		{ lvPanelToReturn = COMP_INSTL_TYPE; }
		else
		{ lvPanelToReturn = COMP_INFO_EXSTNG; }
		
		return lvPanelToReturn;
	}

	/**
	 * Row 0 creates a new computer id; any other row uses an existing one.
	 */
	private int validateCompInstlTypePanel() 
	throws Exception
	{	
		int lvPanelToReturn = COMP_INSTL_TYPE;

		if (radCompInstallType.selectedRow() == 0)
		{ 
			lvPanelToReturn = COMP_INFO_NEW;
		} 
		else
		{ 
			lvPanelToReturn = COMP_INFO_EXSTNG;
		}				

		return lvPanelToReturn;
	}

	/**
	 * Checks the new-user fields, creates the computer id on the server using the account data
	 * already in prefs, stores the results and saves. It then refuses the panel if the sync server
	 * already holds a hash for this id.
	 */
	private int validateCompInfoPanelNew()
	throws Exception	
	{	
		int lvPanelToReturn = COMP_INFO_NEW;
		
		String		lvErrTitle = "User Information problem.";
		String		lvCompId = txtCompNewCompId.stringValue();
		
		if (lvCompId == null)
			{ throw new Exception(lvErrTitle, new Throwable("The " + BJConfig.words().username() + " is null."));	}
		if (lvCompId.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The " + BJConfig.words().username() + " can not be left empty.")); }

		String		lvRealName = txtCompNewRealName.stringValue();

		if (lvRealName == null)
			{ throw new Exception(lvErrTitle, new Throwable("Your Name is null."));	}
		if (lvRealName.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("Your Name can not be left empty.")); }

		String		lvCtgry1 = txtCompNewCategory1Id.stringValue();
		
		if (lvCtgry1 == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Acme Id is null."));	}
		if (lvCtgry1.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The Acme Id can not be left empty.")); }		

		String		lvCompPswd1 = txtCompNewPswd1.stringValue();
		String		lvCompPswd2 = txtCompNewPswd2.stringValue();

		if ( (lvCompPswd1 == null) || (lvCompPswd2 == null) )
			{ throw new Exception(lvErrTitle, new Throwable("The two Passwords must match and can not be left empty."));	}
		if ( (lvCompPswd1.length() < 1) || (lvCompPswd2.length() < 1) )
			{ throw new Exception(lvErrTitle, new Throwable("The two Passwords must match and can not be left empty."));	}
		else if (!lvCompPswd1.equals(lvCompPswd2))
			{ throw new Exception(lvErrTitle, new Throwable("The two Passwords entered do not match.")); }
		
		// Length is checked only after the two passwords match, so a mismatch is reported before a
		// short password.
		if(lvCompPswd1.length() < 8)
			{ throw new Exception(lvErrTitle, new Throwable("The Passwords must be at least 8 characters.")); }
		

		String		lvEmail = txtCompNewEmailAddr.stringValue();

		if (lvEmail == null)
			{ throw new Exception(lvErrTitle, new Throwable("Email Address is null."));	}
		if (lvEmail.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("Email Address can not be left empty.")); }

		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if(lvPrefsRec == null)	{ 
			BJLogger.addLine("validateCompInfoPanelNew() could not obtain Prefs record.");
			throw new Exception(lvErrTitle, new Throwable("Serious Error configuring Encryption (null Prefs)"));
		}	
		
		// These come from prefs written by the account flow, so this panel needs that flow to have
		// finished.
		String lvAcctId = lvPrefsRec.getAccAcctID();
		String lvAcctPswd = lvPrefsRec.getAccPswd();
		int  lvRealmUnqId = lvPrefsRec.getEncRealmId();
		String lvHashStr = lvPrefsRec.plainHash("validateCompInfoPanelNew");

		
		try
		{
			 ivDbGtwy.createCompId(	lvAcctId, 
			 						lvAcctPswd, 
			 						lvCompId, lvCompPswd1,
			 						lvRealmUnqId, lvHashStr,
			 						lvCtgry1, lvRealName, lvEmail );
		}
		catch (Exception e)
		{
			throw new Exception(lvErrTitle, new Throwable(e.getMessage()));	
		}
		
		try
		{
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			
			// After creation the account password is cleared both in memory and in prefs; from
			// then on only the computer credentials are kept.
			ivAcctId 	= lvPrefs.getAccAcctID();
			ivAcctPswd 	= "";
			ivCompId	= lvCompId;
			ivCompPswd	= lvCompPswd1;
			if(ivDbGtwy.getUserEmailFromServer() != null) {
				ivEmailFromServer = ivDbGtwy.getUserEmailFromServer();
			}
			ivRealmId	= lvPrefs.getEncRealmId();

			lvPrefs.setAccPswd("");
			lvPrefs.setAccCompID(ivCompId);
			lvPrefs.setAccCompIDPswd(ivCompPswd);
			lvPrefs.setStatusAcctInfo((short) 1);
			lvPrefs.setStatusCompIdInfo((short) 1);
			// Available storage is taken from the server's allocation for this computer id.
			lvPrefs.setStrgAvail(ivDbGtwy.getCompIdAllocGBFromServer());
		}
		catch(Exception e)
		{
			BJLogger.addLine("Exception while attempting to set Preferences in validateCompInfoPanelNew():  " + e.getMessage());
			throw new Exception(lvErrTitle, new Throwable(e.getMessage()));
		}
		
		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in validateCompInfoPanelNew().");
			throw new Exception(lvErrTitle, 
					new Throwable("Preferences could not be saved to disk in validateCompInfoPanelNew()."));
		}
		
		// This check runs after prefs are saved, so the new computer id stays stored even when the
		// check below raises an error.
		boolean	lvHasSyncServerInfo = false;
		
		try
		{
			lvHasSyncServerInfo = checkIfHashExists();
		}
		catch(Exception e) { 
			// An exception whose message is NULL_INPUT counts as no hash on the server, so setup
			// goes on as a new installation.
			if(e.getMessage().equals("NULL_INPUT")) {
				lvHasSyncServerInfo = false;
				BJLogger.addLine("A null input stream was encountered when checking encryption.  Assuming new Computer Id installation.");
			}
			else {
				throw new Exception(lvErrTitle, new Throwable(e.getMessage()));
			}
		}
		
		 // Existing sync data means the id is already in use, and the user is sent back to choose
		 // re-install.
		 if(lvHasSyncServerInfo)
		 {
			 throw new Exception(lvErrTitle, 
					 new Throwable(
							 	"This " + BJConfig.words().username() + " already exists. To re-install " + 
					 			BJConstants.appName() + " for an " + "existing " + 
					 			BJConfig.words().username() + ", click 'OK' and use your 'Back' button to select re-install."
					 ));
		 }
		
		lvPanelToReturn = COMP_CONCLUSION;
		
		return lvPanelToReturn;
	}
	
	/**
	 * Checks the current password, a new one of at least 8 characters and a non-empty verify field
	 * that matches it, then changes the password on the server and saves the new one in prefs.
	 */
	private int validateCompChngPswdPanel()
	throws Exception
	{	
		int lvPanelToReturn = COMP_CHNG_PSWD;

		String		lvErrTitle = "Password problem.";
		String		lvPswdCurrent = txtCompChngPswdCur.stringValue();

		if (lvPswdCurrent == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Current Password is null."));	}
		if (lvPswdCurrent.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The Current Password can not be left empty.")); }

		String lvPswdNew1 = txtCompChngPswdNew1.stringValue();
		if (lvPswdNew1 == null)
			{ throw new Exception(lvErrTitle, new Throwable("The New Password is null."));	}
		// The length of the new password is checked before the verify field is read, so a short
		// password is reported even when the two differ.
		if(lvPswdNew1.length() < 8)
			{ throw new Exception(lvErrTitle, new Throwable("The New Password must be at least 8 characters.")); }

		String lvPswdNew2 = txtCompChngPswdNew2.stringValue();
		if(lvPswdNew2 == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Verify Password is null.")); }
		if(lvPswdNew2.length() < 1)
			{ throw new Exception(lvErrTitle, new Throwable("The Verify Password can not be left empty.")); }


		if ((lvPswdNew1 == null) || (lvPswdNew2 == null))
			{ throw new Exception(lvErrTitle, new Throwable("The two new Passwords must match and can not be left empty."));	}
		if ((lvPswdNew1.length() < 1) || (lvPswdNew2.length() < 1))
			{ throw new Exception(lvErrTitle, new Throwable("The two new Passwords must match and can not be left empty."));	}
		else if (!lvPswdNew1.equals(lvPswdNew2))
			{ throw new Exception(lvErrTitle, new Throwable("The two new Passwords entered do not match.")); }
		
		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if(lvPrefsRec == null)	{ 
			BJLogger.addLine("validateCompChngPswdPanel() could not obtain Prefs record.");
			throw new Exception(lvErrTitle, new Throwable("Serious Error preparing passwords (null Prefs)"));
		}	
		
		String lvAcctId 	= lvPrefsRec.getAccAcctID();
		String lvCompId 	= lvPrefsRec.getAccCompID();
		
		try
		{
			// Account id and computer id come from prefs, not from the read-only labels that
			// swapCompChangePassword filled.
			ivDbGtwy.changeCompIdPswd(lvAcctId, lvCompId, lvPswdCurrent, lvPswdNew1);
			
		} catch (Exception e) {
			throw new Exception(lvErrTitle, new Throwable(e.getMessage()));	
		}
	
		try
		{
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			
			ivCompPswd	= lvPswdNew1;
			lvPrefs.setAccCompIDPswd(ivCompPswd);
			lvPrefs.setStatusCompIdInfo((short) 1);
		}
		catch(Exception e)
		{
			BJLogger.addLine("Exception while attempting to set Preferences in validateCompChngPswdPanel():  " + e.getMessage());
			throw new Exception(lvErrTitle, new Throwable(e.getMessage()));
		}
		
		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in validateCompChngPswdPanel().");
			throw new Exception(lvErrTitle, 
					new Throwable("Preferences could not be saved to disk in validateCompChngPswdPanel()."));
		}

		lvPanelToReturn = COMP_CONCLUSION;
		
		return lvPanelToReturn;
	}
	
	/**
	 * Signs into an existing computer id, saves the credentials, and then either starts a rebuild
	 * when the sync server has data or moves on to the password-change or conclusion panel.
	 */
	private int validateCompInfoPanelExisting()
	throws Exception	
	{	
		int lvPanelToReturn = COMP_INFO_EXSTNG;
		
		String		lvErrTitle = "User Information problem.";
		// Leading and trailing spaces are trimmed before the emptiness check, so an id of only
		// spaces counts as empty.
		String		lvCompId = txtCompExistCompId.stringValue().trim();
		
		if (lvCompId == null)
			{ throw new Exception(lvErrTitle, new Throwable("The " + BJConfig.words().username() + " is null."));	}
		if (lvCompId.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The " + BJConfig.words().username() + " can not be left empty.")); }

		String		lvCompPswd = txtCompExistPswd.stringValue();
		
		if (lvCompPswd == null)
			{ throw new Exception(lvErrTitle, new Throwable("The Password is null."));	}
		if (lvCompPswd.length() < 1) 
			{ throw new Exception(lvErrTitle, new Throwable("The Password can not be left empty.")); }		

		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if(lvPrefsRec == null)	{ 
			BJLogger.addLine("validateCompInfoPanelExisting() could not obtain Prefs record.");
			throw new Exception(lvErrTitle, new Throwable("Serious Error configuring Encryption (null Prefs)"));
		}	
		
		String lvAcctId = lvPrefsRec.getAccAcctID();
		int  lvRealmUnqId = lvPrefsRec.getEncRealmId();
		// Unlike the new-user path, a null hash stops this path before any server call.
		String lvHashStr = lvPrefsRec.plainHash("validateCompInfoPanelExisting");
		if (lvHashStr == null) 
		{	
			throw new Exception(lvErrTitle, new Throwable("Serious Error configuring Encryption (setup failure)"));
		}

		try
		{
			ivDbGtwy.validateCompId(lvAcctId, lvCompId, lvCompPswd,
									lvRealmUnqId, lvHashStr);
			
		} catch (Exception e) {
			throw new Exception(lvErrTitle, new Throwable(e.getMessage()));	
		}
	
		try
		{
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			
			ivAcctId 	= lvPrefs.getAccAcctID();
			ivAcctPswd 	= "";
			ivCompId	= lvCompId;
			ivCompPswd	= lvCompPswd;
			if(ivDbGtwy.getUserEmailFromServer() != null) {
				ivEmailFromServer = ivDbGtwy.getUserEmailFromServer();
			}
			ivRealmId	= lvPrefs.getEncRealmId();

			lvPrefs.setAccPswd("");
			lvPrefs.setAccCompID(ivCompId);
			lvPrefs.setAccCompIDPswd(ivCompPswd);
			lvPrefs.setStatusAcctInfo((short) 1);
			lvPrefs.setStatusCompIdInfo((short) 1);
			lvPrefs.setStrgAvail(ivDbGtwy.getCompIdAllocGBFromServer());
		}
		catch(Exception e)
		{
			BJLogger.addLine("Exception while attempting to set Preferences in validateCompInfoPanelExisting():  " + e.getMessage());
			throw new Exception(lvErrTitle, new Throwable(e.getMessage()));
		}
		
		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in validateCompInfoPanelExisting().");
			throw new Exception(lvErrTitle, 
					new Throwable("Preferences could not be saved to disk in validateCompInfoPanelExisting()."));
		}
		
		// A failure here is not wrapped, so its message becomes the sheet title.
		boolean	lvHasSyncServerInfo = checkIfHashExists();
		
		if ( lvHasSyncServerInfo )
		{		
			// With server data present, settings are fetched first and then the rebuild starts.
			// The return value stays COMP_INFO_EXSTNG, which pickNewWindow ignores as the current
			// panel, so handleFinishRebuildList chooses the next panel later.
			ivBackEnd.retrieveAndConfigBJSettings();
			// the next panel is chosen when the rebuild finishes
			doRebuildList();
		}
		else 
		{
			// A server-forced reset sends the user to the change-password panel and clears the
			// in-memory password so the old one is not kept.
			if(ivDbGtwy.getForcePswdReset())
			{
				lvPanelToReturn = COMP_CHNG_PSWD;
				ivCompPswd = "";
			}
			else
			{
				lvPanelToReturn = COMP_CONCLUSION;
			}
		}		

		return lvPanelToReturn;
	}
	
	/**
	 * Locks the UI, readies the progress bar and starts BJBEMaintRebuildThrd. Completion comes
	 * back as a setRebuildListFinished notice; if either preparation step fails the UI is restored
	 * with no alert, because the description passed is null.
	 */
	private void doRebuildList()  
	{

		if (!prepareUIforAction("Rebuild List"))	{
			resetUIafterAction(null);
			return;
		}

		if (!prepBackEndForAction("Rebuild List"))	{
			resetUIafterAction(null);
			return;
		}

		window();
		ivActionErrors = false;

		// Assigned before start so handle_Notifications accepts the finish notice, which it
		// ignores while ivActionThrd is null.
		ivActionThrd = new BJBEMaintRebuildThrd(this, prgProgBar);

		ivActionThrd.start();
	}	

	/**
	 * Asks the auto-updater whether an update is required. Any other result returns silently; an
	 * exception from the check reaches the caller, which wraps it.
	 */
	private void doSftwrUpdateIfRequired(int pCheckType) throws Exception
	{
			AutoUpdater lvUpdater = CoreBridge.bridge().createAutoUpdater(); 	
			int			lvUpdateType = lvUpdater.performCheck( this, pCheckType );
			
			// Only result 2 forces an update; every other value lets setup go on.
			if(lvUpdateType != 2) {
				return;
			}
			
			BJLogger.addLine("Software update required.");
	
			NSAlertPanel.runCriticalAlert(
				"New Version Required!",
				"This is an old version and must be upgraded before continuing.",
				"Quit",
				null,
				null );
	
			// terminate does not return when the app quits. If it does return, the Error keeps the
			// wizard from going on.
			NSApplication.sharedApplication().terminate(this);
			throw new Error ("ADB SETUP ASST NEVER GETS HERE" );
	}
	
	/**
	 * Disables the existing-user inputs and all three buttons, flags prefs as being edited, turns
	 * the backup timer off, starts the indeterminate bar, subscribes to UI notices, blocks system
	 * sleep and starts the timer. It returns false only when the notice subscription fails, after
	 * showing a sheet.
	 */
	private boolean prepareUIforAction(String pActionDesc)
	{
		txtCompExistCompId.setEnabled(false);
		txtCompExistPswd.setEnabled(false);
		
		btnNext.setEnabled(false);
		btnPrev.setEnabled(false);
		btnQuit.setEnabled(false);
		BJSettingsDB.setEnteringData(true);
		BJBackupTimer.sharedInstance().turnOff();

		ivUserAborted = false;
		prgProgBar.setIndeterminate(true);
		prgProgBar.setUsesThreadedAnimation(true);
		prgProgBar.startAnimation(null);

		
		if(!addNotifyObserver())
		{ 
			NSAlertPanel.beginCriticalAlertSheet(
			pActionDesc + " aborted.",
			"OK",
			null,
			null,
			window(),
			this,
			null,
			null,
			null,
			pActionDesc + " could not continue.  The notification center could not be established.");
			return false;
		}
		

		// Paired with allowSleep in resetUIafterAction so that the machine stays awake while the
		// rebuild runs.
		IOKitJNIWrapper.getInstance().preventSleep(); 
		
		startTimer();	
		return true;
	}		
	
	/**
	 * Undoes prepareUIforAction, except that the entering-data flag stays set until exitEasySetup
	 * clears it. A null description skips every alert; otherwise the alert depends on
	 * ivUserAborted and ivActionErrors.
	 */
	private void resetUIafterAction(String pActionDesc)	
	{
		stopTimer();

		IOKitJNIWrapper.getInstance().allowSleep(); 
				
		prgProgBar.setIndeterminate(false);
		// Setting the value to the maximum shows the bar as full once the work ends.
		prgProgBar.setDoubleValue(prgProgBar.maxValue());
		ivActionThrd = null;

		if(pActionDesc != null)
		{
			// Stopped with errors gives a critical sheet, stopped without errors an informational
			// one. Completed gives a beep, plus a critical sheet only when errors were reported.
			if (ivUserAborted)
			{
				if (ivActionErrors) 
					NSAlertPanel.beginCriticalAlertSheet(
						pActionDesc + " Stopped.",
						"OK",null,null,window(),this,null,null,null,
						"Errors were encountered during the " + pActionDesc + " process.  See Log for details.");
				else 
					NSAlertPanel.beginInformationalAlertSheet(
						pActionDesc +" Stopped.",
						"OK",null,null,window(),this,null,null,null,
						pActionDesc + " process has been stopped.  No errors encountered so far."); 
			}
			else
			{
				NSApplication.beep();
				if (ivActionErrors) 
					NSAlertPanel.beginCriticalAlertSheet(
						pActionDesc + " complete.",
						"OK",null,null,window(),this,null,null,null,
						"Errors were encountered during the " + pActionDesc + " process.  See Log for details.");
			}
		}
		
		removeNotifyObserver();
		
		txtCompExistCompId.setEnabled(true);
		txtCompExistPswd.setEnabled(true);
		
		btnNext.setEnabled(true);
		btnPrev.setEnabled(true);
		btnQuit.setEnabled(true);
	}
	
	/**
	 * Resets the abort flag and stops the bar's threaded animation before the thread starts; it
	 * has no failure path and always returns true.
	 */
	private boolean prepBackEndForAction(
		String		pActionDesc)
	{
		ivUserAborted = false;
		prgProgBar.setUsesThreadedAnimation(false);
		prgProgBar.stopAnimation(null);
		return true;
	}

	/**
	 * Asks the running action to pause or stop with mode 2 from a new thread, so the caller does
	 * not block while performPauseStop waits.
	 */
	private void stopActionThread()
	{
		if (ivActionThrd != null)
		{
			new Thread()
			{
				public void run()
				{
					ivActionThrd.performPauseStop(2);
				}
			}.start();
		}
	}		

	/**
	 * Routes notices named for UI events to handleNotifications. Registration is not checked, so
	 * this always returns true.
	 */
	private boolean addNotifyObserver()
	{	
		BJDNC.addNoticeHandler(this, "handleNotifications", null, "UIEvent");
		
		return true;
	}
    
  public void removeNotifyObserver()
  {
  	BJDNC.removeObserver(this);
  }

  /**
   * Converts the raw notice reference and hands it on when the conversion gives a notice.
   */
  public void handleNotifications(
	Object ref)
  {
	  Notice notice = BJDNC.receivedNotice(ref);
	  if (notice != null) {
		  handle_Notifications(notice);
	  }
  }
  
  /**
   * Acts only while a rebuild thread exists and only on notices whose object is the string UIEvent
   * followed by this process id. With pid 4312 the object must be UIEvent4312, which keeps notices
   * from other processes out.
   */
  public void handle_Notifications(	Notice notice)
  {	
		if (ivActionThrd == null) { 
			BJLogger.addLine("ivActionThrd was null in handleNotifications so no action taken");
			return;
		}

		if (notice.name() == null) {
			BJLogger.addLine("handleNotifications received null notification.name(): " + notice);
			return;
		}
		
		if (notice.object() == null) {
			BJLogger.addLine("handleNotifications received null notification.object(): " + notice);
			return;
		}
		
		if (!((String)notice.object()).equals("UIEvent" + BJDNC.getPid())) {
			BJLogger.addLine("handleNotifications received notification not understood: " + notice);
			return;
		}
		
		String lvEvent = notice.name();
		
		// setRebuildListFinished is the only event handled; others are logged and dropped.
		if (lvEvent.equals("setRebuildListFinished")) { 
			handleFinishRebuildList();
		} else {
			BJLogger.addLine("handleVerifyNotifies received Event not understood: " + lvEvent);
		}
	}

  
	/**
	 * Restores the UI with alerts for the Rebuild List action, tells other listeners the catalog
	 * changed, and then picks the panel that validateCompInfoPanelExisting left undecided.
	 */
	private void handleFinishRebuildList() {

		resetUIafterAction("Rebuild List");

		// Posted with the process id so that receivers in this process see the catalog change.
		BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
			
		if(ivDbGtwy.getForcePswdReset())
		{
			ivCompPswd = "";
			pickNewWindow( COMP_CHNG_PSWD );
		} else {
			pickNewWindow( COMP_CONCLUSION );
		}
		
		tempHideNetworkActivity();

		BJLogger.addLine("Setup -- Finish Rebuild");
	}

	/**
	 * Schedules a 0.5 second repeating timer calling timerStep on the current run loop's default
	 * mode. The null guard keeps a second call from creating a second timer.
	 */
	private  void startTimer() 
	{
		if (ivNSTimer == null) 
		{
			Class[] classes = { NSTimer.class };

			ivNSTimer = new NSTimer(0.5, this, new NSSelector("timerStep", classes), this, true);
			
			NSRunLoop.currentRunLoop().addTimerForMode(ivNSTimer, "NSDefaultRunLoopMode");
		}
	}
	
	/**
	 * Invalidating removes the timer from its run loop; clearing the field lets startTimer make a
	 * new one.
	 */
	private void stopTimer() 
	{
		if (ivNSTimer != null) 
		{
			ivNSTimer.invalidate();
			ivNSTimer = null;
		}
	}

	/** The timer's selector: progress arrives through notifications, so a step has nothing to do. */
	public void timerStep(NSTimer pNSTimer) {}
	
	/**
	 * Creates the back end controller on first use, then asks it whether the sync server holds a
	 * hash and hint for the stored credentials.
	 */
	private boolean checkIfHashExists()
	throws Exception
	{
		if(ivBackEnd == null) {
			prepBackEndController();
		}
		
		return ivBackEnd.retrieveHashAndHintFromSyncServer();
	}
	
	/**
	 * The constructor arguments are fixed; window() is called first, so the window exists before
	 * the controller is built.
	 */
	private void prepBackEndController()
	{
		window();
		ivBackEnd = new BJBackEndController(8, "", this, false, true);
	}

	/**
	 * Trace only; the bar is not touched.
	 */
	public void progBarAnimation(boolean pAnimate) {
		observed("progBarAnimation() pAnimate: " + pAnimate);
	}

	/**
	 * Synchronized so that notifyAll can wake any thread waiting on this controller's monitor.
	 * Error text is logged only when errors are reported and the log is non-empty, and the flag is
	 * kept for resetUIafterAction.
	 */
	public synchronized void setActionThrdFinished(boolean pActionErrs, String pErrLog) {
		observed("setActionThrdFinished() pActionErrs: " + pActionErrs + " pErrLog: " + pErrLog);
		notifyAll(); 

		
		if ((pActionErrs) && (pErrLog != null) && (!pErrLog.equals(""))) {
			BJLogger.addLine("The process reported the following errors: \n" + pErrLog);
		}
		ivActionErrors = pActionErrs;		
	}

	/**
	 * Trace only; progress counts are not shown.
	 */
	public void setCount(double pCurCount) {
		observed("setCount() pCurCount: " + pCurCount);
	}

	/**
	 * Reveals the spinner if it is hidden and shows the filtered text in the status field.
	 */
	public void setText(String pText) {
		if(BJLogger.willTrace("SetupADB.observed")) {
			trace("setText() pText: " + pText);
		}
		
		tempMayShowNetworkActivity();
		
		setStatusText(pText);
	}

	public void setupProgBar(boolean pIndeterminate, double pMaxValue) {
		observed("setupProgBar() pIndeterminate: " + pIndeterminate + " pMaxValue: " + pMaxValue);
	}

	
	/**
	 * Shows the text like setText. It always returns false.
	 */
	public boolean prepareForProgress(
		boolean	pIndtrmnt,
		String	pText)
	{
		observed("prepareForProgress() pIndtrmnt: " + pIndtrmnt + " pText: " + pText);
		
		tempMayShowNetworkActivity();

		setStatusText(pText);
		
		return false;
	}

	/**
	 * Updates the status text but ignores the percentage; it always returns false.
	 */
	public boolean setStatus(
		String	pText,
		double	pPercent) {
		
		observed("setStatus() pPercent: " + pPercent + " pText: " + pText);
		
		setStatusText(pText);

		return false;
	}
	
	/**
	 * Two gates apply: the logger's SetupADB.observed trace switch here and the TRACE property in
	 * trace().
	 */
	private void observed(String text) {
		if(BJLogger.willTrace("SetupADB.observed")) {
			trace(text);
		}
	}
	
	private void trace(String text) {
		if(TRACE) {
			NSSystem.log("-- setupADB " + text);
		}
	}
	
	/**
	 * Null text and a missing status field are skipped.
	 */
	private void setStatusText(String text) {
		if((text != null) && (prgTxtStatus != null)) {
			prgTxtStatus.setStringValue(statusFilteredText(text));
		}
	}
	
	/**
	 * Strips a leading JRNL: and then shortens a following retrieve to get. JRNL:retrieve a.txt
	 * becomes get a.txt and JRNL:store a.txt becomes store a.txt, while text without JRNL: is left
	 * as it is, even if it starts with retrieve.
	 */
	private String statusFilteredText(String text) {
		String prefix = "JRNL:";
		if(text.startsWith(prefix)) {
			text = text.substring(prefix.length());
			prefix = "retrieve ";
			if(text.startsWith(prefix)) {
				text = "get " + text.substring(prefix.length());
			}
		}
		return text;
	}
	
	/**
	 * Shows the activity box only when it is hidden, so repeated progress text does not restart
	 * the spinner.
	 */
	private void tempMayShowNetworkActivity() {

		if(prgBoxEncl.isHidden()) {
			tempShowNetworkActivity();
		}
	}
	
	/**
	 * display() forces an immediate redraw, so the spinner is visible even while the main thread
	 * is busy in a validator.
	 */
	private void tempShowNetworkActivity() {
		prgBoxEncl.setHidden(false);
		prgProgSpinner.setHidden(false);
		prgProgSpinner.setIndeterminate(true);
		prgProgSpinner.setUsesThreadedAnimation(true);
		prgProgSpinner.startAnimation(null);
		prgBoxEncl.display();
	}
	
	/**
	 * The box is redrawn before it is hidden so that the stopped spinner is not left on screen.
	 */
	private void tempHideNetworkActivity() {
		prgProgSpinner.stopAnimation(null);
		prgProgSpinner.setUsesThreadedAnimation(false);
		prgBoxEncl.display();
		prgBoxEncl.setHidden(true);
	}
	
	/**
	 * A clean exit closes the catalog database, clears the entering-data flag and saves prefs.
	 * stopModal is used only when the save succeeds and the setup state is nonzero; every other
	 * case, including Quit, uses abortModal, so the caller can tell the outcomes apart by the
	 * modal response.
	 */
	private void exitEasySetup(boolean pCleanExit) {
		if(pCleanExit)
		{
			BJdbCatalogDB.sharedInstance().doCloseDB();

			BJSettingsDB.setEnteringData(false);
			if (savePrefs()) {
				if (ivIntialSetupState == 0) {
					NSApplication.sharedApplication().abortModal();
				} else {
					NSApplication.sharedApplication().stopModal(); 
				}
			} else {  
				NSApplication.sharedApplication().abortModal();
			}
		}
		else
		{
			NSApplication.sharedApplication().abortModal();
		}
	}
	
	/**
	 * Writes the gathered credentials, email settings and realm into prefs, saves them to disk
	 * and, for setup states 0 and 1, sets up the encryption keys. Any failure is logged and
	 * returns false; the encryption failure also shows a modal alert.
	 */
	private boolean savePrefs() {
		try {
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();

			lvPrefs.setAccAcctID(ivAcctId);
			lvPrefs.setAccPswd(ivAcctPswd);
			lvPrefs.setAccCompID(ivCompId);
			lvPrefs.setAccCompIDPswd(ivCompPswd);
			lvPrefs.setSendSessEmails(defaultSendEmails());
			
			lvPrefs.setEmailToAddress(ivEmailFromServer);
			lvPrefs.setEncRealmId(ivRealmId);
			
			// The destination user and password mirror the account id and account password.
			lvPrefs.setDestUser(ivAcctId);
			lvPrefs.setDestPswd(ivAcctPswd);
			
			lvPrefs = null;

		} catch (Exception e) {
			BJLogger.addLine("Exception while attempting to set Preferences:  " + e.getMessage());
			return false;
		}
		if (!BJSettingsDB.saveToDisk()) {
			BJLogger.addLine("Preferences could not be saved to disk.");
			return false;
		}


		// Encryption keys are made from the phrase field and the trimmed hint field as they stand
		// at the time of the call, not from values saved earlier.
		if ( ( (ivIntialSetupState == 0) ||
			   (ivIntialSetupState == 1) ) &&
			 (! BJSettingsDB.setupEncryption( txtAcctEncrypt1.stringValue(), 
					 						  txtEncryptHint.stringValue().trim() ) ) )	
		{
			BJLogger.addLine("An error occurred while setting up the Encryption keys.  " +
							BJConstants.bjkPleaseContactSupportToReportProblem());
				
				NSAlertPanel.runCriticalAlert(
				"Encryption Error",
				"An error occurred while setting up the Encryption keys.  " +
				BJConstants.bjkPleaseContactSupportToReportProblem(),
				null, null, null);
				return false;
		}

		return true;
	}
	/**
	 * A request for the panel already shown does nothing; the existing-user validator relies on
	 * this while a rebuild runs. NONE ends setup cleanly.
	 */
	private void pickNewWindow(int pNewWin) {
		
		if(pNewWin == ivCurPanel) {
			return;
		}
		
		switch (pNewWin) {
		case NONE:		exitEasySetup(true); break;
		// Both intro ids go through swapIntro, which chooses the account or computer intro from
		// the setup state.
		case ACCT_INTRO:				swapIntro(); break;
		case ACCT_INSTL_TYPE:			swapAcctInstlType(); break;
		case ACCT_INFO:					swapAcctInfo(); break;
		case EMAIL:						swapEmailInfo(); break;
		case ACCT_ENCRYPT:				swapEncryptInfo(); break;
		case ACCT_CONCLUSION:			swapAcctConclusion(); break;
		case COMP_INTRO:				swapIntro(); break;
		case COMP_INSTL_TYPE:			swapCompInstlType(); break;
		case COMP_INFO_NEW:				swapCompInfoNewUser(); break;	
		case COMP_INFO_EXSTNG:			swapCompInfoExstngUser(); break;
		case COMP_CHNG_PSWD:			swapCompChangePassword(); break;	
		case COMP_CONCLUSION:			swapCompConclusion(); break;
		case ACCT_INFO_NEW:				swapAcctInfoNew(); break;
		case ACCT_CONCLUSION_NEW:		swapAcctConclusionNew(); break;
		default:
			BJLogger.addLine("Unknown window passed to pickNewWindow: " + pNewWin);
		}
	}
	
	/**
	 * Starts a flow: Back is disabled and its target is NONE, and the intro box is chosen by
	 * ivIntialSetupState.
	 */
	private void swapIntro() {
		
		txtPanelTitle.setStringValue("Introduction");
		// Each swap method removes the progress bar from its superview and marks its old frame for
		// redraw so no leftover bar appears on the new panel.
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(false);
		btnNext.setEnabled(true);

		ivPrevPanel = BJSetupEnterpriseWinController.NONE;
		

		if(ivIntialSetupState == 0) {
			ivCurPanel = BJSetupEnterpriseWinController.ACCT_INTRO;
			NSBox lvNewBox = auxViewAcctIntro;
			if (lvNewBox != null )
		    { boxReplaceable.setContentView(lvNewBox); }
		}
		else {
	    	ivCurPanel = BJSetupEnterpriseWinController.COMP_INTRO;
	    	NSBox lvNewBox = auxViewCompIntro;
	    	if (lvNewBox != null )
		    { boxReplaceable.setContentView(lvNewBox); }
	    }
	}
	
	/**
	 * Back from here goes to ACCT_INTRO.
	 */
	private void swapAcctInstlType() {
		
		txtPanelTitle.setStringValue("Account");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.ACCT_INTRO;;
	    ivCurPanel = BJSetupEnterpriseWinController.ACCT_INSTL_TYPE;
	    
    	NSBox lvNewBox = auxViewAcctInstlType;
    	
		if ( lvNewBox != null )
		{ boxReplaceable.setContentView(lvNewBox); }
	}


	/**
	 * Back goes to ACCT_INTRO whether or not the install-type panel was shown, and focus starts in
	 * the account id field.
	 */
	private void swapAcctInfo() {
		
		txtPanelTitle.setStringValue("Account Information");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.ACCT_INTRO;;
	    ivCurPanel = BJSetupEnterpriseWinController.ACCT_INFO;

    	NSBox lvNewBox = auxViewAcctInfo;
	    if (lvNewBox != null )
	    { boxReplaceable.setContentView(lvNewBox); }

		window().makeFirstResponder(txtAcctAcctID);
	}
	
	/**
	 * Back goes to ACCT_INTRO, and focus starts in the new account id field.
	 */
	private void swapAcctInfoNew() {
		
		txtPanelTitle.setStringValue("Create New Account");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.ACCT_INTRO;;
	    ivCurPanel = BJSetupEnterpriseWinController.ACCT_INFO_NEW;

    	NSBox lvNewBox = auxViewAcctInfoNew;
	    if (lvNewBox != null )
	    { boxReplaceable.setContentView(lvNewBox); }

		window().makeFirstResponder(txtAcctNewAcctId);
	}
	
	/**
	 * Back goes to ACCT_INFO. Focus goes to the new-user email field, one of the shared outlets.
	 */
	private void swapEmailInfo() {
		
		txtPanelTitle.setStringValue("Email Information");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.ACCT_INFO;
	    ivCurPanel = BJSetupEnterpriseWinController.EMAIL;
	    
    	NSBox lvNewBox = auxViewEmail;
	    
		if ( lvNewBox != null )
		{ boxReplaceable.setContentView(lvNewBox); }
	    
		window().makeFirstResponder(txtCompNewEmailAddr);
	}
	
	/**
	 * Back goes to ACCT_INFO so that the realms can be fetched again; focus starts in the first
	 * phrase field.
	 */
	private void swapEncryptInfo() {
		txtPanelTitle.setStringValue("Encryption");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.ACCT_INFO;
	    ivCurPanel = BJSetupEnterpriseWinController.ACCT_ENCRYPT;

    	NSBox lvNewBox = auxViewAcctEncrypt;
	    if (lvNewBox != null )
	    { boxReplaceable.setContentView(lvNewBox); }
	    
		window().makeFirstResponder(txtAcctEncrypt1);
	}
	
	/**
	 * Conclusion panels disable Quit and Back and rename Next to Done. Next then validates to
	 * NONE, which makes a clean exit with prefs saved.
	 */
	private void swapAcctConclusion() {
		txtPanelTitle.setStringValue("Conclusion");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnQuit.setEnabled(false);		
		btnPrev.setEnabled(false);
		btnNext.setEnabled(true);
		
	    ivPrevPanel = BJSetupEnterpriseWinController.ACCT_ENCRYPT;
	    ivCurPanel = BJSetupEnterpriseWinController.ACCT_CONCLUSION;
    
		btnNext.setTitle("Done");

    	NSBox lvNewBox = auxViewAcctConclusion;
	    if (lvNewBox != null )
	    { boxReplaceable.setContentView(lvNewBox); }
	}	

	/**
	 * The same finish as swapAcctConclusion for the create-account path; Back is disabled, so the
	 * stored predecessor is not used.
	 */
	private void swapAcctConclusionNew() {
		txtPanelTitle.setStringValue("Conclusion");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnQuit.setEnabled(false);		
		btnPrev.setEnabled(false);
		btnNext.setEnabled(true);
		
	    ivPrevPanel = BJSetupEnterpriseWinController.ACCT_INFO_NEW;
	    ivCurPanel = BJSetupEnterpriseWinController.ACCT_CONCLUSION_NEW;
    
		btnNext.setTitle("Done");

    	NSBox lvNewBox = auxViewAcctConclusionNew;
	    if (lvNewBox != null )
	    { boxReplaceable.setContentView(lvNewBox); }
	}	

	/**
	 * Back goes to COMP_INTRO.
	 */
	private void swapCompInstlType() {
		txtPanelTitle.setStringValue("Installation Type");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.COMP_INTRO;
	    ivCurPanel = BJSetupEnterpriseWinController.COMP_INSTL_TYPE;
	    
    	NSBox lvNewBox = auxViewCompInstlType;
		if ( lvNewBox != null )
		{ boxReplaceable.setContentView(lvNewBox); }

	}

	/**
	 * Back goes to COMP_INSTL_TYPE, and focus starts in the computer id field.
	 */
	private void swapCompInfoNewUser() {
		txtPanelTitle.setStringValue("User Information");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.COMP_INSTL_TYPE;
	    ivCurPanel = BJSetupEnterpriseWinController.COMP_INFO_NEW;
	    
    	NSBox lvNewBox = auxViewCompInfoNewUser;
		if ( lvNewBox != null )
		{ boxReplaceable.setContentView(lvNewBox); }

		window().makeFirstResponder(txtCompNewCompId);
	}
	
	private void swapCompInfoExstngUser() {
		txtPanelTitle.setStringValue("User Information");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		
		ivPrevPanel = BJSetupEnterpriseWinController.COMP_INSTL_TYPE;
	    ivCurPanel = BJSetupEnterpriseWinController.COMP_INFO_EXSTNG;
	    
    	NSBox lvNewBox = auxViewCompInfoExstngUser;
		if ( lvNewBox != null )
		{ boxReplaceable.setContentView(lvNewBox); }

		window().makeFirstResponder(txtCompExistCompId);
	}
	
	/**
	 * Quit is disabled, so this panel can be left only by a successful change or by Back. The
	 * read-only labels show the ids kept in memory.
	 */
	private void swapCompChangePassword() {
		txtPanelTitle.setStringValue("Change Password");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		btnQuit.setEnabled(false);
		
		ivPrevPanel = BJSetupEnterpriseWinController.COMP_INFO_EXSTNG;
	    ivCurPanel = BJSetupEnterpriseWinController.COMP_CHNG_PSWD;
	    txtCompChngPswdAcctId.setStringValue(ivAcctId);
	    txtCompChngPswdCompId.setStringValue(ivCompId);
	    
    	NSBox lvNewBox = auxViewCompChngPswd;
		if ( lvNewBox != null )
		{ boxReplaceable.setContentView(lvNewBox); }

		window().makeFirstResponder(txtCompChngPswdCur);
	}

	/**
	 * Back target NONE with Back disabled; Next renamed Done ends setup cleanly.
	 */
	private void swapCompConclusion() {
		txtPanelTitle.setStringValue("Conclusion");
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay( prgProgBar.frame() );
		
		btnQuit.setEnabled(false);		
		btnPrev.setEnabled(false);
		btnNext.setEnabled(true);
		
	    ivPrevPanel = BJSetupEnterpriseWinController.NONE;
	    ivCurPanel = BJSetupEnterpriseWinController.COMP_CONCLUSION;
    
		btnNext.setTitle("Done");

    	NSBox lvNewBox = auxViewCompConclusion;
	    if (lvNewBox != null )
	    { boxReplaceable.setContentView(lvNewBox); }
	    
	}	
	
	/**
	 * Off disables the email field and On enables it; a mixed state changes nothing.
	 */
	public void clkSendConfEmails(NSButton sender) {
		if(sender.state() == NSCell.OffState) {
			disEnAbleAllEmail(false);
		} else if(sender.state() == NSCell.OnState) {
			disEnAbleAllEmail(true);
		}
	}
	
	/**
	 * The placeholder hides all phrase boxes. A real realm shows its hint when it has one and lays
	 * out the boxes for a new or an existing phrase.
	 */
	public void pickDplymntRealm(NSButton sender) {
		
		String	lvRealm = popAcctDplyRealm.titleOfSelectedItem();

		if (lvRealm.equals(REALM_NONE)) {
			acctEncryptDisableAll();
		} else {
			BJDplyRealm lvChosenRealm = (BJDplyRealm)ivRealmDict.valueForKey(lvRealm);
			
			if(lvChosenRealm.getEncryptHint() != null){		
				txtEncryptReHint.setStringValue(lvChosenRealm.getEncryptHint());
			}
			
			configureForRealm(lvChosenRealm);
		}
	}
	
	/**
	 * Chooses the box layout from whether the realm already has encryption set.
	 */
	private void configureForRealm(BJDplyRealm pRealm)
	{
		if ((pRealm.isEncyrptionIsSet()) == true) {
			acctEncryptEnableForExistingPhrase();
		} else {
			acctEncryptEnableForNewPhrase();
		}
	}	
	
	/**
	 * Reveals the stored hint text, which stays hidden until the user asks for it.
	 */
	public void pshShowHint(NSButton sender) {
		if (txtEncryptReHint != null) {
			txtEncryptReHint.setHidden(false);
		}
	}
	
	private void disEnAbleAllEmail(boolean pEnable) {
		txtCompNewEmailAddr.setEnabled(pEnable);
	}

	/**
	 * Returns the input unchanged when it is null or has no space; otherwise every space becomes
	 * an underscore.
	 */
	private String spacesToUnderscores(String pOrig) {
		if ( (pOrig != null) && (pOrig.indexOf(' ') >= 0) ) {
			return pOrig.replace(' ', '_');
		}
		else
		{return pOrig;}
	}
	
	/**
	 * Delegate callback for each edit in any text field of the window. The field that sent the
	 * notice selects the rule applied to it; a notice whose object is not an NSControl is logged
	 * and ignored.
	 */
	public void controlTextDidChange(NSNotification aNotification) {
		
		NSControl lvTextObj = null;
		try
		{ lvTextObj = (NSControl) aNotification.object(); }
		catch(Exception e)
		{
			BJLogger.addLine("An error occurred in the Preferences window with controlTextDidChange() notification: " + 
								e.getMessage());
		}
		if(lvTextObj == null)
		{
			BJLogger.addLine("A null value object value was given in the Preferences window with controlTextDidChange() notification.");
			return;
		}

		if (lvTextObj.equals(txtCompNewCompId) ) { 
			String lvCompID = txtCompNewCompId.stringValue();

			// With the limit of 28, typing a 29th character beeps and restores the last accepted
			// text. Spaces are then replaced, so a b becomes a_b as it is typed.
			if(lvCompID.length() > MAX_COMPID_LENGTH)
			{
				NSApplication.beep();
				txtCompNewCompId.setStringValue(ivLastGoodComputerId);
			}
			else
			{
				ivLastGoodComputerId = lvCompID;
			}
			
			lvCompID = txtCompNewCompId.stringValue();
		    if (lvCompID.indexOf(' ') >= 0)
		    {
		    	txtCompNewCompId.setStringValue(lvCompID.replace(' ', '_'));
		    }
			
		} else if (lvTextObj.equals(txtCompExistCompId) ) {
			String lvCompID = txtCompExistCompId.stringValue();
			
			if(lvCompID.length() > MAX_COMPID_LENGTH)
			{
				NSApplication.beep();
				txtCompExistCompId.setStringValue(ivLastGoodComputerId);
			}
			else
			{
				ivLastGoodComputerId = lvCompID;
			}

			lvCompID = txtCompExistCompId.stringValue();
		    if (lvCompID.indexOf(' ') >= 0)
		    {
		    	txtCompExistCompId.setStringValue(lvCompID.replace(' ', '_'));
		    }
			
		} else if (lvTextObj.equals(txtAcctAcctID) ) {
			
			// The account id is trimmed and upper-cased on every keystroke, so abc becomes ABC.
			txtAcctAcctID.setStringValue(txtAcctAcctID.stringValue().trim().toUpperCase());
			
		} else if (lvTextObj.equals(txtCompNewCategory1Id) ) {
			
			// The category id is trimmed and lower-cased before its length is checked against 32,
			// or 8 in special version 2.
			txtCompNewCategory1Id.setStringValue(txtCompNewCategory1Id.stringValue().trim().toLowerCase());
			
			String lvCtgry1 = txtCompNewCategory1Id.stringValue();
			int lvMaxLength = MAX_CTGRY1_LENGTH;
			
			if(BJConfig.bjkSpecialVersionId() == 2) { 
				lvMaxLength = 8;
			}

			if(lvCtgry1.length() > lvMaxLength)
			{
				NSApplication.beep();
				txtCompNewCategory1Id.setStringValue(ivLastGoodCtgry1);
			}
			else
			{
				ivLastGoodCtgry1 = lvCtgry1;
			}

		} else if (lvTextObj.equals(txtCompNewPswd1) || lvTextObj.equals(txtCompNewPswd2) ) {
			
			// Passwords longer than 32 characters are cut to the first 32 with a beep rather than
			// restored.
			if(lvTextObj.stringValue().length() > MAX_PSWD_LENGTH)
			{
				NSApplication.beep();
				lvTextObj.setStringValue(lvTextObj.stringValue().substring(0,(MAX_PSWD_LENGTH)));
			}
		}
	} 		

	/**
	 * Action for the category field. In special version 2 only, the email field is built from the
	 * category text and a fixed domain; other builds leave it alone.
	 */
	public void validateCompAdobeId(NSObject sender) {
		
		if(BJConfig.bjkSpecialVersionId() == 2) { 
			txtCompNewEmailAddr.setStringValue(txtCompNewCategory1Id.stringValue() + "@acme.example");
		}
	}	


	/**
	 * Always lets editing end, so the checks in controlTextDidChange are the only per-field
	 * checks.
	 */
	public boolean controlTextShouldEndEditing(NSControl control,NSText fieldEditor) {
		return true;
	}
}
