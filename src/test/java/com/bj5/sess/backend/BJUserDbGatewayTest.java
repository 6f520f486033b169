package com.bj5.sess.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.core.BJExplainableException;
import com.bj5.localsettings.SetUpHome;
import com.bj5.standin.account.AccountStandIn;
import com.bj5.util.BJDplyRealm;

/**
 * A2 setup with an existing account: the gateway signs a computer in at the account server's stand-in, as the
 * setup assistant calls it, and a wrong computer password is refused with the app's own message.
 */
public class BJUserDbGatewayTest {
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();
	private static Properties cvSettings;
	/** The setup assistant's part: shows progress and never stops. */
	private static final BJNetThreadObserver cvUser = new BJNetThreadObserver() {
		public boolean prepareForProgress(boolean pPre, String pMsg) { return false; }
		public boolean setStatus(String pMsg, double pValue) { return false; }
	};

	@BeforeClass public static void newUser() throws Exception {
		cvSettings = AccountStandIn.start();
		SetUpHome.begin(cvTmp.getRoot());
	}

	@Test public void anExistingComputerSignsIn() throws Exception {
		BJUserDbGateway lvGateway = new BJUserDbGateway(cvUser);
		BJDplyRealm lvRealm = lvGateway.validateCompIdGetCrypto("A1001", "comp-ftp", cvSettings.getProperty("computer.comp-ftp.password"));
		assertEquals(1, lvRealm.getUniqueId());
		assertEquals("ftp.user@localhost", lvGateway.getUserEmailFromServer());
		assertEquals(10, lvGateway.getCompIdAllocGBFromServer());
		assertFalse(lvGateway.getForcePswdReset());
	}

	@Test public void aWrongComputerPasswordIsRefused() throws Exception {
		try {
			new BJUserDbGateway(cvUser).validateCompIdGetCrypto("A1001", "comp-ftp", "not-the-password");
			fail("signed in");
		} catch (BJExplainableException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("combination does not exist"));
		}
	}
}
