package com.bj5.ib;

import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJBERemoteFile;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BackendAction;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

/**
 * A phase of a rebuild from the remote set: check the catalog against the remote data and
 * verify they match.
 * <p>
 * <b>Errors</b>: The basic <code>RebuildException(String message)</code> states that the catalog is
 * most likely unuseable.
 * <p>
 * <b>Bottom line behaviour</b>: this backend action must set the catalog to be safe for use or not
 * based on its examination of the remote data store.  Unless the rebuild is lax, problems reading
 * from the remote data store are thrown as exceptions.
 */
public class RebuiltCatalogCheck implements BackendAction
{
	/**
	 * Leaves the catalog marked unsafe unless the last remote session matches the catalog's record
	 * of it, or the rebuild is lax.
	 */
	public void doAction(BJBackEndController backend) throws Exception
	{
		BJLogger.addTrace("rebuild", "### in RebuiltCatalogCheck ###");

		final BJdbCatalogDB catDB = BJdbCatalogDB.sharedInstance();
		final boolean rebuiltLax = catDB.rebuiltLax();

		// go in pessimistic mode assuming we will not pass
		catDB.setSafeForUse(false);

		// Safety was already cleared above, so any throw from here leaves the catalog unsafe for
		// use.
		if (!backend.helloCalled()) {
			throw new RebuildException("Backend hello() was not called.");
		} else if (!backend.helloCalledOK()) {
			throw new RebuildException("Backend hello() was not OK.");
		} else if (catDB.possibleErrors()) {
			final String msg = "Rebuilt catalog reports possible errors before consistency checking begins.";
			if (!rebuiltLax)
				throw new RebuildException(msg);
			else
				BJLogger.addLine(msg);
		}

		// Lax rebuilds always log the check details, because their failures are not thrown.
		final boolean isVerbose = rebuiltLax | BJLogger.willTrace("rebuild");

		boolean sessionChecksOK = false;
		try {
			// Examine the remote set to find the last session, then scan that session for
			// uploaded versions and take the highest one.
			final SessionInfo lastSession = this.findLastRemoteSession(backend);
			if (isVerbose) {
				final String msg = "Remote server has last session-dir: " + lastSession.sessionDir;
				BJLogger.addLine(msg);
			}

			// Now we search for the last item in that session
			final int lastItem = this.findLastRemoteItemForSession(backend, lastSession.sessionDir);
			if (isVerbose) {
				BJLogger.addLine("... Remote server has last itemRev: " + lastItem);
			}

			// Read-in the catalog numbers for this session
			this.readCatalogInfoForItem(catDB, lastItem, lastSession);
			if (isVerbose) {
				BJLogger.addLine(".. Rebuilt catalog has session-dir: " + lastSession.catSessionDir
						+ " for itemRev: " + lastItem);
			}

			// implement one session-level check
			if (!lastSession.sessionDir.equals(lastSession.catSessionDir)) {
				final String msg = "Remote itemRev " + lastItem + " in session-dir "
						+ lastSession.sessionDir + ", does not match rebuilt catalog's session-dir of: "
						+ lastSession.catSessionDir;
				throw new RebuildException(msg);
			}
			// Reached only when the remote session dir and the catalog's session dir match
			// exactly.
			sessionChecksOK = true;
		} catch (Exception e) {
			if (!rebuiltLax)
				throw this.failedRebuild(e, "Failed enhanced catalog checks");
			else
				BJLogger.addBriefException(e, "Caught exception but proceeding anyway");
		}

		// if we made it this far, we can change the state if we pass the lax test
		catDB.setSafeForUse(rebuiltLax | sessionChecksOK);

		// In lax mode the catalog was marked safe even if the session checks failed.
		BJLogger.addTrace("rebuild", "CatDB safe for maintenance: " + catDB.isSafeForUse());
	}	//	public void doAction(BJBackEndController backend)

	/**
	 * Converts a generic throwible exception into a rebuild exception.
	 */
	private RebuildException failedRebuild(Throwable e, String message)
	{
		// A RebuildException is passed through unchanged so its own message is kept. Anything else
		// is wrapped with the given message.
		if (e instanceof RebuildException) {
			return (RebuildException) e;
		}
		return new RebuildException(message, e);
	}	//	private RebuildException failedRebuild(Throwable e, String message)

	/**
	 * Scan the remote set for the last session, using the backend's session-dir decoding.
	 */
	private SessionInfo findLastRemoteSession(BJBackEndController backend) throws RebuildException
	{
		try {
			final String[] sessionDirs = backend.fsGetAllSessionDirs();
			if (sessionDirs == null)
				throw new RebuildException("Could not get list of session dirs.");

			if (sessionDirs.length == 0)
				throw new RebuildException("List of session dirs is empty.");

			SessionInfo highSession = null;
			// Because the start is zero and the test is >=, a dir of magnitude zero still
			// qualifies, and on ties the later dir in the list wins.
			BigInteger highValue = BigInteger.ZERO;

			BJLogger.addTrace("rebuild", "session dirs: " + sessionDirs.length);

			for (int i = 0; i < sessionDirs.length; i++) {
				String mark = "";
				final String sessionDirName = sessionDirs[i];

				final int[] sessionNumbers = backend.fsSessionDirParts(sessionDirName);

				final BigInteger value = this.sessionDirMagnitude(sessionNumbers);
				if (value.compareTo(highValue) >= 0) {
					// Part 2 is stored as the session ID and is also the middle field of the
					// magnitude.
					highSession = new SessionInfo(sessionDirName, sessionNumbers[2]);
					highValue = value;
					mark = " **";
				}

				BJLogger.addTrace("rebuild", "  " + sessionDirName + " : " + value.toString(16) + mark);
			}

			if (highSession == null) {
				// Happens only when every dir's magnitude is below zero.
				throw new RebuildException("No session-dir was higher than " + highValue);
			}

			return highSession;

		} catch (Exception e) {
			// Also catches failures from fsSessionDirParts and from the hex parse of part 0.
			throw this.failedRebuild(e, "Failed scanning for last session-dir.");
		}
	}	//	private SessionInfo findLastRemoteSession(BJBackEndController backend)

	/**
	 * Represent the session information in a comparable magnitude.
	 */
	private BigInteger sessionDirMagnitude(int[] sessionNumbers) throws NumberFormatException
	{
		// The decimal text of part 0 is parsed as hex. For example, 123 becomes 0x123 (291), which
		// keeps the ordering for values with the same number of digits.
		final String datecode = String.valueOf(sessionNumbers[0]);
		final int sessID = sessionNumbers[2];
		final int dirNum = sessionNumbers[3];

		final BigInteger bigHi = new BigInteger(datecode, 16);
		// Layout: part 0 sits above bit 64, the session ID in bits 32 to 63, and the dir number in
		// bits 0 to 31. For example, parts {12, x, 3, 5} give 0x12<<64 | 3<<32 | 5.
		final BigInteger bigLo = BigInteger.valueOf(((long) sessID << 32) | dirNum);

		return bigHi.shiftLeft(64).or(bigLo);
	}	//	private BigInteger sessionDirMagnitude(int[] sessionNumbers)

	/**
	 * Walk the remote set to get the last uploaded item within a session.
	 */
	private int findLastRemoteItemForSession(BJBackEndController backend, String sessionDir)
			throws RebuildException
	{
		try {
			final Iterator<BJBERemoteFile> iterator = backend.fsGetFilesForSessDir(sessionDir, false);
			if (iterator == null) {
				throw new RebuildException("Can't get iterator for session-dir: " + sessionDir);
			}

			// Stays 0 when no file name qualifies.
			int highItem = 0;
			while (iterator.hasNext()) {
				BJBERemoteFile item = iterator.next();
				if (item.getIsFolder()) {
					continue;
				}

				final String name = item.getName();
				if ((name == null) || (name.length() == 0)) {
					// if there is no file here, so be it.
					continue;
				}

				// if it is not digits, then we don't care.
				if (!Character.isDigit(name.charAt(0))) {
					continue;
				}

				// A name that starts with a digit but has more than digits before ".bjezc" aborts
				// the whole scan instead of being skipped. Examples are "12a.bjezc" or a number
				// too large for an int.
				try {
					// Only names like "123.bjezc" count. A result of 0 or less means there is no
					// marker, or nothing comes before it.
					final int end = name.indexOf(".bjezc");
					if (end <= 0) {
						// no ".bjezc" after the leading digits, so we don't care
						continue;
					}

					// we know this numbers
					final int value = Integer.parseInt(name.substring(0, end));
					if (value > highItem) {
						highItem = value;
					}

				} catch (Exception e) {
					throw new RebuildException("Couldn't parse remote item: " + name, e);
				}
			}

			return highItem;

		} catch (Exception e) {
			throw this.failedRebuild(e, "Failed scanning session-dir: " + sessionDir);
		}
	}	//	private int findLastRemoteItemForSession(BJBackEndController backend, String sessionDir)

	/**
	 * Reads information from the itemRevision table based on the itemID that was found.
	 */
	private void readCatalogInfoForItem(BJdbCatalogDB catDB, int itemRevID, SessionInfo info)
			throws RebuildException
	{
		try {
			// The item number found on the remote side is looked up as the item revision's unique
			// ID.
			final String sql = "SELECT IRV_BackedUpSessID, IRV_PathOnServer FROM ItemRevision WHERE IRV_UniqueID = ?";

			PreparedStatement stmt = null;
			try {
				stmt = catDB.prepareStatement(sql);
				stmt.setInt(1, itemRevID);

				final ResultSet result = stmt.executeQuery();

				// Only the first matching row is read.
				if (!result.next())
					throw new RebuildException("Rebuilt catalog is missing itemRevID: " + itemRevID);

				info.catSessionID = result.getInt(1);
				info.catSessionDir = result.getString(2);

			} finally {
				// close the statement if it was opened
				if (stmt != null)
					stmt.close();
			}

		} catch (Exception e) {
			throw this.failedRebuild(e, "Could not get info for itemRevID: " + itemRevID);
		}
	}	//	private void readCatalogInfoForItem(BJdbCatalogDB catDB, int itemRevID, SessionInfo)

	/**
	 * Keeps information about the session we're working on
	 */
	private static class SessionInfo
	{
		protected final String sessionDir;
		protected final int sessionID;

		/**
		 * Empty until readCatalogInfoForItem fills it from the catalog.
		 */
		protected String catSessionDir = "";
		protected int catSessionID;

		SessionInfo(String sessionDir, int sessionID)
		{
			this.sessionDir = sessionDir;
			this.sessionID = sessionID;
		}

		@Override
		public String toString()
		{
			return this.sessionDir;
		}
	}	//	private static class SessionInfo
}	//	public class RebuiltCatalogCheck implements BackendAction
