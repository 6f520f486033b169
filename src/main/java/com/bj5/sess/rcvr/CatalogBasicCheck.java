/*
 * Decides whether the catalog database may be used, run as a backend action: it clears the safe
 * flag, requires that the backend's hello() was called and succeeded and that the catalog is open,
 * then applies two forced failures meant for tests. Any exception leaves the flag false; only
 * reaching the end sets it true.
 */
package com.bj5.sess.rcvr;

import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.core.CoreException;
import com.bj5.ib.RebuildException;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BackendAction;

import java.io.File;

class CatalogBasicCheck implements BackendAction {
	
	public void doAction(BJBackEndController backend) throws Exception
	{
		BJLogger.addTrace("resync","### in CatalogBasicCheck ###");
		BJdbCatalogDB catDB = BJdbCatalogDB.sharedInstance();
		// mark it unsafe, until it passes inspection again
		catDB.setSafeForUse(false);
		{
			// ensure Hello was called and was ok
			if (!backend.helloCalled()) {
				throw new RebuildException(
					"Backend hello() was not called.");
			}
			if (! backend.helloCalledOK()) {
				throw new RebuildException("Backend hello() was not OK.");
			} 
			if (! catDB.isActive()) {
				throw new RebuildException(
					"Catalog DB is not open.");
			}
			// Possible errors are logged but do not fail the check.
			if (catDB.possibleErrors()) {
				BJLogger.addLine("The rebuilt catalog reports possible errors in CatalogBasicCheck.");
			}
		}
		{
			// A file with this name in the user data main folder forces a failure after the
			// catalog checks pass, to exercise error handling.
			String markerName = "Catalog-fake-late-failure";
			File marker = new File(
				BJUserDataDirs.sharedInstance().getMainFolder(), markerName);
			if (marker.exists()) {
				String msg = "Forced failure " +
					"from marker-file to test error handling."
					+ "\nPath: " + marker;
				throw new CoreException("Forced failure", msg, true);
			}
			if (BJConfig.getBoolean("test.refresh.fails.late")) {
				throw new RebuildException(
						"Forced failure from test.refresh.fails.late, to check error handling.");
			}
		}
		// finally, after all else succeeds, mark cat as safe
		catDB.setSafeForUse(true);
		BJLogger.addTrace("resync","CatDB safe for use: " + catDB.isSafeForUse());
	}
}
