package com.bj5.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.localsettings.SetUpHome;
import com.bj5.sess.backend.StorageServers;
import com.bj5.sess.bu.BJBackupRunTest;
import com.bj5.standin.account.AccountStandIn;

/**
 * A2, A3, A4, A9, A10, A12: the app's windows played by BJAppDriver through BJAppMain (each start in its own
 * process, see BJAppMainTest.start), as a new user against the account server's stand-in (computer comp-ftp of its
 * sample) and the storage servers.
 */
public class BJAppWindowsTest {
	/**
	 * Holds the home set up by the assistant, which every home() copy starts from.
	 */
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();
	/**
	 * Gives each test its own folders, so copies and data never carry over from one test to the
	 * next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/** A home set up through the setup assistant with the stand-in's comp-ftp, and what that run printed. */
	private static File cvHome;
	private static String cvSetupOut;

	@BeforeClass public static void setUpThroughTheAssistant() throws Exception {
		AccountStandIn.start();
		StorageServers.ftp();
		cvHome = cvTmp.newFolder("acct");
		// The first try (A2002, comp-other) is refused, and get:txtPanelTitle then shows that the
		// assistant is still on Account Information. The wrong password for comp-ftp is refused
		// next, and the right one goes through to the passphrase panel. The main window's
		// get:ibOtltStrgAvail runs after setup has finished.
		cvSetupOut = start(cvHome, "win:Setup Assistant", "choose:radTrialCreateAcct=0", "click:Continue",
				"set:txtAcctAcctID=A2002", "set:addedTxtAcctCompID=comp-other", "set:txtAcctPassword=other-comp-pass",
				"click:Continue", "get:txtPanelTitle",
				"set:txtAcctAcctID=A1001", "set:addedTxtAcctCompID=comp-ftp", "set:txtAcctPassword=wrong", "click:Continue",
				"set:txtAcctPassword=ftp-comp-pass", "click:Continue", "set:addedTxtNewEncrypt1=a long passphrase 42",
				"set:addedTxtNewEncrypt2=a long passphrase 42", "set:addedTxtNewEncryptHint=the answer", "click:Continue",
				"get:txtPanelTitle", "click:btnNext", "win:BackJack", "sleep:3", "get:ibOtltStrgAvail", "quit");
	}

	/**
	 * Starts no run of its own: it only checks what the class setup printed.
	 */
	@Test public void a2ExistingAccountWithANewPassphraseAfterAnUnpaidAccountAndAWrongPassword() {
		// the stand-in answers an account that no test marks paid as the trial having ended
		assertTrue(cvSetupOut, cvSetupOut.contains("Your Trial Period has now ended."));
		assertTrue(cvSetupOut, cvSetupOut.contains("BJAppDriver: txtPanelTitle=Account Information"));
		assertTrue(cvSetupOut, cvSetupOut.contains("The Computer ID and Computer Password combination does not exist."));
		assertTrue(cvSetupOut, cvSetupOut.contains("BJAppDriver: txtPanelTitle=Conclusion"));
		assertTrue(cvSetupOut, cvSetupOut.contains("BJAppDriver: ibOtltStrgAvail=10.0"));	// comp-ftp's allocation
	}

	@Test public void a2StandaloneWithS3Storage() throws Exception {
		// Switches storage to S3. The -D steps go onto the child JVM's command line rather than to
		// the driver, and choose:loneStorageTypePopup=2 picks the pop-up's item at index 2.
		StorageServers.s3();
		String out = start(tmp.newFolder("xlone"), "-DbjkXLoneEnabled=true", "-Ds3.endpoint=" + System.getProperty("s3.endpoint"),
				"win:Setup Assistant", "choose:loneStorageTypePopup=2", "set:addedTxtAcctCompID=" + StorageServers.S3_KEY,
				"set:txtAcctPassword=" + StorageServers.S3_SECRET, "set:lonePathname=" + StorageServers.S3_BUCKET + "/xlone",
				"click:Continue", "set:addedTxtNewEncrypt1=a long passphrase 42", "set:addedTxtNewEncrypt2=a long passphrase 42",
				"set:addedTxtNewEncryptHint=the answer", "click:Continue", "click:btnNext", "win:BackJack", "sleep:3", "quit");
		assertTrue(out, out.contains("BJAppDriver: window BackJack - Back Up"));
	}

	@Test public void a2TrialIsRefused() throws Exception {
		String out = start(tmp.newFolder("trial"), "win:Setup Assistant", "choose:radTrialCreateAcct=1", "click:Continue",
				"set:txtTrialRqstEmailOrig=me@example.com", "set:txtTrialRqstEmailVrfy=me@example.com", "click:Continue",
				"click:Quit");
		assertTrue(out, out.contains("The BackJack registration servers are temporarily unavailable."));
	}

	@Test public void a3TabsAndRefreshAvailableStorage() throws Exception {
		// Menu titles match by prefix. Each menu step is followed by a win: step, so later steps
		// act in the newly shown tab.
		String out = start(home(), "win:BackJack", "sleep:3", "menu:Restore", "win:BackJack - Restore", "menu:Account",
				"win:BackJack - Account", "menu:Back Up", "win:BackJack - Back Up", "click:Refresh", "quit");
		assertTrue(out, out.contains("BJAppDriver: window BackJack - Account"));
		assertTrue(out, out.contains("Your available storage allocation remains unchanged at 10 GB."));
	}

	@Test public void a4BackupSetsItemsFiltersScheduleSaveCancel() throws Exception {
		File home = home();
		File data = tmp.newFolder("data");
		new File(data, "one/sub").mkdirs();
		new File(data, "two").mkdirs();
		new File(data, "three").mkdirs();
		// Item one holds a.bin (3000 bytes), a .tmp and a .bak, two stays empty, and file.txt is
		// added as a plain file; three is only used for the added-then-cancelled item.
		Files.write(new File(data, "one/sub/a.bin").toPath(), new byte[3000]);
		Files.write(new File(data, "one/junk.tmp").toPath(), "junk".getBytes());
		Files.write(new File(data, "one/old.bak").toPath(), "old".getBytes());
		Files.write(new File(data, "file.txt").toPath(), "file".getBytes());
		// Before each ibBtnItemAdd, NSNavLastRootDirectory picks the path the open panel chooses.
		// The Size cell is printed once at once and again after the scan has had 8 seconds. The
		// window is reopened after Save to show the saved state, and again after Cancel to show
		// that the third added item is gone.
		String out = start(home, "win:BackJack", "sleep:3",
				"menu:Backup Sets", "win:Backup Sets",
				"default:NSNavLastRootDirectory=" + data + "/one", "click:ibBtnItemAdd",
				"default:NSNavLastRootDirectory=" + data + "/two", "click:ibBtnItemAdd",
				"default:NSNavLastRootDirectory=" + data + "/file.txt", "click:ibBtnItemAdd",
				"cell:ibTableViewItems=0,Size", "sleep:8", "cell:ibTableViewItems=0,Size",	// the size scan's result
				"row:ibTableViewItems=0", "click:BJTblCntrlFilters.ibBtnFltrAdd", "win:Filter", "choose:popType=9",
				"set:txtStringValue=tmp", "click:OK", "win:Backup Sets",
				"cell:BJTblCntrlFilters.ibTableViewFltrs=0,Type",
				"click:BJTblCntrlGlbFltrs.ibBtnFltrAdd", "win:Filter", "choose:popType=0", "choose:popCompareOp=3",
				"set:txtStringValue=.bak", "click:OK", "win:Backup Sets", "get:BJTblCntrlGlbFltrs.ibTableViewFltrs",
				"check:ibOtltChkDoDailyBackup", "get:ibOtltDailyBackupTime", "choose:ibOtltPopFinishAction=1", "click:ibBtnSave",
				"menu:Backup Sets", "win:Backup Sets", "get:ibTableViewItems",
				"row:ibTableViewItems=0", "cell:BJTblCntrlFilters.ibTableViewFltrs=0,Type",	// the item filter was saved
				"default:NSNavLastRootDirectory=" + data + "/three", "click:ibBtnItemAdd", "click:ibBtnCancel",
				"menu:Backup Sets", "win:Backup Sets", "get:ibTableViewItems",
				"click:Backup Now", "win:Backup Complete", "click:Quit Now");
		// a.bin's 3000 bytes, divided by 1024, give about 2.9 KB.
		assertTrue(out, out.contains("BJAppDriver: ibTableViewItems=2.9 KB"));
		// With a limit of -1, split keeps trailing empty pieces, so the piece count minus one
		// equals the number of matches. Two matches here mean the filter was printed both before
		// and after saving.
		assertEquals(out, 2, out.split("BJAppDriver: BJTblCntrlFilters.ibTableViewFltrs=Extension is 'tmp'", -1).length - 1);
		assertTrue(out, out.contains("BJAppDriver: BJTblCntrlGlbFltrs.ibTableViewFltrs=13"));	// 12 standard rules and one
		// Only the first eight characters of tomorrow's ISO date are compared (the year, the month
		// and a dash), so the check holds whatever the schedule's time of day.
		String month = "BJAppDriver: ibOtltDailyBackupTime=" + LocalDate.now().plusDays(1).toString().substring(0, 8);
		assertTrue(out, out.contains(month));
		// saved: three items; then an item added and cancelled is gone
		assertEquals(out, 2, out.split("BJAppDriver: ibTableViewItems=3\n", -1).length - 1);
		// the backup leaves out what the item filter and the global rule name
		String log = new String(Files.readAllBytes(new File(home, "Library/BackJack/Logs/BackJack.log").toPath()));
		for (String name : new String[] { "one/junk.tmp", "one/old.bak" }) {
			assertTrue(log, log.contains("Filtered: " + new File(data, name).getCanonicalPath()));
		}
		// Only a.bin and file.txt reach the catalog, one revision each: two is empty, and the
		// filters left out junk.tmp and old.bak.
		assertEquals(log, "[a.bin 1, file.txt 1]", BJBackupRunTest.catalog(home).toString());
	}

	@Test public void a9PreferencesPassphraseTestAndPasswordChange() throws Exception {
		File home = home();
		// The passphrase is tested once wrong and once right. The password change is tried too
		// short, then valid, then back to the original, so the class's home keeps ftp-comp-pass.
		// The computer ID is then changed and saved with OK.
		String out = start(home, "win:BackJack", "sleep:3", "menu:Preferences", "win:Preferences",
				"set:txtEmailAddress=me@example.com", "set:txtSMTPServer=localhost",
				"check:HttpChkUseProxy", "set:HttpFldHost=localhost", "set:HttpFldPort=3128",
				"choose:ivRevOptsRad=1", "set:ivRevCopiesTxt=4",
				"click:Test Encryption...", "set:txtTestPassphrase=a wrong one", "click:Test Passphrase",
				"set:txtTestPassphrase=a long passphrase 42", "click:Test Passphrase",
				"click:Change Password...", "set:txtCompChngPswdCur=ftp-comp-pass", "set:txtCompChngPswdNew1=short",
				"set:txtCompChngPswdNew2=short", "click:Change Password",
				"set:txtCompChngPswdNew1=a-new-comp-pass", "set:txtCompChngPswdNew2=a-new-comp-pass", "click:Change Password",
				// and back, which the stand-in takes only from the new one
				"click:Change Password...", "set:txtCompChngPswdCur=a-new-comp-pass", "set:txtCompChngPswdNew1=ftp-comp-pass",
				"set:txtCompChngPswdNew2=ftp-comp-pass", "click:Change Password", "set:txtComputerID=comp-s3", "click:OK",
				"win:BackJack", "quit");
		assertTrue(out, out.contains("This passphrase does not match the original one"));
		assertTrue(out, out.contains("Encryption test success.: The passphrase matched."));
		assertTrue(out, out.contains("The New Password must be at least 8 characters."));
		// Split without a limit drops trailing empty pieces, so this counts the text exactly once
		// only when it is not at the very end of the output.
		assertEquals(out, 1, out.split("Password problem").length - 1);
		// A second run on the same home reads the fields, and Cancel leaves them as they are.
		// Matching values therefore prove that the first run's OK saved them.
		out = start(home, "win:BackJack", "sleep:3", "menu:Preferences", "win:Preferences", "get:txtEmailAddress",
				"get:HttpFldHost", "get:HttpFldPort", "get:ivRevCopiesTxt", "get:txtComputerID", "click:Cancel",
				"win:BackJack", "quit");
		for (String saved : new String[] { "txtEmailAddress=me@example.com", "HttpFldHost=localhost",
				"HttpFldPort=3128", "ivRevCopiesTxt=4", "txtComputerID=comp-s3" }) {
			assertTrue(out, out.contains(saved));
		}
	}

	@Test public void a10LogShowWrapClear() throws Exception {
		File home = home();
		String out = start(home, "win:BackJack", "sleep:3", "menu:Log", "win:Log", "get:txtLogText",
				"check:chkWrapText", "click:Clear Log", "get:txtLogText", "quit");
		// Exactly two get steps give three pieces: what came before, the log as first shown, and
		// the log after Clear Log.
		String[] shown = out.split("BJAppDriver: txtLogText=");
		assertTrue(out, shown.length == 3 && shown[1].contains("Application Launched"));
		assertTrue(out, shown[2].contains("Log Cleared Manually") && !shown[2].contains("Application Launched"));
	}

	@Test public void a12SupportToolConsoleAndFrontEnd() throws Exception {
		// The class name after -- is passed to BJAppMain, which starts the support tool in place
		// of the usual app.
		String out = start(tmp.newFolder("support"), "win:BackJack Support", "set:ibAcctID=A1001",
				"set:ibPswd=ftp-comp-pass", "set:ibCompID=comp-ftp", "click:Retrieve Info", "click:Log", "win:Log",
				"win:BackJack Support", "click:Maintenance", "win:Maintenance", "win:BackJack Support",
				"click:File Utilities", "win:File Utilities", "win:BackJack Support", "menu:Backup Sets", "win:Backup Sets",
				"win:BackJack Support", "menu:Recover", "win:Recover", "quit", "--", BJAppDlgtSupport.class.getName());
		// The driver prints each window's title when a win: step finds it, so every window listed
		// must have opened.
		for (String title : new String[] { "Log", "Maintenance", "File Utilities", "Backup Sets", "Recover" }) {
			assertTrue(out, out.contains("BJAppDriver: window " + title));
		}
		// the console's Save writes the settings its Load read: comp-ftp's, the one before kept as Settings(old)
		File console = home(), settings = new File(console, "Library/BackJack/Settings.bjset");
		File old = new File(console, "Library/BackJack/Settings(old).bjset");
		// Deleted first, so that finding it after the run proves the console's Save wrote it.
		old.delete();
		out = start(console, "win:BackJack Console", "click:Load Settings", "click:Save Settings", "quit", "--",
				BJConsoleDelegate.class.getName());
		// ISO-8859-1 maps each byte to one char, so the text search works whatever bytes the
		// settings file holds.
		assertTrue(out, old.isFile() && new String(Files.readAllBytes(settings.toPath()), "ISO-8859-1").contains("comp-ftp"));
		// With no driver steps, the app has to quit by itself. start still requires exit code 0
		// within the time limit.
		out = start(tmp.newFolder("front"), "--", com.obvenex.ui.OPAppDelegate.class.getName());
		assertTrue(out, out.contains("Critical alert: null: This version has Expired."));
	}

	private File home() throws Exception {
		// A copy, so that no test changes cvHome, which every other test copies from.
		return SetUpHome.copy(cvHome, tmp.newFolder("home"));
	}

	/** BJAppMainTest.start as a new user of the account stand-in. */
	static String start(File pHome, String... pSteps) throws Exception {
		List<String> steps = new ArrayList<String>(AccountStandIn.options());
		steps.addAll(Arrays.asList(pSteps));
		return BJAppMainTest.start(pHome, steps.toArray(new String[0]));
	}
}
