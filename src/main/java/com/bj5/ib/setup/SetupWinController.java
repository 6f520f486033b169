/*
 * Runs a modal, multi-pane setup sheet in which an external StateMachine decides pane order and
 * calls back into this controller's prepView* and validate* methods, while the Next, Back and Quit
 * buttons only forward to that engine. Each validate step reads its text fields and applies local
 * rules. It then calls a gateway (user database, trial portal or back end) and writes the results
 * into the shared prefs record, saving to disk before it returns. Account, computer and realm
 * values gathered across panes stay in instance fields until endWithAbortOption ends the session,
 * and savePrefs writes them out then. The rebuild step runs on a background thread and reports
 * back through a BJDNC notice, which re-enters the engine. doModalRun must start the session; the
 * modal loop it enters ends only through stopModal or abortModal.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSLevelIndicator;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSResponder;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJExplainableException;
import com.bj5.core.BJLogger;
import com.bj5.core.PathUtil;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.ib.BJBackupTimer;
import com.bj5.ib.CommonWinController;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJTrialPortalGateway;
import com.bj5.sess.backend.BJUserDbGateway;
import com.bj5.sess.maint.BJBEMaintActionThrdObserver;
import com.bj5.sess.maint.BJBEMaintRebuildThrd;
import com.bj5.util.BJDplyRealm;
import com.bj5.util.BJUIFuncs;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Serves as window controller, back-end network observer and maintenance-thread observer at once,
 * so every observer callback below arrives on this object.
 */
public class SetupWinController extends CommonWinController implements
BJNetThreadObserver, BJBEMaintActionThrdObserver
{
	/**
	 * Read once per instance from the JVM system property; when true, pshShowHint prints to the
	 * console and callCGI logs a gateway marker.
	 */
	private final boolean DEVMODE = Boolean.getBoolean("log.trace.SetupAsst");
	/**
	 * Gates trace(), which writes through CoreBridge.log; it reads the same system property as
	 * DEVMODE, so both switch on together.
	 */
	private final boolean TRACE = Boolean.getBoolean("log.trace.SetupAsst");
	private static final long serialVersionUID = 1L;

	/**
	 * Limit for computer-id text: controlTextDidChange enforces it on both compId fields, and the
	 * same value caps the username field's limiter.
	 */
	private static final int MAX_COMPID_LENGTH = 28;

	/**
	 * Default category length limit; controlTextDidChange lowers it to 8 when the special-version
	 * id is 2.
	 */
	private static final int MAX_CTGRY1_LENGTH = 32;
	/**
	 * Password length cap, applied by truncation in controlTextDidChange and by the limiter on the
	 * change-password fields.
	 */
	private static final int MAX_PSWD_LENGTH = 32;

	/**
	 * Outlets are connected from the nib named in the constructor; the awake and safe* helpers
	 * tolerate a null outlet, so one controller can serve nibs that lack some views.
	 */
	protected NSBox auxViewAcctIntro = null;
	private NSBox auxViewAcctInstlType = null;
	protected NSBox auxViewAcctInfo = null;
	private NSBox auxViewAcctInfoNew = null;
	private NSBox auxViewAcctConclusion = null;
	private NSBox auxViewAcctConclusionNew = null;
	private NSBox auxViewAcctEncrypt = null;
	private NSBox auxViewEmail = null;
	private NSBox auxViewCompIntro = null;
	private NSBox auxViewCompInstlType = null;
	private NSBox auxViewCompInfoNewUser = null;
	private NSBox auxViewCompInfoExstngUser = null;
	private NSBox auxViewCompConclusion = null;
	private NSBox boxBckgrndImg = null;
	/**
	 * Container whose content view prepView swaps for each pane; prepView uses it without a null
	 * check, so every nib must connect it.
	 */
	private NSBox boxReplaceable;
	protected NSButton btnNext;
	protected NSButton btnPrev;
	protected NSButton btnQuit;
	/**
	 * Enclosing box for the spinner and status text; its hidden state is what
	 * tempMayShowNetworkActivity tests.
	 */
	private NSBox prgBoxEncl;
	/**
	 * Indeterminate bar animated during a rebuild and filled to its maximum by finishAfterAction.
	 */
	private NSProgressIndicator prgProgBar = null;
	private NSProgressIndicator prgProgSpinner;
	private NSTextField prgTxtStatus;
	/**
	 * Last computer id within MAX_COMPID_LENGTH, restored when an edit overflows; both compId
	 * fields share it, so typing in one sets the rollback value for the other.
	 */
	private String ivLastGoodComputerId = "";
	/**
	 * Last category value within the length limit, restored on overflow.
	 */
	private String ivLastGoodCtgry1 = "";
	protected NSTextField txtAcctAcctID = null;
	private NSTextField txtAcctPassword = null;
	private NSPopUpButton popAcctDplyRealm = null;
	private NSSecureTextField txtAcctEncrypt1 = null;
	private NSSecureTextField txtAcctEncrypt2 = null;
	private NSTextField txtEncryptHint;
	private NSTextField txtEncryptReHint;

	private NSBox boxAcctEncrypt1Phrase;
	private NSBox boxAcctEncryptRealms;
	private NSBox boxAcctEncryptVrfyPhrse;
	private NSBox boxAcctEncryptShowHint;

	private NSTextField txtAcctNewAcctId = null;
	private NSSecureTextField txtAcctNewPswd1 = null;
	private NSSecureTextField txtAcctNewPswd2 = null;
	private NSTextField txtAcctNewEmail = null;
	private NSTextField txtAcctNewPromoCode;
	private NSMatrix radAcctInstallType = null;
	private NSMatrix radCompInstallType = null;
	private NSTextField txtCompNewAcctId = null;
	private NSTextField txtCompNewRealName = null;
	private NSTextField txtCompNewCompId = null;
	private NSTextField txtCompNewCategory1Id = null;
	private NSTextField txtCompNewEmailAddr = null;
	private NSSecureTextField txtCompNewPswd1 = null;
	private NSSecureTextField txtCompNewPswd2 = null;
	private NSTextField txtCompExistAcctId = null;
	private NSTextField txtCompExistCompId = null;
	private NSSecureTextField txtCompExistPswd = null;

	private NSBox auxViewCompChngPswd;
	private NSTextField txtCompChngPswdAcctId;
	private NSTextField txtCompChngPswdCompId;
	private NSSecureTextField txtCompChngPswdCur;
	private NSSecureTextField txtCompChngPswdNew1;
	private NSSecureTextField txtCompChngPswdNew2;

	private NSTextField txtPanelTitle;

	/**
	 * Username field of the account pane; in standalone mode it is also read as the storage
	 * account name.
	 */
	protected NSTextField addedTxtAcctCompID;

	private NSBox addedViewNewEncrypt;
	private NSSecureTextField addedTxtNewEncrypt1;
	private NSSecureTextField addedTxtNewEncrypt2;
	private NSTextField addedTxtNewEncryptHint;
	/**
	 * Shows the PasswordCheck score; setControlsForPassphrase enables Next only when its value
	 * exceeds the indicator's critical value.
	 */
	private NSLevelIndicator addedLevelStrength;
	private NSBox addedViewExistsEncrypt;
	private NSSecureTextField addedTxtExistsEncrypt;
	private NSTextField addedTxtExistsHint;
	private NSButton addedBtnShowHint;

	protected NSBox addedViewAfterEncrypt;
	protected NSBox addedViewFinished;

	// NSTextView
	private NSTextView txtViewAcctNewCnclsn;
	private NSTextView txtViewAcctInfo;
	private NSTextView txtViewCompEncryptNew;

	// added more for trial
	protected NSBox auxViewTrialRequest;
	protected NSBox auxViewTrialActivate;
	protected NSBox auxViewTrialSuccess;
	/**
	 * Intro radio matrix; awakeFromNib leaves it with no selection, so Next stays disabled until
	 * row 0 or 1 is picked.
	 */
	private NSMatrix radTrialCreateAcct;
	protected NSTextField txtTrialRqstEmailOrig;
	private NSTextField txtTrialRqstEmailVrfy;
	private NSTextField txtTrialRqstPromoCode;
	/**
	 * Activation code field, filtered to digits and capped at ACTVN_LEN by its delegate.
	 */
	protected NSTextField txtTrialActvnCode;
	private NSTextField txtTrialActvnPswdOrig;
	private NSTextField txtTrialActvnPswdVrfy;
	/**
	 * Country menu rebuilt from a text resource; each item's tag carries its numeric code and the
	 * placeholder uses tag -1.
	 */
	private NSPopUpButton popTrialActvnCountry;
	private NSTextField txtTrialAcctIdAssigned;
	private NSTextField txtTrialCompIdAssigned;

	// added more
	private NSTextField loneStorageType;
	private NSTextField loneStorageTypeLabel;
	private NSTextField lonePathname;
	private NSPopUpButton loneStorageTypePopup;

	/**
	 * Login-derived defaults with spaces turned into underscores, or a placeholder when the system
	 * name is empty; both are set by getGlobalDefaults.
	 */
	private String ivGlblFullName = "";
	private String ivGlblComputerID = "";
	/**
	 * Set by doModalRun through prepareForDisplay; savePrefs sets up encryption only for 0 or 1,
	 * and awakeFromNib fills the real name when it is nonzero.
	 */
	private int ivIntialSetupState = 0;

	/**
	 * Created on first use by gateway() and then reused; validateAccountInputPane reads its
	 * forced-reset flag only if it already exists.
	 */
	private BJUserDbGateway ivDbGtwy;
	/**
	 * Replaced by every checkIfHashExists and writeTestRemoteStorage call; the hash and hint from
	 * the latest retrieval are what prepViewExistsEncrypt and validateExistsEncryptBasic read.
	 */
	private BJBackEndController ivBackEnd;

	/**
	 * Values gathered across panes and written to prefs by savePrefs when the session ends
	 * normally.
	 */
	private String ivAcctId = "";
	private String ivAcctPswd = "";
	private String ivCompId = "";
	private String ivCompPswd = "";
	private String ivEmailFromServer = "";
	private int ivRealmId = 0;

	/**
	 * Cleared before each background action; finishAfterAction uses it to choose the "Stopped."
	 * title and info sheet.
	 */
	private boolean ivUserAborted = false;
	/**
	 * The background action in flight; null means none, and handle_Notifications then ignores
	 * incoming notices.
	 */
	private BJPauseStopper ivActionThrd;
	/**
	 * Set from the thread's report in setActionThrdFinished and read by finishAfterAction.
	 */
	private boolean ivActionErrors = false;
	private NSTimer ivNSTimer;

	/**
	 * Decides pane order; each button press and rebuild completion hands this controller to it.
	 */
	private StateMachine engine;

	private StrengthFeedback ivCryptoStrengthFeedback;

	/**
	 * Kept in fields so each delegate object stays referenced from the controller while it is
	 * attached to its text field.
	 */
	private TextFieldDelegate ivAcctDelegate;
	private TextFieldDelegate ivActivationDelegate;
	private TextFieldDelegate ivCompLimiter;
	private TextFieldDelegate ivPassLimiter;
	private TextFieldDelegate ivPromoLimiter;

	/**
	 * Created only when isStandalone() was true at awake time; validateXLoneAcctInput_Local
	 * dereferences it, so it requires standalone mode.
	 */
	private StoragePathnameCoordinator ivLonePathnameDelegate;

	/**
	 * Prefix joined to each resource suffix by rtfRsrcName.
	 */
	private String rtfBaseName;

	/**
	 * Activation code length: the digit filter caps input at this value, and
	 * validateTrialActivatePane rejects anything shorter.
	 */
	private static final int ACTVN_LEN = 13;

	/**
	 * nibName goes to the CommonWinController superclass, which loads the window; the engine is
	 * kept so button actions can forward to it.
	 */
	protected SetupWinController(StateMachine setupEngine, String nibName,
			String rtfBaseName)
	{
		super(nibName);
		this.engine = setupEngine;
		this.rtfBaseName = rtfBaseName;
	}

	/**
	 * Used to un-draw the border around a box. This is set up to only handle a
	 * single box at a time.
	 */
	private void awakeNoBorder(NSBox view)
	{
		// A null outlet is skipped, so views missing from a given nib cause no error.
		if (view != null)
			view.setBorderType(NSBox.NoBorder);
	}

	/**
	 * Null-tolerant setter used while prefilling, so fields absent from a nib are skipped.
	 */
	private void awakeSetString(NSTextField textField, String value)
	{
		if (textField != null)
			textField.setStringValue(value);
	}

	/**
	 * Null-tolerant counterpart for hiding controls.
	 */
	private void awakeSetHidden(NSControl control, boolean hidden)
	{
		if (control != null)
			control.setHidden(hidden);
	}

	/**
	 * Sets the title of the entire sheet, for user guidance.
	 */
	private void awakeSetTitle()
	{
		// titleKeyName: "setup.title"
		String title = BJConfig.getString("setup.title", "");
		// An empty config value keeps the title set in the nib.
		if (title.length() > 0)
			window().setTitle(title);
	}

	/**
	 * Initialize things once the below files are loaded. Also, pre-populate the
	 * form with all of the known, default values for various fields.
	 */
	public void awakeFromNib()
	{
		// Borders come off every pane box up front, so panes swapped in later show without a
		// frame.
		awakeSetTitle();

		awakeNoBorder(auxViewAcctInstlType);
		awakeNoBorder(auxViewAcctInfo);
		awakeNoBorder(auxViewAcctInfoNew);
		awakeNoBorder(auxViewAcctConclusion);
		awakeNoBorder(auxViewAcctConclusionNew);
		awakeNoBorder(auxViewEmail);
		awakeNoBorder(auxViewAcctEncrypt);
		awakeNoBorder(auxViewAcctIntro);
		awakeNoBorder(auxViewCompIntro);
		awakeNoBorder(auxViewCompInstlType);
		awakeNoBorder(auxViewCompInfoNewUser);
		awakeNoBorder(auxViewCompInfoExstngUser);
		awakeNoBorder(auxViewCompChngPswd);
		awakeNoBorder(auxViewCompConclusion);
		awakeNoBorder(boxAcctEncrypt1Phrase);
		awakeNoBorder(boxAcctEncryptRealms);
		awakeNoBorder(boxAcctEncryptShowHint);
		awakeNoBorder(boxAcctEncryptVrfyPhrse);

		// The spinner box starts hidden and is shown only while a network call or rebuild runs.
		tempHideNetworkActivity();

		// The stored account id is copied into all three account-id fields, so whichever pane
		// appears first is prefilled.
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		awakeSetString(txtAcctAcctID, lvPrefs.getAccAcctID());
		awakeSetString(txtCompNewAcctId, lvPrefs.getAccAcctID());
		awakeSetString(txtCompExistAcctId, lvPrefs.getAccAcctID());

		// if we already have a Computer ID then we must be re-installing.
		if (lvPrefs.getAccCompID().equals(""))
		{
			// With no stored computer id, both compId fields and the category field take the
			// login-derived default, e.g. login "mac user" becomes "mac_user".
			awakeSetString(txtCompNewRealName, ivGlblFullName);
			awakeSetString(txtCompNewCompId, ivGlblComputerID);
			awakeSetString(txtCompNewCategory1Id, ivGlblComputerID);
			// Refreshes the email field from the category just filled, which takes effect only
			// when the special-version id is 2.
			validateCompAdobeId(null);
			awakeSetString(txtCompExistCompId, ivGlblComputerID);
		}
		else
		{
			// A stored computer id means a re-install, so it replaces the defaults in both compId
			// fields.
			awakeSetString(txtCompNewCompId, lvPrefs.getAccCompID());
			awakeSetString(txtCompExistCompId, lvPrefs.getAccCompID());
		}

		// Here the real name uses the system full name with its spaces kept, not the underscored
		// global default.
		if (ivIntialSetupState != 0)
			awakeSetString(txtCompNewRealName, NSSystem.currentFullUserName());

		// ... more preferences
		awakeSetString(txtAcctPassword, lvPrefs.getAccPswd());

		if (radTrialCreateAcct != null)
		{
			// Allowing an empty selection and clearing it means no intro choice is preset, so
			// isRadTrialSelected returns false at first.
			radTrialCreateAcct.setAllowsEmptySelection(true);
			radTrialCreateAcct.deselectAllCells();
		}

		// Each text view loads the RTF resource named by the base name plus a fixed suffix.
		BJUIFuncs.loadTextViewFromRTF(txtViewAcctInfo,
				rtfRsrcName("AcctInfo"), true);
		BJUIFuncs.loadTextViewFromRTF(txtViewAcctNewCnclsn,
				rtfRsrcName("AcctNewCnclsn"), true);
		BJUIFuncs.loadTextViewFromRTF(txtViewCompEncryptNew,
				rtfRsrcName("CompEncryptNew"), true);

		// Delegates and the country menu are installed after the fields are prefilled.
		awakeWithDelegates();
		awakeWithCountries();
	}

	/**
	 * Example: a base of "Setup" with suffix "AcctInfo" yields the resource name "SetupAcctInfo".
	 */
	private String rtfRsrcName(String resourceSuffix)
	{
		return rtfBaseName + resourceSuffix;
	}

	private void awakeSetDelegate(NSTextField textField,
			TextFieldDelegate delegate)
	{
		// A null field is skipped, so delegates are attached only where the nib supplies the
		// field.
		if (textField != null)
			textField.setDelegate(delegate);
	}

	/**
	 * Some of the text objects are subject to user requirements enforced here.
	 */
	private void awakeWithDelegates()
	{
		// The account-id field gets one TF_Clean filter built with a space character.
		TextFilter[] filters = { new TF_Clean(' ') };
		ivAcctDelegate = new TextFilteringDelegate(filters, true);
		awakeSetDelegate(txtAcctAcctID, ivAcctDelegate);

		// Activation code input passes a digits-only filter and a length filter set to ACTVN_LEN,
		// the same value validateTrialActivatePane uses as its minimum.
		filters = new TextFilter[] { new TF_OnlyDigits(),
				new TF_Length(ACTVN_LEN) };

		ivActivationDelegate = new TextFilteringDelegate(filters, true);
		awakeSetDelegate(txtTrialActvnCode, ivActivationDelegate);

		// The username limiter uses the 28-character computer-id limit also applied in
		// controlTextDidChange.
		ivCompLimiter = new SubstitutingLimiter(' ', '_', MAX_COMPID_LENGTH);
		awakeSetDelegate(addedTxtAcctCompID, ivCompLimiter);

		// Both new-password fields share one limiter instance capped at MAX_PSWD_LENGTH.
		ivPassLimiter = new SubstitutingLimiter(MAX_PSWD_LENGTH);
		awakeSetDelegate(txtCompChngPswdNew1, ivPassLimiter);
		awakeSetDelegate(txtCompChngPswdNew2, ivPassLimiter);

		// Promo code entry is capped at 10 characters.
		ivPromoLimiter = new SubstitutingLimiter(10);
		awakeSetDelegate(txtTrialRqstPromoCode, ivPromoLimiter);

		// Only the first new-passphrase field drives strength feedback; the confirmation field
		// gets no delegate.
		ivCryptoStrengthFeedback = new StrengthFeedback(this);
		awakeSetDelegate(addedTxtNewEncrypt1, ivCryptoStrengthFeedback);

		// In standalone mode one coordinator links the username field, pathname field and
		// storage-type popup.
		if (isStandalone())
			ivLonePathnameDelegate = new StoragePathnameCoordinator(
					addedTxtAcctCompID, lonePathname,
					loneStorageTypePopup);

		// Marginal-passphrase sheet: the default button is "Improve" and the alternate "Allow";
		// passphraseDidChange clears its didAllow flag on every edit.
		String btnDefault = "Improve";
		String btnAlt = "Allow";
        String why = "The passphrase you have entered is not as strong as it could" +
        		" be and it is recommended you take some time to improve it.\n\n"
						+ "As a reminder, generating your passphrase is a"
						+ " one-time event and it remains in effect for all" + " files "
						+ "backed up and recovered for this "
						+ BJConfig.words().user() + ".";

		marginalEncryptSheet = new AlertSheet("Passphrase warning", why,
				btnDefault, btnAlt, null);
	}

	private void awakeWithCountries()
	{
		// Without the country popup outlet there is nothing to build.
		if (popTrialActvnCountry == null)
			return;

		// With tracing on for "setup.countries", the nib's items and tags are printed before they
		// are replaced.
		if (BJLogger.willTrace("setup.countries"))
		{
			NSMenu menu = popTrialActvnCountry.menu();
			if (menu != null)
			{
				Enumeration<?> items = menu.itemArray().objectEnumerator();
				while (items.hasMoreElements())
				{
					NSMenuItem item = (NSMenuItem) items.nextElement();
					String title = item.title();
					int tag = item.tag();
					System.out.println("  item: " + title + ", tag: " + tag);
				}
			}
		}

		// version: text list
		//
		{
			// The resource name comes from config, defaulting to "Countries"; 214 is passed as the
			// starting default-selection code, which a slash-free line in the file may override.
			String name = BJConfig.getString("test.setup.countries",
					"Countries");
			awakeCountries2(name, 214);
		}
	}

	private void trace1(String text)
	{
		// Country-list tracing shares the "setup.countries" trace switch.
		if (BJLogger.willTrace("setup.countries"))
			System.out.println("  " + text);
	}

	/**
	 * This scheme outputs the menu dynamically from a text file.
	 */
	private void awakeCountries2(String resourceName, int selectedDefault)
	{
		// Returns early when the popup or its menu is absent.
		if (popTrialActvnCountry == null)
			return;

		NSMenu menu = popTrialActvnCountry.menu();
		if (menu == null)
			return;

		// Items are collected before the menu is touched, so a read failure or an empty result
		// leaves the nib menu as it was.
		ArrayList<NSMenuItem> itemList = new ArrayList<NSMenuItem>(200);

		BufferedReader in = null;
		try
		{
			// Looks up resourceName.txt in the main bundle; a missing resource becomes a
			// FileNotFoundException, caught below and logged.
			String path = NSBundle.mainBundle().pathForResource(resourceName,
					"txt");
			if (path == null)
				throw new FileNotFoundException("Missing resource: "
						+ resourceName + ".txt");

			trace1(".. countries2 file: " + path);

			// The file is decoded as MacRoman text.
			InputStream inStream = new FileInputStream(path);
			in = new BufferedReader(new InputStreamReader(inStream, "MacRoman"));

			for ( ;; )
			{
				String line = in.readLine();
				if (line == null)
					break;

				// Blank lines, lines starting with "#" and lines not starting with a digit are
				// skipped.
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				if (!Character.isDigit(line.charAt(0)))
					continue;

				// Lines have the form code/title, e.g. "12/Atlantis" becomes an item tagged 12
				// titled "Atlantis"; a digits-only line with no slash instead sets selectedDefault
				// if it parses.
				int split = line.indexOf('/');
				if (split < 0)
				{
					int code = countryCode(line);
					if (code >= 0)
						selectedDefault = code;

					continue;
				}

				// A code part that does not parse, e.g. "12a", gives -1 and the line is dropped.
				int code = countryCode(line.substring(0, split));
				if (code < 0)
					continue;

				String title = line.substring(split + 1);
				NSMenuItem menuItem = null;

				// A title starting with "-" becomes a separator item; its parsed code is not set
				// as a tag.
				if (title.startsWith("-"))
				{
					menuItem = (NSMenuItem) NSMenuItem.protocolSeparatorItem();
				}
				else
				{
					menuItem = new NSMenuItem();
					menuItem.setTitle(title);
					menuItem.setTag(code);
				}

				itemList.add(menuItem);
				trace1(" added: " + code + " '" + title + "'");
			}
		}
		catch (Exception e)
		{
			// Any failure logs and returns before the menu changes; the finally block still closes
			// the reader.
			BJLogger.addException(e, "Caught exception, extra countries not loaded");
			return;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

		trace1(".. countries2 found: " + itemList.size());

		// An empty list keeps the nib menu unchanged.
		if (itemList.size() <= 0)
			return;

		// Clear the menu. Create a leading item. Add the other items.

		while (menu.numberOfItems() > 0)
			menu.removeItemAtIndex(0);

		// Disabled placeholder with tag -1 at index 0; validateTrialActivatePane rejects a
		// negative selected tag, so the user must choose a real country.
		NSMenuItem first = new NSMenuItem();
		first.setTitle("Choose a Country");
		first.setTag(-1);
		first.setEnabled(false);
		menu.addItem(first);

		Iterator<NSMenuItem> iter = itemList.iterator();
		while (iter.hasNext())
			menu.addItem(iter.next());

		// Auto-enabling is turned off so the placeholder stays disabled, then index 0 selects it.
		popTrialActvnCountry.setAutoenablesItems(false);
		popTrialActvnCountry.selectItemAtIndex(0);
	}

	/**
	 * Parses a decimal code; any NumberFormatException maps to -1, which callers treat as invalid.
	 */
	private int countryCode(String text)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException fail)
		{
			return -1;
		}
	}

	/**
	 * Returns false when shared prefs are unavailable, before any state is touched; otherwise
	 * records the setup state and recomputes the login defaults.
	 */
	private boolean prepareForDisplay(int pSetupState)
	{
		trace("prepareForDisplay setupState: " + pSetupState);

		if (BJSettingsDB.sharedPrefs() == null)
			return false;

		ivIntialSetupState = pSetupState;
		trace("prepareForDisplay ivIntialSetupState: " + ivIntialSetupState);
		getGlobalDefaults();

		return true;
	}

	/**
	 * spacesToUnderscores passes null through, so the checks below catch a missing name; an empty
	 * or null name becomes "-EnterNew" + the configured username word + "-".
	 */
	private void getGlobalDefaults()
	{
		ivGlblFullName = spacesToUnderscores(NSSystem.currentFullUserName());

		if ((ivGlblFullName == null) || (ivGlblFullName.equals("")))
			ivGlblFullName = "-EnterNew" + BJConfig.words().username() + "-";

		ivGlblComputerID = spacesToUnderscores(NSSystem.currentUserName());

		if ((ivGlblComputerID == null) || (ivGlblComputerID.equals("")))
			ivGlblComputerID = "-EnterNew" + BJConfig.words().username() + "-";
	}

	@Override
	protected void displayError(Exception e)
	{
		super.displayError(e);
	}

	/**
	 * Concatenates the brief text and remedy directly, which is why the remedy strings here begin
	 * with blank lines, then delegates to the two-argument form.
	 */
	private Exception alertable(String titleString, String briefString,
			String remedy)
	{
		return alertable(titleString, briefString + remedy);
	}

	/**
	 * Resets the engine, prepares state, then ready() and a first doStateNext show the first pane
	 * before the modal loop starts. runModalForWindow blocks until endWithAbortOption calls
	 * stopModal or abortModal. Only stopModal's RunStoppedResponse counts as success; Quit or a
	 * failed save throws StopException after the window closes.
	 */
	public void doModalRun(int easySetupState) throws Exception
	{
		engine.dead();

		if (!prepareForDisplay(easySetupState))
			throw new Exception(
					"Could not prepare the Setup Assistant window for display.");

		engine.ready();
		engine.doStateNext(this);

		int modalResult = NSApplication.sharedApplication().runModalForWindow(
				window());
		// The window is closed before the result is checked, so it goes away on both the success
		// and failure paths.
		close();

		if (modalResult != NSApplication.RunStoppedResponse)
		{
			throw new StopException("User Quit Setup Assistant.");
		}
	}

	/**
	 * Forwards to the engine, passing this controller as the target of its pane callbacks.
	 */
	public void pshNext(NSButton sender)
	{
		engine.doStateNext(this);
	}

	/**
	 * Backward navigation is likewise left to the engine.
	 */
	public void pshPrev(NSButton sender)
	{
		engine.doStatePrev(this);
	}

	/**
	 * Stops the engine and aborts the modal session without saving prefs, so doModalRun throws
	 * StopException.
	 */
	public void pshQuit(NSButton sender)
	{
		engine.dead();
		endWithAbortOption(true);
	}

	/**
	 * Writes only when TRACE is on.
	 */
	private void trace(String text)
	{
		if (TRACE)
			CoreBridge.log("-- setupAsstWin " + text);
	}

	/**
	 * Describes a secret for tracing without revealing it.
	 */
	private static String masked(String secret)
	{
		// Null and empty both give "(empty)"; any other value gives "(set)" and none of its
		// characters.
		if (secret == null || secret.length() == 0)
			return "(empty)";

		return "(set)";
	}

	/****************************************************************************
	 * If it's a Rebuild, proceed.
	 */
	private void startRebuild()
	{
		// If UI setup fails, cleanup runs with a null action text, which skips the result alerts.
		if (!prepareUIforAction("Rebuild List"))
		{
			finishAfterAction(null);
			return;
		}

		// The thread is given no progress indicator; prgProgBar already animates indeterminately
		// from prepareUIforAction.
		NSProgressIndicator progress = prgProgBar;

		progress = null; // force use of background hour-glass

		// Flags are cleared before start so an earlier run's results are not reported; completion
		// arrives as a "setRebuildListFinished" notice handled by handle_Notifications.
		ivUserAborted = false;
		ivActionErrors = false;
		ivActionThrd = new BJBEMaintRebuildThrd(this, progress);
		ivActionThrd.start();
	}

	/**
	 * Null-tolerant enable toggle for outlets some nibs lack.
	 */
	private void safeSetEnabled(NSControl item, boolean enabled)
	{
		if (item != null)
			item.setEnabled(enabled);
	}

	/**
	 * Locks the existing compId and password fields, marks data entry in progress, turns off the
	 * backup timer and starts the indeterminate bar. Sleep prevention and the timer start only
	 * after the observer registers, so the false path leaves sleep allowed; on that path an alert
	 * sheet is shown first.
	 */
	private boolean prepareUIforAction(String pActionDesc)
	{
		ivUserAborted = false;
		safeSetEnabled(txtCompExistCompId, false);
		safeSetEnabled(txtCompExistPswd, false);
		BJSettingsDB.setEnteringData(true);
		BJBackupTimer.sharedInstance().turnOff();
		prgProgBar.setIndeterminate(true);
		prgProgBar.setUsesThreadedAnimation(true);
		prgProgBar.startAnimation(null);

		if (!addNotifyObserver())
		{
			String title = pActionDesc + " aborted.";
			String msg = pActionDesc + " could not continue.  "
					+ "The notification center could not be established.";
			beginAlertSheet(title, msg, "OK");
			return false;
		}

		IOKitJNIWrapper.getInstance().preventSleep();
		startTimer();

		return true;
	}

	/**
	 * With this false, prepBackEndForAction only stops the bar's animation and skips the observer
	 * and timer steps.
	 */
	private final boolean asyncButtonEnabling = false;
	private static final boolean TIMER_ENABLED = false;

	@SuppressWarnings("unused")
	private boolean prepBackEndForAction(String pActionDesc)
	{
		ivUserAborted = false;

		if (asyncButtonEnabling)
			prgProgBar.setIndeterminate(false);

		prgProgBar.setUsesThreadedAnimation(false);
		prgProgBar.stopAnimation(null);

		if (asyncButtonEnabling && !addNotifyObserver())
		{
			String title = pActionDesc + " aborted.";
			String msg = pActionDesc + " could not continue.  "
					+ "The notification center could not be established.";
			beginAlertSheet(title, msg, "OK");
			return false;
		}

		if (asyncButtonEnabling)
			startTimer();

		return true;
	}

	/**
	 * Registers handleNotifications by name with BJDNC, passing "UIEvent"; handle_Notifications
	 * then accepts only notices whose object is "UIEvent" plus this process id.
	 */
	private boolean addNotifyObserver()
	{
		BJDNC.addNoticeHandler(this, "handleNotifications", null, "UIEvent");
		return true;
	}

	/**
	 * Drops every BJDNC registration for this controller; finishAfterAction calls it so notices
	 * after completion go nowhere.
	 */
	public void removeNotifyObserver()
	{
		BJDNC.removeObserver(this);
	}

	/**
	 * BJDNC unwraps the raw item into a Notice; a null result is dropped.
	 */
	public void handleNotifications(Object item)
	{
		Notice notice = BJDNC.receivedNotice(item);
		if (notice != null)
			handle_Notifications(notice);
	}

	/**
	 * Guards in order: an action must be running, the notice needs a name and an object, and the
	 * object must equal "UIEvent" + pid, e.g. pid 412 expects "UIEvent412", so notices for other
	 * processes are ignored. Names ending in "Finished" go on to notifyForFinished; anything else
	 * is only logged.
	 */
	public void handle_Notifications(Notice notice)
	{
		if (ivActionThrd == null)
		{
			BJLogger
					.addLine("ivActionThrd was null in handleNotifications so no action taken");
			return;
		}

		if (notice.name() == null)
		{
			BJLogger
					.addLine("handleNotifications received null notification.name()");
			return;
		}

		if (notice.object() == null)
		{
			BJLogger
					.addLine("handleNotifications received null notification.object(): "
							+ notice);
			return;
		}

		if (!((String) notice.object()).equals("UIEvent" + BJDNC.getPid()))
		{
			BJLogger
					.addLine("handleNotifications received notification not understood: "
							+ notice);
			return;
		}

		notice.name();
		if (notice.name().endsWith("Finished"))
			notifyForFinished(notice.name());
		else
			BJLogger
					.addLine("handleNotifications received Event not understood: "
							+ notice);
	}

	/**
	 * Announces the catalog change after a rebuild through BJDNC's pid-tagged post.
	 */
	private void postCatDBHasChanged()
	{
		BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
	}

	/**
	 * Only "setRebuildListFinished" is acted on; other finished names are traced and ignored.
	 */
	private void notifyForFinished(String name)
	{
		trace("notifyForFinished(): " + name);
		if (name.equals("setRebuildListFinished"))
			notifyRebuildListFinished();
	}

	private void notifyRebuildListFinished()
	{
		// The forced-passphrase flag is read before finishAfterAction, which nulls ivActionThrd;
		// in the reverse order it would always read false.
		boolean rebuildEndedWithForcedPassphraseTest = rebuildEndedWithForcedPassphraseTest();
		boolean success = finishAfterAction("Rebuild List");
		postCatDBHasChanged();

		tempHideNetworkActivity();
		BJLogger.addLine("Setup -- Finish Rebuild");

		trace("notifyRebuildListFinished() endedWith: "
				+ rebuildEndedWithForcedPassphraseTest + ", success: "
				+ success);

		// Success advances the engine; errors or a user stop send it back a pane.
		if (success)
		{
			rebuildConfirmPassphrase(rebuildEndedWithForcedPassphraseTest);
			engine.doStateNext(this);
		}
		else
		{
			engine.doStatePrev(this);
		}
	}

	/**
	 * Returns false unless the current action thread is a rebuild thread.
	 */
	private boolean rebuildEndedWithForcedPassphraseTest()
	{
		if (ivActionThrd instanceof BJBEMaintRebuildThrd)
		{
			BJBEMaintRebuildThrd rebuilder = (BJBEMaintRebuildThrd) ivActionThrd;
			boolean result = rebuilder.rebuildFinishedWithForcedPassphraseTest();
			trace("## BJBEMaintRebuildThrd ended with: " + result);
			return result;
		}

		return false;
	}

	/**
	 * Acts only when the rebuild ended with a forced passphrase test, confirming through a fresh
	 * gateway rather than the cached one. Failures are logged and swallowed, so
	 * notifyRebuildListFinished still advances the engine.
	 */
	private void rebuildConfirmPassphrase(
			boolean rebuildEndedWithForcedPassphraseTest)
	{
		if (!rebuildEndedWithForcedPassphraseTest)
			return;

		try
		{
			trace("## rebuildConfirmPassphrase(): "
					+ rebuildEndedWithForcedPassphraseTest);

			BJUserDbGateway gateway = new BJUserDbGateway(this);
			gateway.confirmPassphraseOK();
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Exception caught in rebuildConfirmPassphrase()");
		}
		finally
		{
			tempHideNetworkActivity();
		}
	}

	/**
	 * Always tears down the observer, thread reference, timer, sleep prevention and bar, filling
	 * the bar to its maximum. A null actionText returns true with no alert. Errors take precedence
	 * over a user stop: errors beep, show an alert and return false, e.g. "Rebuild List complete."
	 * as title; a stop shows an info sheet and returns false; otherwise it returns true.
	 */
	private boolean finishAfterAction(String actionText)
	{
		removeNotifyObserver();
		ivActionThrd = null;
		stopTimer();

		IOKitJNIWrapper.getInstance().allowSleep();

		prgProgBar.setIndeterminate(false);
		prgProgBar.stopAnimation(null);
		prgProgBar.setDoubleValue(prgProgBar.maxValue());
		if (actionText == null)
			return true;

		trace("// finishAfterAction: " + actionText);
		String errTitle = actionText
				+ (ivUserAborted ? " Stopped." : " complete.");

		if (ivActionErrors)
		{
			String message = "Errors were encountered during the " + actionText
					+ " process.  See Log for details.";

			NSApplication.beep();
			beginAlertSheet(errTitle, message, "OK");

			return false;
		}

		if (ivUserAborted)
		{
			String message = actionText
					+ " process has been stopped.  No errors encountered so far.";

			beginInfoSheet(errTitle, message, "OK");
			return false;
		}

		return true;
	}

	private void startTimer()
	{
	}

	/**
	 * Invalidates and drops any timer; once the field is null, repeated calls do nothing.
	 */
	private void stopTimer()
	{
		if (ivNSTimer != null)
		{
			ivNSTimer.invalidate();
			ivNSTimer = null;
		}
	}

	/**
	 * Replaces ivBackEnd with a new controller on every call, with passphrase alerts turned off,
	 * and returns whether hash and hint were retrieved; later getHash and getHint calls read from
	 * this instance.
	 */
	private boolean checkIfHashExists() throws Exception
	{
		ivBackEnd = null;
		ivBackEnd = new BJBackEndController(8,
				"", this, false, true);
		ivBackEnd.setAllowPassphraseAlert(false);
		return ivBackEnd.retrieveHashAndHintFromSyncServer();
	}

	/**
	 * Clears the data-entry flag on every path. Aborting ends the modal session without touching
	 * the catalog or prefs. Otherwise the catalog DB closes and prefs are saved; a failed save
	 * aborts, so doModalRun throws, and only a successful save reaches stopModal.
	 */
	protected void endWithAbortOption(boolean isAborting)
	{
		BJSettingsDB.setEnteringData(false);

		if (isAborting)
		{
			NSApplication.sharedApplication().abortModal();
			return;
		}

		BJdbCatalogDB.sharedInstance().doCloseDB();
		if (!savePrefs())
		{
			NSApplication.sharedApplication().abortModal();
			return;
		}

		NSApplication.sharedApplication().stopModal();
	}

	/**
	 * Writes the gathered account, computer and realm values, with destination user and password
	 * mirroring the account ones. An exception while setting fields, or a failed disk save,
	 * returns false. For setup states 0 and 1 it then sets up encryption with the stored phrase
	 * and hint, showing a critical alert and returning false if that fails.
	 */
	private boolean savePrefs()
	{
		try
		{
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			lvPrefs.setAccAcctID(ivAcctId);
			lvPrefs.setAccPswd(ivAcctPswd);
			lvPrefs.setAccCompID(ivCompId);
			lvPrefs.setAccCompIDPswd(ivCompPswd);
			lvPrefs.setSendSessEmails(defaultSendEmails());
			lvPrefs.setEmailToAddress(ivEmailFromServer);
			lvPrefs.setEncRealmId(ivRealmId);
			lvPrefs.setDestUser(ivAcctId);
			lvPrefs.setDestPswd(ivAcctPswd);

			lvPrefs = null;
		}
		catch (Exception e)
		{
			BJLogger
					.addLine("Exception while attempting to set Preferences:  "
							+ e.getMessage());
			return false;
		}

		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk.");
			return false;
		}

		// Encryption setup runs only after the prefs have reached disk.
		if (ivIntialSetupState == 0
				|| ivIntialSetupState == 1)
		{
			trace("..passphrase: " + masked(ivCryptPhrase));
			trace("........hint: " + ivCryptHint);
			trace(".........new: " + masked(txtAcctEncrypt1.stringValue()));
			trace("......exists: " + masked(addedTxtExistsEncrypt.stringValue()));

			if (!BJSettingsDB.setupEncryption(ivCryptPhrase, ivCryptHint))
			{
				BJLogger
						.addLine("An error occurred while setting up the Encryption keys.  "
								+ BJConstants.bjkPleaseContactSupportToReportProblem());

				NSAlertPanel
						.runCriticalAlert("Encryption Error",
							"An error occurred while setting up the Encryption keys.  "
									+ BJConstants.bjkPleaseContactSupportToReportProblem(),
							null, null, null);

				return false;
			}
		}

		return true;
	}

	/**
	 * Same as the three-argument form with no focus change.
	 */
	protected void prepView(String panelTitle, NSBox newBox)
	{
		prepView(panelTitle, newBox, null);
	}

	/**
	 * Sets the panel title, removes the progress bar from the view hierarchy and marks its old
	 * frame dirty so it disappears, then swaps newBox in without a border. A null newBox keeps the
	 * current pane, and focus moves only when a responder is given.
	 */
	protected void prepView(String panelTitle, NSBox newBox,
			NSResponder firstResponder)
	{
		txtPanelTitle.setStringValue(panelTitle);

		// remove from super-view to allow re-display
		prgProgBar.removeFromSuperviewWithoutNeedingDisplay();
		window().contentView().setNeedsDisplay(prgProgBar.frame());

		if (newBox != null)
		{
			newBox.setBorderType(NSBox.NoBorder);
			boxReplaceable.setContentView(newBox);
		}

		if (firstResponder != null)
			window().makeFirstResponder(firstResponder);
	}

	/**
	 * Exposes the setup state recorded by prepareForDisplay to the engine.
	 */
	protected int initialSetupState()
	{
		return ivIntialSetupState;
	}

	public void pshShowHint(NSButton sender)
	{
		// Console output here is gated by DEVMODE.
		if (DEVMODE)
			System.out.println("pshShowHint() called.");

		if (txtEncryptReHint != null)
			txtEncryptReHint.setHidden(false);
	}

	/**
	 * Use String substitution to get rid of spaces in the compId field.
	 */
	private String spacesToUnderscores(String pOrig)
	{
		// Example: "Mac Book Pro" becomes "Mac_Book_Pro"; null or space-free input is returned as
		// is.
		if ((pOrig != null) && (pOrig.indexOf(' ') >= 0))
		{
			return pOrig.replace(' ', '_');
		}

		return pOrig;
	}

	/**
	 * Delegate callback enforcing length and character rules on the entry
	 * fields.
	 */
	public void controlTextDidChange(NSNotification aNotification)
	{
		// A notification object that is not a control throws ClassCastException, which is logged
		// and leaves lvTextObj null.
		NSControl lvTextObj = null;
		try
		{
			lvTextObj = (NSControl) aNotification.object();
		}
		catch (Exception e)
		{
			BJLogger
					.addLine("An error occurred in the Preferences window with controlTextDidChange() notification: "
							+ e.getMessage());
		}

		if (lvTextObj == null)
		{
			BJLogger
					.addLine("A null value object value was given in the Preferences window with controlTextDidChange() notification.");
		}
		else if (lvTextObj.equals(txtCompNewCompId))
		{
			// An over-long value beeps and reverts to the last good one, e.g. pasting 30
			// characters restores the prior text; spaces in what remains then become underscores.
			String lvCompID = txtCompNewCompId.stringValue();
			if (lvCompID.length() > MAX_COMPID_LENGTH)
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
				txtCompNewCompId.setStringValue(lvCompID.replace(' ', '_'));
		}
		else if (lvTextObj.equals(txtCompExistCompId))
		{
			// Same rule for the existing-user field, sharing the same rollback value.
			String lvCompID = txtCompExistCompId.stringValue();
			if (lvCompID.length() > MAX_COMPID_LENGTH)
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
				txtCompExistCompId.setStringValue(lvCompID.replace(' ', '_'));
		}
		else if (lvTextObj.equals(txtAcctAcctID))
		{
			// The account id is trimmed and uppercased on each edit, e.g. " ab12" becomes "AB12".
			txtAcctAcctID.setStringValue(txtAcctAcctID.stringValue().trim()
					.toUpperCase());
		}
		else if (lvTextObj.equals(txtCompNewCategory1Id))
		{
			// The category is trimmed and lowercased before the length check, so trailing spaces
			// never count toward the limit.
			txtCompNewCategory1Id.setStringValue(txtCompNewCategory1Id
					.stringValue().trim().toLowerCase());

			String lvCtgry1 = txtCompNewCategory1Id.stringValue();
			int lvMaxLength = MAX_CTGRY1_LENGTH;

			if (BJConfig.bjkSpecialVersionId() == 2)
				lvMaxLength = 8;

			if (lvCtgry1.length() > lvMaxLength)
			{
				NSApplication.beep();
				txtCompNewCategory1Id.setStringValue(ivLastGoodCtgry1);
			}
			else
			{
				ivLastGoodCtgry1 = lvCtgry1;
			}
		}
		else if (lvTextObj.equals(txtCompNewPswd1)
				|| lvTextObj.equals(txtCompNewPswd2))
		{
			// Password fields are truncated to their first 32 characters rather than reverted.
			if (lvTextObj.stringValue().length() > MAX_PSWD_LENGTH)
			{
				NSApplication.beep();
				lvTextObj.setStringValue(lvTextObj.stringValue().substring(0,
						MAX_PSWD_LENGTH));
			}
		}
	}

	/**
	 * With special-version id 2, the email field becomes the category text plus a fixed domain
	 * suffix; otherwise nothing changes. awakeFromNib calls it with a null sender.
	 */
	public void validateCompAdobeId(NSObject sender)
	{
		if (BJConfig.bjkSpecialVersionId() == 2)
		{
			txtCompNewEmailAddr.setStringValue(txtCompNewCategory1Id
					.stringValue() + "@corp.example");
		}
	}

	/**
	 * Always allows editing to end.
	 */
	public boolean controlTextShouldEndEditing(NSControl control,
			NSText fieldEditor)
	{
		return true;
	}

	// Start --- BJNetThreadObserver ---------------------------------

	public void progBarAnimation(boolean pAnimate)
	{
		// Back-end observer callback; here it is only traced.
		observed("progBarAnimation() pAnimate: " + pAnimate);
	}

	/**
	 * Synchronized so notifyAll can wake any thread waiting on this controller's monitor. The
	 * error log is written only when errors are flagged and the log is non-empty; the flag itself
	 * is always recorded for finishAfterAction.
	 */
	public synchronized void setActionThrdFinished(boolean pActionErrs,
			String pErrLog)
	{
		observed("setActionThrdFinished() pActionErrs: " + pActionErrs
				+ " pErrLog: " + pErrLog);

		this.notifyAll();

		if (pActionErrs && (pErrLog != null) && !pErrLog.equals(""))
		{
			BJLogger.addLine("The process reported the following errors: \n"
					+ pErrLog);
		}

		ivActionErrors = pActionErrs;
	}

	/**
	 * Counts are traced only; the progress bar is not updated from them.
	 */
	public void setCount(double pCurCount)
	{
		observed("setCount() pCurCount: " + pCurCount);
	}

	/**
	 * Reveals the spinner if it is hidden and shows the filtered status text.
	 */
	public void setText(String pText)
	{
		observed("setText() pText: " + pText);
		tempMayShowNetworkActivity();
		setStatusText(pText);
	}

	/**
	 * Traced only; the bar's mode and maximum stay as prepareUIforAction set them.
	 */
	public void setupProgBar(boolean pIndeterminate, double pMaxValue)
	{
		observed("setupProgBar() pIndeterminate: " + pIndeterminate
				+ " pMaxValue: " + pMaxValue);
	}

	/**
	 * Shows the spinner and status text and always returns false.
	 */
	public boolean prepareForProgress(boolean pIndtrmnt, String pText)
	{
		observed("prepareForProgress() pIndtrmnt: " + pIndtrmnt + " pText: "
				+ pText);
		tempMayShowNetworkActivity();
		setStatusText(pText); // maybe clear
		return false;
	}

	/**
	 * The percent is traced but not displayed; always returns false.
	 */
	public boolean setStatus(String pText, double pPercent)
	{
		observed("setStatus() pPercent: " + pPercent + " pText: " + pText);
		setStatusText(pText);
		return false;
	}

	/**
	 * Needs both the "SetupAsst.observed" trace switch and TRACE before anything is written.
	 */
	private void observed(String text)
	{
		if (BJLogger.willTrace("SetupAsst.observed"))
			trace(text);
	}

	/**
	 * Null text, or a missing status outlet, leaves the status unchanged.
	 */
	private void setStatusText(String text)
	{
		if (text != null && prgTxtStatus != null)
			prgTxtStatus.setStringValue(statusFilteredText(text));
	}

	/**
	 * Examples: "JRNL:retrieve files" becomes "get files", "JRNL:send x" becomes "send x", and
	 * text without the prefix is returned unchanged.
	 */
	private String statusFilteredText(String text)
	{
		/*
		 * The "JRNL:" prefix is removed, and a following "retrieve " is
		 * changed to "get ".
		 */

		// assume prefix "JRNL:retrieve"
		//
		String prefix = "JRNL:";
		if (text.startsWith(prefix))
		{
			text = text.substring(prefix.length());
			prefix = "retrieve ";
			if (text.startsWith(prefix))
				text = "get " + text.substring(prefix.length());
		}

		return text;
	}

	private void tempMayShowNetworkActivity()
	{
		// Skips the restart when the spinner is already showing.
		if (prgBoxEncl.isHidden())
			tempShowNetworkActivity();
	}

	private void tempShowNetworkActivity()
	{
		// display() forces an immediate redraw, since callers go straight into blocking network
		// calls on this thread.
		prgBoxEncl.setHidden(false);
		prgProgSpinner.setHidden(false);
		prgProgSpinner.setIndeterminate(true);
		prgProgSpinner.setUsesThreadedAnimation(true);
		prgProgSpinner.startAnimation(null);
		prgBoxEncl.display();
	}

	protected void tempHideNetworkActivity()
	{
		// The box is redrawn with the stopped spinner before it is hidden.
		prgProgSpinner.stopAnimation(null);
		prgProgSpinner.setUsesThreadedAnimation(false);
		prgBoxEncl.display();
		prgBoxEncl.setHidden(true);
	}

	/**
	 * Development trace marking a gateway call.
	 */
	private void callCGI(String note)
	{
		// Logs a marker only when DEVMODE is on; no network call happens here.
		if (DEVMODE)
		{
			String text = "## CGI call here: " + note;
			CoreBridge.log(text);
			BJLogger.addLine(text);
		}
	}

	/**
	 * Lazily creates one user-DB gateway and reuses it for the rest of the session.
	 */
	private BJUserDbGateway gateway()
	{
		if (ivDbGtwy == null)
			ivDbGtwy = new BJUserDbGateway(this);

		return ivDbGtwy;
	}

	/*--------------------------------------------------------------------+
	 | For New Trial...
	 +--------------------------------------------------------------------*/

	private int accountInputResult = -1;

	/**
	 * -1 until a validation completes; validateXLoneAcctInputPane sets 0 or 1 for whether a hash
	 * exists, and validateAccountInputPane sets 0 to 3, adding 2 for a forced password reset.
	 */
	protected int accountInputResult()
	{
		return accountInputResult;
	}

	/**
	 * Only standalone mode has a coordinator to preset the path.
	 */
	protected void prepXLoneAcctFields()
	{
		if (ivLonePathnameDelegate != null)
			ivLonePathnameDelegate.presetPath();
	}

	/**
	 * A null field, or null or empty text, yields the fallback.
	 */
	private String safeGetString(NSTextField textField, String fallback)
	{
		if (textField == null)
			return fallback;

		String value = textField.stringValue();
		if (value == null || value.length() == 0)
			return fallback;

		return value;
	}

	protected StrgInfo validateXLoneAcctInput_Local() throws Exception
	{
		accountInputResult = -1;

		StrgInfo info = new StrgInfo();
		info.strgAcct = safeGetString(addedTxtAcctCompID, "");
		info.strgPass = safeGetString(txtAcctPassword, "");
		info.strgPath = safeGetString(lonePathname, "");
		// Relies on standalone mode, the only case in which ivLonePathnameDelegate exists.
		info.strgType = ivLonePathnameDelegate.safeStorageType("");

		validateSimpleText(info.strgType, "Storage service",
				"Storage Account Information problem.");

		String errTitle = info.errTitle();
		validateSimpleText(info.strgAcct, BJConfig.words().username(), errTitle);

		// A username with "@" is rejected, quoting it from the "@" onward, e.g. "bob@host" reports
		// "@host".
		int at = info.strgAcct.indexOf('@');
		if (at >= 0)
		{
			String name = BJConfig.words().username();
			String bad = info.strgAcct.substring(at);
			throw alertable(errTitle, "You must enter a "
					+ name + " without '" + bad + "'.");
		}

		validateSimpleText(info.strgPass, BJConfig.words().userpass(), errTitle);

		// strip removable '/'
		info.strgPath = PathUtil.canonicalUnslashed(info.strgPath);

		// For S3 the path must be bucket/path with a non-empty bucket, e.g. "mybucket/backups/mac"
		// gives bucket "mybucket" and path "backups/mac"; text with no slash gives -1 and is
		// rejected.
		if ("S3".equalsIgnoreCase(info.strgType))
		{
			at = info.strgPath.indexOf('/');
			if (at <= 0)
				throw alertable(errTitle,
						"The S3 service requires bucketname/pathname.");

			info.strgBucket = info.strgPath.substring(0, at);
			info.strgPath = PathUtil.canonicalUnslashed(info.strgPath
					.substring(at + 1));

			// The coordinator returns null for an acceptable bucket name, otherwise the reason
			// text.
			String reason = ivLonePathnameDelegate
					.simpleBucketOK(info.strgBucket);
			if (reason != null)
				throw alertable(errTitle, "Invalid bucket name: "
						+ info.strgBucket + "\n " + reason);
		}

		// The path is checked after the S3 split, so it is the remainder after the bucket that
		// must be present.
		validateSimpleText(info.strgPath, "Pathname", errTitle);

		BJLogger.addTrace("xlone.setup", "strgType: " + info.strgType
				+ ", strgAcct: " + info.strgAcct);
		// The password is traced only in masked form.
		BJLogger.addTrace("xlone.setup", "strgPass: " + masked(info.strgPass));
		BJLogger.addTrace("xlone.setup", "strgPath: " + info.strgPath
				+ ", strgBucket: " + info.strgBucket);

		return info;
	}

	/**
	 * Local checks throw before the spinner shows; the remote result lands in accountInputResult,
	 * and the spinner is hidden on every outcome.
	 */
	protected void validateXLoneAcctInputPane() throws Exception
	{
		accountInputResult = -1;

		StrgInfo info = validateXLoneAcctInput_Local();

		// TBD transfer remote ops to back-end-controller?

		try
		{
			setStatusText("Checking Account...");
			tempShowNetworkActivity();

			int allocGB = 5;
			// The allocation passed on and stored through setStrgAvail is 10.
			allocGB = 10;

			accountInputResult = validXLoneInfo(info, allocGB);
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Caught in validateXLoneAcctInputPane()");
			throw e;
		}
		finally
		{
			tempHideNetworkActivity();
		}
	}

	/**
	 * Stores storage settings as aux prefs, the password through auxPutWrapped, then fills the
	 * account fields so the storage type serves as account id and the storage account as computer
	 * id. After writing a test to remote storage and saving, it returns 1 if a hash exists on the
	 * server, else 0.
	 */
	private int validXLoneInfo(StrgInfo info, int allocGB) throws Exception
	{
		String errTitle = info.errTitle();
		BJdbPrefs prefs = BJSettingsDB.sharedPrefs();
		if (prefs == null)
		{
			BJLogger
					.addLine("validXLoneInfo() could not obtain Prefs record.");
			throw alertable(errTitle, "Serious Error validating "
					+ "storage account info (null Prefs)");
		}

		prefs.auxPut("~strgType", info.strgType);
		prefs.auxPut("~strgAcct", info.strgAcct);
		prefs.auxPutWrapped("~strgPass", info.strgPass);
		prefs.auxPut("~strgPath", info.strgPath);
		prefs.auxPut("~strgBucket", info.strgBucket);

		// bogus user info to store in Prefs
		try
		{
			// Placeholder values; ivAcctId and ivCompId are overwritten just below, while
			// ivAcctPswd and ivCompPswd keep these for savePrefs.
			ivAcctId = "NA";
			prefs.setAccAcctID(ivAcctId);
			ivAcctPswd = "NAX";
			ivCompId = "NU";
			ivCompPswd = "NUX";

			// allows old writeTestRemote() to sync
			ivAcctId = info.strgType;
			prefs.setAccAcctID(ivAcctId);
			ivCompId = info.strgAcct;

			// univ sync key
			ivRealmId = 405;

			// The realm id is fixed here instead of coming from a server, and an email address is
			// set directly.
			prefs.setEncRealmId(ivRealmId);
			String userEmail = "storage.user@mail.example";
			if (userEmail != null)
			{
				ivEmailFromServer = userEmail;
				prefs.setEmailToAddress(userEmail);
			}

			prefs.setAccPswd("");
			prefs.setAccCompID(ivCompId);
			prefs.setAccCompIDPswd(ivCompPswd);
			prefs.setStatusAcctInfo((short) 1);

			prefs.setStrgAvail(allocGB);
		}
		catch (Exception e)
		{
			BJLogger
					.addLine("Exception while attempting to initialize Preferences in vx(): "
							+ e.getMessage());

			throw new Exception(errTitle, e);
		}

		// Write a test to the remote storage.
		writeTestRemoteStorage(""+info.strgType + " ");

		// Reached only after the remote test write returns; that write receives the storage type
		// plus a space as its failure prefix.
		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in vx().");
			throw new Exception(
					errTitle,
					new Throwable(
							"Preferences could not be saved to disk in vx()."));
		}

		if (checkIfHashExists())
			return 1;
		else
			return 0;
	}

	/**
	 * Also replaces ivBackEnd, built with the same arguments as in checkIfHashExists.
	 */
	private void writeTestRemoteStorage(String strgFailPrefix) throws Exception
	{
		ivBackEnd = new BJBackEndController(8,
				"", this, false, true);
		ivBackEnd.setAllowPassphraseAlert(false);
		ivBackEnd.writeTestToSyncServer(strgFailPrefix);
	}

	/*--------------------------------------------------------------------+
	 | For Account Info...
	 +--------------------------------------------------------------------*/
	protected void validateAccountInputPane() throws Exception
	{
		// Example: a server that already holds a hash (1) plus a forced reset (2) gives 3.
		accountInputResult = -1;
		int result = validateNewAccountPane();
		if (ivDbGtwy != null && ivDbGtwy.getForcePswdReset())
			result += 2;

		trace(".....result value: " + result);
		accountInputResult = result;
	}

	/**
	 * All three fields are required; the remote check runs under the spinner and returns 1 when
	 * the sync server already has a hash.
	 */
	private int validateNewAccountPane() throws Exception
	{
		String errTitle = "User Information problem.";

		String acctID = txtAcctAcctID.stringValue();
		String compID = addedTxtAcctCompID.stringValue();
		String compIDpass = txtAcctPassword.stringValue();

		validateSimpleText(acctID, "Account ID", errTitle);
		validateSimpleText(compID, BJConfig.words().username(), errTitle);
		validateSimpleText(compIDpass, BJConfig.words().userpass(), errTitle);

		callCGI("Gateway validate acctID, compID, "
				+ "compIDpass; returning encryption-key NEW or EXISTS");

		int returnValue = 0;
		try
		{
			setStatusText("Checking Account...");
			tempShowNetworkActivity();
			if (callCGIvalidateCompIdGetCryptoIsSet(errTitle, acctID, compID,
					compIDpass))
				returnValue = 1;
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Caught in validateNewAccountPane()");
			throw e;
		}
		finally
		{
			tempHideNetworkActivity();
		}

		return returnValue;
	}

	/**
	 * A gateway failure is rethrown as an alert with its message. On success the account id is
	 * stored and the computer id, password and realm are kept for savePrefs; the server email is
	 * stored when present, and the allocation comes from the server. After a disk save it returns
	 * the checkIfHashExists result.
	 */
	private boolean callCGIvalidateCompIdGetCryptoIsSet(String lvErrTitle,
			String lvAcctId, String lvCompId, String lvCompPswd)
			throws Exception

	{
		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if (lvPrefsRec == null)
		{
			BJLogger
					.addLine("validateCompInfoPanelExisting() could not obtain Prefs record.");
			throw alertable(lvErrTitle,
					"Serious Error configuring Encryption (null Prefs)");
		}

		BJDplyRealm lvRealm = null;
		try
		{
			lvRealm = gateway().validateCompIdGetCrypto(lvAcctId, lvCompId,
					lvCompPswd);
		}
		catch (Exception e)
		{
			throw alertable(lvErrTitle, e.getMessage());
		}

		try
		{
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			ivAcctId = lvAcctId;
			lvPrefs.setAccAcctID(ivAcctId);
			// The account password is emptied here and in prefs; only the computer password is
			// kept.
			ivAcctPswd = "";
			ivCompId = lvCompId;
			ivCompPswd = lvCompPswd;
			ivRealmId = lvRealm.getUniqueId();
			lvPrefs.setEncRealmId(ivRealmId);
			String userEmail = gateway().getUserEmailFromServer();
			if (userEmail != null)
			{
				ivEmailFromServer = userEmail;
				lvPrefs.setEmailToAddress(userEmail);
			}

			lvPrefs.setAccPswd("");
			lvPrefs.setAccCompID(ivCompId);
			lvPrefs.setAccCompIDPswd(ivCompPswd);
			lvPrefs.setStatusAcctInfo((short) 1);

			lvPrefs.setStrgAvail(gateway().getCompIdAllocGBFromServer());
		}
		catch (Exception e)
		{
			BJLogger
					.addLine("Exception while attempting to set Preferences in validateCompInfoPanelExisting():  "
							+ e.getMessage());
			throw alertable(lvErrTitle, e.getMessage());
		}

		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger
					.addLine("Preferences could not be saved to disk in validateCompInfoPanelExisting().");
			throw new Exception(
					lvErrTitle,
					new Throwable(
							"Preferences could not be saved to disk in validateCompInfoPanelExisting()."));
		}

		boolean lvHasSyncServerInfo = checkIfHashExists();

		return lvHasSyncServerInfo;
	}

	/*--------------------------------------------------------------------+
	 | For New Encrypt
	 +--------------------------------------------------------------------*/

	private AlertSheet marginalEncryptSheet;

	/**
	 * Passphrase and hint chosen in either encrypt pane; savePrefs uses them again for setup
	 * states 0 and 1.
	 */
	private String ivCryptPhrase = "";
	private String ivCryptHint = "";

	/**
	 * True after the new-passphrase pane and false after the existing one; it picks the conclusion
	 * view.
	 */
	private boolean useNewConclusion;

	/**
	 * Clears the stored phrase and hint as well as every passphrase and hint field.
	 */
	private void resetCryptoFields()
	{
		ivCryptPhrase = "";
		ivCryptHint = "";
		resetTextField(addedTxtNewEncrypt1);
		resetTextField(addedTxtNewEncrypt2);
		resetTextField(addedTxtNewEncryptHint);
		resetTextField(addedTxtExistsEncrypt);
		resetTextField(addedTxtExistsHint);
	}

	private void resetTextField(NSTextField textField)
	{
		if (textField != null)
			textField.setStringValue("");
	}

	/**
	 * Explanatory sheet shown each time the new-passphrase pane opens.
	 */
	private void beginEncryptSheet1()
	{
		String title = "Encryption Setup";
		String body = "You are now required to create a unique Encryption Passphrase"
				+ " (known only to you) that will be used to encrypt all of"
				+ " your files before they are transferred to the remote"
				+ " storage servers.\n\nIt is important that you take some time to"
				+ " create and then document a strong passphrase"
				+ " to protect your information."
				+ "  Once the encryption key is generated, it remains in effect"
				+ " for all files backed up and recovered for this "
				+ BJConfig.words().username() + ".";

		beginAlertSheet(title, body, "OK");
	}

	/**
	 * Clears fields and recomputes Next from the score of an empty passphrase, then shows the pane
	 * with focus in the first field and opens the explanatory sheet.
	 */
	protected void prepViewNewEncrypt(String panelTitle)
	{
		trace("prepViewNewEncrypt()");

		resetCryptoFields();
		setControlsForPassphrase("");

		useNewConclusion = true;
		prepView(panelTitle, addedViewNewEncrypt, addedTxtNewEncrypt1);
		beginEncryptSheet1();
	}

	/**
	 * Each edit rescales the meter and revokes any earlier "Allow" on the marginal sheet.
	 */
	protected void passphraseDidChange(String passphrase) throws Exception
	{
		setControlsForPassphrase(passphrase);
		marginalEncryptSheet.didAllow = false;
	}

	/**
	 * Without the meter outlet, Next is left unchanged. Next is enabled only when the score is
	 * strictly above the critical value; an equal score is not enough.
	 */
	private void setControlsForPassphrase(String passphrase)
	{
		if (this.addedLevelStrength == null)
			return;

		addedLevelStrength.setIntValue(PasswordCheck.calcScore(passphrase));
		boolean canContinue = (addedLevelStrength.doubleValue() > addedLevelStrength
				.criticalValue());

		btnNext.setEnabled(canContinue);
	}

	/**
	 * Checks in order: both present, equal, at least 8 characters, and a hint that does not
	 * contain the phrase case-insensitively, e.g. phrase "Secret123" with hint "my secret123 word"
	 * is rejected. It then sets up encryption locally, marks the compId status and saves.
	 */
	protected void validateNewEncryptPane() throws Exception
	{
		String errTitle = "Passphrase problem";
		String remedy = "\n\nThe passphrases must be entered exactly "
				+ "the same and contain at least 8 characters.";

		String phrase1 = addedTxtNewEncrypt1.stringValue();
		String phrase2 = addedTxtNewEncrypt2.stringValue();
		String hint = addedTxtNewEncryptHint.stringValue();

		if (phrase1 == null || phrase2 == null)
			throw alertable(errTitle, "One of the passphrases was empty.",
					remedy);

		if (!phrase1.equals(phrase2))
			throw alertable(errTitle, "The two passphrases " + "entered do not match.",
					remedy);

		if (phrase1.length() < 8)
			throw alertable(errTitle, "The passphrase must "
					+ "be at least 8 characters.", remedy);

		if (hint != null && hint.toLowerCase().indexOf(phrase1.toLowerCase()) >= 0)
		{
			throw alertable(errTitle, "The hint must not contain "
					+ "the pass phrase.", remedy);
		}

		ivCryptPhrase = phrase1;
		// The hint is stored trimmed; the phrase is stored exactly as typed.
		ivCryptHint = hint.trim();

		callCGI("Gateway validateOrSetCryptoForRealm");

		if (!BJSettingsDB.setupEncryption(ivCryptPhrase, ivCryptHint))
		{
			BJLogger
					.addLine("An error occurred while setting up the Encryption keys.  "
							+ BJConstants.bjkPleaseContactSupportToReportProblem());

			throw alertable(errTitle, "Serious Error configuring Encryption"
					+ " (null Prefs)");
		}

		try
		{
			BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
			lvPrefs.setStatusCompIdInfo((short) 1);
		}
		catch (Exception e)
		{
			BJLogger
					.addLine("Exception while attempting to set Preferences in validateNewEncryptPane():  "
							+ e.getMessage());
			throw alertable(errTitle, e.getMessage());
		}

		if (!BJSettingsDB.saveToDisk())
		{
			throw alertableWithLogging(errTitle,
					"Preferences could not be saved to disk in validateNewEncryptPane().");
		}
	}

	/**
	 * Quit and Next are always enabled; only Back depends on the argument.
	 */
	protected void buttonsEnabledWithBack(boolean backBtnEnabled)
	{
		btnPrev.setEnabled(backBtnEnabled);
		btnQuit.setEnabled(true);
		btnNext.setEnabled(true);
	}

	/**
	 * Used once a step can no longer be undone.
	 */
	protected void buttonsNoGoingBack()
	{
		buttonsEnabledWithBack(false);
	}

	/**
	 * Final pane: Back and Quit are disabled and Next is retitled "Done".
	 */
	protected void buttonsDone()
	{
		// check this for trial user case
		btnPrev.setEnabled(false);
		btnQuit.setEnabled(false);
		btnNext.setEnabled(true);
		btnNext.setTitle("Done");
	}

	/*--------------------------------------------------------------------+
	 | For Trial...
	 +--------------------------------------------------------------------*/
	protected void prepViewIntro(String panelTitle)
	{
		// Next is enabled only once intro row 0 or 1 is chosen.
		btnNext.setEnabled(isRadTrialSelected());
		prepView(panelTitle, auxViewAcctIntro);
	}

	/**
	 * Returns the selected row of the intro radio buttons.
	 */
	protected int accountIntroType() throws Exception
	{
		int index = radTrialCreateAcct.selectedRow();
		// -1 means no selection, which awakeFromNib allows; it is reported as an internal-state
		// error.
		if (index < 0)
		{
			throw alertable("Illegal Internal State", "No radio button chosen.");
		}
		return index;
	}

	/**
	 * Shows the gathered account and computer ids, clears the three password fields and focuses
	 * the current-password field.
	 */
	protected void prepViewPasswordReset(String panelTitle)
	{
		trace("prepViewPasswordReset()");

		txtCompChngPswdAcctId.setStringValue(ivAcctId);
		txtCompChngPswdCompId.setStringValue(ivCompId);
		resetTextField(txtCompChngPswdCur);
		resetTextField(txtCompChngPswdNew1);
		resetTextField(txtCompChngPswdNew2);
		prepView(panelTitle, auxViewCompChngPswd, txtCompChngPswdCur);
	}

	/**
	 * Length is checked before equality, so a short mismatched password reports the length
	 * problem.
	 */
	protected void validatePasswordResetPane() throws Exception
	{
		String errTitle = "Password problem.";
		String remedy = "\n\nThe passwords must be entered exactly "
				+ "the same and contain at least 8 characters.";

		String curPassword = txtCompChngPswdCur.stringValue();
		String newPassword = txtCompChngPswdNew1.stringValue();

		validateSimpleText(curPassword, "Current Password", errTitle);
		validateSimpleText(newPassword, "New Password", errTitle);

		if (newPassword.length() < 8)
			throw alertable(errTitle,
					"The New Password must be at least 8 characters.", remedy);

		if (!newPassword.equals(txtCompChngPswdNew2.stringValue()))
			throw alertable(errTitle, "The two passwords entered do not match.",
					remedy);

		trace("..cur pass: " + masked(curPassword));
		trace("..new pass: " + masked(newPassword));

		callCGI("Gateway change password");

		try
		{
			setStatusText("Changing Password...");
			tempShowNetworkActivity();
			performPasswordReset(errTitle, curPassword, newPassword);
		}
		finally
		{
			tempHideNetworkActivity();
		}
	}

	/**
	 * Uses the ids stored in prefs, not the fields. A gateway failure is wrapped with the title;
	 * on success the new password becomes ivCompPswd and the prefs value, the status is marked and
	 * prefs are saved.
	 */
	private void performPasswordReset(String errTitle, String curPassword,
			String newPassword) throws Exception
	{
		trace("performPasswordReset()");

		BJdbPrefs localPrefs = BJSettingsDB.sharedPrefs();
		if (localPrefs == null)
			throw alertable(errTitle, "Serious Error preparing passwords"
					+ " (null Prefs)");

		try
		{
			String acctId = localPrefs.getAccAcctID();
			String compId = localPrefs.getAccCompID();

			gateway().changeCompIdPswd(acctId, compId, curPassword, newPassword);
		}
		catch (Exception e)
		{
			throw new Exception(errTitle, e);
		}

		try
		{
			localPrefs = BJSettingsDB.sharedPrefs();
			ivCompPswd = newPassword;
			localPrefs.setAccCompIDPswd(ivCompPswd);
			localPrefs.setStatusCompIdInfo((short) 1);
		}
		catch (Exception e)
		{
			BJLogger
					.addException(e,
						"Exception while attempting to set Preferences in performPasswordReset()");

			throw new Exception(errTitle, e);
		}

		if (!BJSettingsDB.saveToDisk())
		{
			String msg = "Preferences could not be saved to "
					+ "disk in performPasswordReset().";
			BJLogger.addLine(msg);
			throw alertable(errTitle, msg);
		}
	}

	/**
	 * The check type is 0, or 10 when BJHttpPOSTer.isAlone(). In the labeled block, updateType 2
	 * breaks out to the forced-quit alert, any other value returns normally, and exceptions become
	 * an alert; the finally hides the spinner on all three paths.
	 */
	protected void validateVersion() throws Exception
	{
		trace("validateVersion()");

		int pCheckType = 0;
		if (BJHttpPOSTer.isAlone())
		{
			pCheckType += 10;
		}

		versionCheck:
		{
			try
			{
				setStatusText("Checking Version");
				AutoUpdater lvUpdater = CoreBridge.bridge().createAutoUpdater();
				int updateType = lvUpdater.performCheck(this, pCheckType);
				trace("validateVersion() updateType: " + updateType);

				// 2: an update is required
				if (updateType == 2)
				{
					break versionCheck;
				}
			}
			catch (Exception e)
			{
				BJLogger.addException(e, "Exception checking for software updates");
				String title = "Version Check problem";
				String message = "An error occurred while checking for software "
								+ "updates. Please see log for more details.";

				throw alertable(title, message);
			}
			finally
			{
				tempHideNetworkActivity();
			}
			return;
		}

		BJLogger.addLine("Software update required.");

		// The alert offers only "Quit", and the application terminates whatever the result.
		int alertResult = NSAlertPanel
				.runCriticalAlert("New Version Required!",
						"This is an old version and must be upgraded before continuing.",
						"Quit", null, null);
		trace("validateVersion() alertResult: " + alertResult);

		NSApplication.sharedApplication().terminate(this);
	}

	/**
	 * Shows the conclusion that matches the encrypt pane last used, with the buttons in their done
	 * state.
	 */
	protected void prepViewConclusion(String panelTitle)
	{
		trace("prepViewConclusion()");

		buttonsDone();
		if (useNewConclusion)
			prepView(panelTitle, auxViewAcctConclusionNew);
		else
			prepView(panelTitle, auxViewAcctConclusion);
	}

	private void beginConclusionSheet1()
	{
		String title = "Encryption Warning";
		String body = "Please take a moment to ensure "
				+ "that you have accurately and safely documented " +
				"the passphrase you just entered.\n\n"
				+ "You will be required to validate it "
				+ "when you convert your Free Trial into a Subscription. If you"
				+ " can't confirm it at that time, you will be required to simply"
				+ " create a new "
				+ BJConfig.words().username() + ".";

		beginAlertSheet(title, body, "OK");
	}

	/*--------------------------------------------------------------------+
	 | For Existing Encrypt
	 +--------------------------------------------------------------------*/
	private boolean doesCryptoReset = true;

	/**
	 * When a reset is due, the hint from the last back-end retrieval is loaded but hidden until
	 * Show Hint is pressed; after a rebuild the entries are kept instead.
	 */
	protected void prepViewExistsEncrypt(String panelTitle)
	{
		trace("prepViewExistsEncrypt()");

		addedTxtExistsEncrypt.setEnabled(true);
		if (doesCryptoReset)
		{
			resetCryptoFields();
			if (addedTxtExistsHint != null)
			{
				if (ivBackEnd != null && ivBackEnd.getHint() != null)
					addedTxtExistsHint.setStringValue(ivBackEnd.getHint());

				addedTxtExistsHint.setHidden(true);
			}
		}

		// next time, reset crypto again
		doesCryptoReset = true;
		useNewConclusion = false;
		prepView(panelTitle, addedViewExistsEncrypt, addedTxtExistsEncrypt);
	}

	/**
	 * Null-tolerant toggle of the existing-passphrase field and its hint button.
	 */
	protected void enableEncryptControls(boolean enabled)
	{
		if (addedTxtExistsEncrypt != null)
			addedTxtExistsEncrypt.setEnabled(enabled);
		if (addedBtnShowHint != null)
			addedBtnShowHint.setEnabled(enabled);
	}

	/**
	 * Reveals the server hint placed in the hidden field by prepViewExistsEncrypt.
	 */
	public void pshShowHintExists(NSButton sender)
	{
		trace("pshShowHintExists() called.");
		if (addedTxtExistsHint != null)
			addedTxtExistsHint.setHidden(false);
	}

	/*--------------------------------------------------------------------+
	 | For Rebuild...
	 +--------------------------------------------------------------------*/

	protected void prepRebuildEnter()
	{
		// All three buttons stay disabled while the rebuild runs; notifyRebuildListFinished moves
		// the engine on, and the next existing-passphrase pane keeps its entries.
		trace("prepRebuildEnter() called.");
		doesCryptoReset = false;

		btnPrev.setEnabled(false);
		btnQuit.setEnabled(false);
		btnNext.setEnabled(false);

		tempMayShowNetworkActivity();
		startRebuild();
	}

	/**
	 * Restores the buttons and hides the spinner when the rebuild pane is left.
	 */
	protected void prepRebuildExit()
	{
		trace("prepRebuildExit() called.");
		btnPrev.setEnabled(true);
		btnQuit.setEnabled(true);
		btnNext.setEnabled(true);

		tempHideNetworkActivity();
	}

	/**
	 * The hint is read from the hidden hint field filled from the server, trimmed; only an empty
	 * phrase is rejected locally.
	 */
	protected void validateExistsEncryptPane() throws Exception
	{
		trace("validateExistsEncryptPane()");

		String errTitle = "Passphrase problem";
		String phrase = addedTxtExistsEncrypt.stringValue();

		if (phrase == null || phrase.length() == 0)
			throw alertable(errTitle, "The passphrase must not be empty.");

		ivCryptPhrase = phrase;
		ivCryptHint = addedTxtExistsHint.stringValue().trim();
		callCGI("from validateExistsEncryptPane");

		try
		{
			setStatusText("Checking Encryption");
			validateExistsEncryptBasic(errTitle);
		}
		finally
		{
			tempHideNetworkActivity();
		}
	}

	/**
	 * Fetches a fresh hash from the server and hashes the typed phrase with the remote hash as
	 * second argument. On a match it sets up existing encryption, pulls settings, marks the compId
	 * status and saves; a mismatch gives the case-sensitivity message.
	 */
	private void validateExistsEncryptBasic(String errTitle) throws Exception
	{
		if (!checkIfHashExists())
		{
			throw alertableWithLogging(errTitle,
					"An error occurred while retrieving the encryption info."
							+ "  See Log for details.");
		}

		String remoteHash = ivBackEnd.getHash();
		String localHash = BJSettingsDB.sharedPrefs().calcPhraseHash(
				ivCryptPhrase, remoteHash);

		if (localHash.equals(remoteHash))
		{
			if (!BJSettingsDB.setupExistingEncryption(ivCryptPhrase,
					ivCryptHint, remoteHash))
			{
				throw alertableWithLogging(errTitle,
						"An error occurred while setting up the "
								+ "Encryption keys.  "
								+ BJConstants
										.bjkPleaseContactSupportToReportProblem());
			}

			if (!ivBackEnd.retrieveAndConfigBJSettings())
			{
				throw alertableWithLogging(errTitle,
						"An error occurred while retrieving the "
								+ "settings.  See Log for details.");
			}

			try
			{
				// stamp encryption info
				BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
				lvPrefs.setStatusCompIdInfo((short) 1);

				if (!BJSettingsDB.saveToDisk())
				{
					throw new Exception(
							"Preferences could not be saved to disk in "
									+ "validateExistsEncryptBasic().");
				}

				trace("settings saved");
			}
			catch (Exception e)
			{
				BJLogger.addException(e,
						"Exception while attempting to set Preferences");
				throw new Exception(errTitle, e);
			}
		}
		else
		{
			throw alertable(errTitle, "This passphrase does not match"
					+ " the original one used to encrypt your files."
					+ "\n\nThe passphrase is case-sensitive and must"
					+ " be entered exactly the same as the original," +
					" including any punctuation you used.");
		}
	}

	/*---------------------------------------------------------------------------+
	 | For something...
	 +---------------------------------------------------------------------------*/

	public void clkSendConfEmails(NSButton sender)
	{
		// Button action that only logs.
		CoreBridge.log("clkSendConfEmails() called with no action.");
	}

	/**
	 * Button action that only logs.
	 */
	public void pickDplymntRealm(NSButton sender)
	{
		CoreBridge.log("pickDplymntRealm() called with no action.");
	}

	/*--------------------------------------------------------------------+
	 | For Radio Selection...
	 +--------------------------------------------------------------------*/
	protected void clkIntroRadioBtn(NSButton sender)
	{
		// Re-evaluates Next on each radio click.
		trace("clkIntroRadioBtn() called.");
		btnNext.setEnabled(isRadTrialSelected());
	}

	/**
	 * Rows 0 and 1 count as a choice; no selection (-1) or any other row does not.
	 */
	private boolean isRadTrialSelected()
	{
		return radTrialCreateAcct.selectedRow() == 0
				|| radTrialCreateAcct.selectedRow() == 1;
	}

	/*--------------------------------------------------------------------+
	 | Web-based Registration...
	 +--------------------------------------------------------------------*/

	private BJTrialPortalGateway ivTrialPortalGtwy = new BJTrialPortalGateway(this);
	/**
	 * False until the portal first rejects the email; the next Next press then retries with
	 * duplicates allowed. resetTrialRequestInputValues clears it.
	 */
	private boolean allowDuplicateEmailsForSheet;

	private static final String EMAIL_VALIDATION_REGEX = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

	private Pattern emailPattern;

	/**
	 * Clears the duplicate-email allowance so a fresh request starts with the first-rejection
	 * warning.
	 */
	protected void resetTrialRequestInputValues()
	{
		allowDuplicateEmailsForSheet = false;
	}

	protected void validateTrialRequestInputPane() throws Exception
	{
		String errTitle = "Account Creation warning";
		String emailOrig = txtTrialRqstEmailOrig.stringValue();
		String emailVrfy = txtTrialRqstEmailVrfy.stringValue();
		String promoCode = txtTrialRqstPromoCode.stringValue();

		validateSimpleText(emailOrig, "Email Address", errTitle);
		validateSimpleText(emailVrfy, "Verify Email", errTitle);

		emailOrig = emailOrig.trim().toLowerCase();
		emailVrfy = emailVrfy.trim().toLowerCase();

		if (!emailOrig.equals(emailVrfy))
			throw alertable(errTitle, "Email addresses must match to continue.");

		validXEmailAddress(emailOrig, "Email Address", errTitle);

		try
		{
			setStatusText("Creating Account...");
			tempShowNetworkActivity();

			validXEmailConfirmWithSheet(errTitle, emailOrig, emailVrfy,
					promoCode);
		}
		finally
		{
			tempHideNetworkActivity();
		}
	}

	/**
	 * Two-press flow: the first BJExplainableException sets the allow flag and throws an alert
	 * saying the user may Continue; the next call retries with duplicates allowed, and a second
	 * such exception is shown as the portal response. ProtocolException text is mapped through
	 * Alerting.registrationMessage, and anything else is wrapped with the title.
	 */
	private void validXEmailConfirmWithSheet(String errTitle,
			String emailOrig, String emailVrfy, String promoCode) throws Exception
	{
		try
		{
			ivTrialPortalGtwy.trialCreateAccount(emailOrig, emailVrfy,
				promoCode, allowDuplicateEmailsForSheet);

			return;
		}
		catch (BJExplainableException e)
		{
			if (allowDuplicateEmailsForSheet)
			{
				throw alertable(errTitle, "Response from Portal: "
						+ e.getMessage());
			}

			allowDuplicateEmailsForSheet = true;

			trace("-- ALLOWING trial-account duplicate email");

			String msg = "There is already an active account " +
					"using the email address of '"
					+ emailOrig + "'."
					+ " You can still Continue or, click Go Back and choose 'Already have an Account' to"
					+ " enter your existing Account and "
					+ BJConfig.words().username()
					+ " information.";

			throw alertable(errTitle, msg);
		}
		catch (ProtocolException e)
		{
			throw alertable(errTitle,
					Alerting.registrationMessage(e.getMessage()));
		}
		catch (Exception e)
		{
			throw new Exception(errTitle, e);
		}
	}

	/**
	 * Alert-based variant: at most two attempts; a Cancel on the duplicate alert throws
	 * StopException, and a second rejection is shown as the portal response.
	 */
	@SuppressWarnings("unused")
	private void validXEmailConfirmWithAlert(String errTitle,
			String emailOrig, String emailVrfy, String promoCode)
			throws Exception
	{
		boolean allowDuplicateEmails = false;

		for ( ;; )
		{
			try
			{
				ivTrialPortalGtwy.trialCreateAccount(emailOrig, emailVrfy,
					promoCode, allowDuplicateEmails);

				return;
			}
			catch (BJExplainableException e)
			{
				if (allowDuplicateEmails)
				{
					throw alertable(errTitle, "Response from Portal: "
							+ e.getMessage());
				}

				if (!validXEmailPresentAlert(errTitle, emailOrig))
					throw new StopException("Denied trial-account duplicate emails");

				allowDuplicateEmails = true;
				trace("-- ALLOWING trial-account duplicate email");
			}
			catch (ProtocolException e)
			{
				throw alertable(errTitle,
						Alerting.registrationMessage(e.getMessage()));
			}
			catch (Exception e)
			{
				throw new Exception(errTitle, e);
			}
		}
	}

	private boolean validXEmailPresentAlert(String errTitle, String emailOrig)
	{
		// The spinner is hidden before the blocking alert; true only when the default "Continue"
		// is chosen.
		tempHideNetworkActivity();

		String msg = "There is already an active account " +
				"using the email address '"
				+ emailOrig
				+ "'."
				+ " Are you sure you wish to Continue with your request for a new Free Trial"
				+ " Activation Code?"
				+ "\n\nYou may instead be attempting to re-install "
				+ BJConfig.appName()
				+ " on this Macintosh."
				+ " If so, please Cancel, click Go Back and choose 'Already have an Account'.";

		int alertResult = NSAlertPanel.runCriticalAlert(errTitle, msg,
				"Continue", "Cancel", null);

		return alertResult == NSAlertPanel.DefaultReturn;
	}

	/**
	 * Rejects null, then anything over 200 characters, then a pattern mismatch; the pattern is
	 * compiled once and reused.
	 */
	private void validXEmailAddress(String email, String whatName,
			String errTitle) throws Exception
	{
		if (email == null)
			throw alertable(errTitle, whatName + " cannot be null.");

		if (email.length() > 200)
			throw alertable(errTitle, whatName + " is too long.");

		try
		{
			if (emailPattern == null)
			{
				emailPattern = Pattern.compile(EMAIL_VALIDATION_REGEX);
			}
		}
		catch (Exception e)
		{
			throw alertable(errTitle, "Internal email regex error.");
		}

		if (!emailPattern.matcher(email).matches())
		{
			throw alertable(errTitle, whatName
					+ " does not appear to be valid.");
		}
	}

	/**
	 * Once activation succeeds, Back is disabled before the account check runs, so even a failing
	 * account check leaves Back off.
	 */
	protected void validateTrialActivateInputPane() throws Exception
	{
		validateTrialActivatePane();
		buttonsNoGoingBack();

		validateAccountInputPane();
	}

	private void validateTrialActivatePane() throws Exception
	{
		String errTitle = "Account Activation problem";
		String activationCode = txtTrialActvnCode.stringValue();
		String pswdOrig = txtTrialActvnPswdOrig.stringValue();
		String pswdVrfy = txtTrialActvnPswdVrfy.stringValue();
		// The placeholder country has tag -1, rejected below.
		int countryCode = popTrialActvnCountry.selectedTag();

		validateSimpleText(activationCode, "Activation Code", errTitle);
		validateSimpleText(pswdOrig, "Create Password", errTitle);
		validateSimpleText(pswdVrfy, "Verify Password", errTitle);

		// TBD: clean up so that this input is filtered (as Verify Email)

		if (activationCode.length() < ACTVN_LEN)
			throw alertable(errTitle, Alerting.activationMessage(
					"Invalid-activation-len", null));

		if (pswdOrig.length() < 8)
			throw alertable(errTitle, "Password must be at least 8 characters.");

		if (!pswdOrig.equals(pswdVrfy))
			throw alertable(errTitle, "Passwords must match to continue.");

		if (countryCode < 0)
			throw alertable(errTitle, "You must choose a country.");

		try
		{
			setStatusText("Activating Account...");
			tempShowNetworkActivity();

			// Declared outside the inner try so a ProtocolException message can mention the email;
			// it stays null if fetching the email itself failed.
			String trialEmail = null;
			try
			{
				trialEmail = ivTrialPortalGtwy.getTrialEmailFromServer();
				String strCountryCode = String.valueOf(countryCode);
				ivTrialPortalGtwy.trialActivateAccount(trialEmail,
						activationCode, pswdOrig, pswdVrfy, strCountryCode);
			}
			catch (ProtocolException e)
			{
				throw alertable(errTitle, Alerting.activationMessage(e
						.getMessage(), trialEmail));
			}
			catch (Exception e)
			{
				throw new Exception(errTitle, e);
			}

			// The assigned ids appear on the success pane and are copied with the password into
			// the account pane's fields, where validateAccountInputPane reads them.
			txtTrialAcctIdAssigned.setStringValue(ivTrialPortalGtwy
					.getTrialAccountId());
			txtTrialCompIdAssigned.setStringValue(ivTrialPortalGtwy
					.getTrialCompId());

			// Store activation results into sub-sequent pane.
			txtAcctAcctID.setStringValue(ivTrialPortalGtwy.getTrialAccountId());
			addedTxtAcctCompID.setStringValue(ivTrialPortalGtwy.getTrialCompId());
			txtAcctPassword.setStringValue(pswdOrig);

		}
		finally
		{
			tempHideNetworkActivity();
		}
	}
}
