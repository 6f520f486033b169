/*
 * Stores per-revision diff records, per-fork hash-table descriptors and their raw page blobs in
 * three tables. A small key/value table holds two counters: the next free page ID and a low-water
 * mark for recent diff IDs. Most entry points call prepare() first, which rebuilds the prepared
 * statements and reloads cached counters whenever the DB cycle has moved. renew() only recreates
 * tables, so the cycle must be bumped externally for that rebuild to happen. Descriptors are keyed
 * by pagerID = 2 * catID + fork, and their pages are owned by that same ID, so deleting a diff
 * cascades to both forks' hashes and pages.
 */
package com.tornetia.dal.facade;

import com.tornetia.dal.db.DB;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.HistorySequence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Persists diff info, fork hashes and hash pages. */
public class DiffFacade extends Facade {
	/**
	 * Test-only view that exposes the package-private page and hash operations.
	 */
	private DiffTestFace		face;

// Private Keep Keys and Values:

	private PreparedStatement	keepGet;
	private PreparedStatement	keepUpdate;

// Diffs:

	private static final int	DIFF_TRACK_KEY	= 10;
	private static final int	TRACK_AFAR		= 100;
	private static final int	TRACK_SETBACK	= 30;

	/**
	 * In-memory threshold: the kept low-water mark is rewritten only once a persisted diffID
	 * exceeds it, which limits writes to one per TRACK_AFAR IDs.
	 */
	private int					diffTracking;
	private PreparedStatement	diffInsert;
	private PreparedStatement	diffDel;
	private PreparedStatement	diffGet;

// Hashes:

	private PreparedStatement	hashInsert;
	private PreparedStatement	hashLoad;
	private PreparedStatement	hashDel;

// Pages:

	private static final int	PAGE0_KEY	= 0;

	/**
	 * Cached copy of KeepIDs key 0. It is -1 until loaded and 0 if that row is missing;
	 * nextPage0(int) refuses both.
	 */
	private int					nextPage0;
	private PreparedStatement	putPage;
	private PreparedStatement	getPage;
	private PreparedStatement	removePages;

	public DiffFacade(DB db) {
		super(db);
		face = new DiffTestFace(this);
		diffTracking = TRACK_AFAR;
		nextPage0 = -1;
	}

	public DiffTestFace TESTING() {return face;}

	/**
	 Recreates the tables regardless of the DB's cycle - also resets some
	 values to defaults.
	 <p>
	 Does NOT increment the Cycle (that has to be done externally).
	 */
	public synchronized void renew() throws SQLException {
		// renewKeep must run first because renewDiffs and renewPages insert their seed rows into
		// KeepIDs.
		renewKeep();
		renewDiffs();
		renewHashes();
		renewPages();
	}

	/**
	 * Called from prepare() when the DB cycle changed; besides preparing statements it resets
	 * diffTracking and reloads nextPage0 from the table.
	 */
	protected void reprepare() throws SQLException {
		reprepKeep();
		reprepDiffs();
		reprepHashes();
		reprepPages();
	}

	private void renewKeep() throws SQLException {
		db.execute("DROP TABLE KeepIDs IF EXISTS");
		db.execute("CREATE MEMORY TABLE KeepIDs ( KEEP_Key INTEGER PRIMARY KEY, KEEP_Value INTEGER )");
	}

	private void reprepKeep() throws SQLException {
		keepGet = db.prepared("SELECT KEEP_Value FROM KeepIDs WHERE KEEP_Key=?");
		keepUpdate = db.prepared("UPDATE KeepIDs SET KEEP_Value=? WHERE KEEP_Key=?");
	}

	private void renewDiffs() throws SQLException {
		db.execute("DROP TABLE DiffInfo IF EXISTS");
		// Columns 5-7 hold fork 0 and columns 8-10 hold fork 1 (length, block size, diff count);
		// the sign of a block size records whether that fork has a hash pager.
		db.execute("CREATE CACHED TABLE DiffInfo  ( DIFF_UniqueID INTEGER PRIMARY KEY, DIFF_FlagAttrs TINYINT, DIFF_DigestAlg TINYINT, DIFF_LengthAttr BIGINT, DIFF_DFLength BIGINT, DIFF_DFBlockSize INTEGER, DIFF_DFDiffCount INTEGER, DIFF_RFLength INTEGER, DIFF_RFBlockSize INTEGER, DIFF_RFDiffCount INTEGER ) ");

		// Key 10 is DIFF_TRACK_KEY; seeding it with 0 makes lastDiffID's first query consider
		// every row.
		db.execute("INSERT INTO KeepIDs VALUES (10,0)"); // diffTrack
		diffTracking = TRACK_AFAR;
	}

	private void reprepDiffs() throws SQLException {
		diffInsert = db.prepared("INSERT INTO DiffInfo (DIFF_UniqueID, DIFF_FlagAttrs, DIFF_DigestAlg, DIFF_LengthAttr, DIFF_DFLength, DIFF_DFBlockSize, DIFF_DFDiffCount, DIFF_RFLength, DIFF_RFBlockSize, DIFF_RFDiffCount) VALUES (?,?,?,?, ?,?,?, ?,?,?)");
		diffGet = db.prepared("SELECT * FROM DiffInfo WHERE DIFF_UniqueID=?");
		diffDel = db.prepared("DELETE FROM DiffInfo WHERE DIFF_UniqueID=?");

		diffTracking = TRACK_AFAR;
	}

	private void renewHashes() throws SQLException {
		db.execute("DROP TABLE ForkHashes IF EXISTS");
		// One row per pager; HASH_Page0 is the first of HASH_PageCount consecutive page IDs in
		// HashPages.
		db.execute("CREATE CACHED TABLE ForkHashes  ( HASH_UniqueID INTEGER PRIMARY KEY, HASH_DigestSize TINYINT, HASH_Slots INTEGER, HASH_Size INTEGER, HASH_PageSlots SMALLINT, HASH_PageCount SMALLINT, HASH_Page0 INTEGER )");
	}

	private void reprepHashes() throws SQLException {
		hashInsert = db.prepared("INSERT INTO ForkHashes ( HASH_UniqueID, HASH_DigestSize, HASH_Slots, HASH_Size, HASH_PageSlots, HASH_PageCount, HASH_Page0 ) VALUES ( ?,?,?,?, ?,?,? )");
		hashLoad = db.prepared("SELECT * FROM ForkHashes WHERE HASH_UniqueID=?");
		hashDel = db.prepared("DELETE FROM ForkHashes WHERE HASH_UniqueID=?");
	}

	private void renewPages() throws SQLException {
		db.execute("DROP TABLE HashPages IF EXISTS");
		// PAGE_Owner holds the pagerID; the index serves the delete-by-owner used when a hash is
		// removed.
		db.execute("CREATE CACHED TABLE HashPages ( PAGE_UniqueID INTEGER PRIMARY KEY, PAGE_Owner INTEGER, PAGE_BulkData BINARY )");
		db.execute("CREATE INDEX idxPagesOwner ON HashPages( PAGE_Owner )");

		// Page IDs start at 1, because nextPage0(int) rejects values <= 0 and HashPager treats
		// page0 0 as not ready.
		db.execute("INSERT INTO KeepIDs VALUES (0,1)"); // page0
		resetPage0();
	}

	private void reprepPages() throws SQLException {
		putPage = db.prepared("INSERT INTO HashPages (PAGE_UniqueID, PAGE_Owner, PAGE_BulkData) VALUES (?,?,?)");
		getPage = db.prepared("SELECT * FROM HashPages WHERE PAGE_UniqueID=?");
		removePages = db.prepared("DELETE FROM HashPages WHERE PAGE_Owner=?");

		resetPage0();
	}

	private void resetPage0() throws SQLException {
		nextPage0 = 0; // dummy
		String sql = "SELECT KEEP_Value FROM KeepIDs WHERE KEEP_Key="
			+ PAGE0_KEY;
		// If the KeepIDs row is missing, the default 0 is kept and later allotments throw.
		nextPage0 = selectFirstInt(sql, 0);
	}

	// Reserves pageCount consecutive page IDs and returns the first one.
	private int nextPage0(int pageCount) throws SQLException {
		// For example, with nextPage0 at 1 and pageCount 3, 4 is stored and 1 is returned,
		// reserving IDs 1..3. The table is written before the cache, so a failed update leaves the
		// cache unchanged. IDs reserved here are never handed out again, even if the caller then
		// fails.
		if (pageCount <= 0)
			throw new SQLException("Invalid page count: " + pageCount);
		if (nextPage0 <= 0)
			throw new SQLException("Invalid nextPage0: " + nextPage0);

		int startPosition = nextPage0 + pageCount;
		updateKept(PAGE0_KEY, startPosition);
		nextPage0 = startPosition;
		return startPosition - pageCount;
	}

	/**
	 * Returns the passed default when no row exists for the key.
	 */
	private int getKept(int key, int value) throws SQLException {
		keepGet.setInt(1, key);
		ResultSet res = keepGet.executeQuery();
		try {
			if (res.next())
				value = res.getInt(1);
		} finally {
			res.close();
		}
		return value;
	}

	private void updateKept(int key, int value) throws SQLException {
		keepUpdate.setInt(1, value);
		keepUpdate.setInt(2, key);
		keepUpdate.executeUpdate();
	}

// UTILS: Generic stuff

	private int selectFirstInt(String sqlQuery, int value) throws SQLException {
		// Closing the statement also closes its result set. If a row exists but the column is SQL
		// NULL, getInt yields 0 rather than the default.
		Statement stmt = db.statement();
		try {
			ResultSet res = stmt.executeQuery(sqlQuery);
			if (res.next())
				value = res.getInt(1);
		} finally {
			stmt.close();
		}
		return value;
	}

/////////
// API:
	synchronized int allotPages(int count) throws SQLException {
		prepare();
		return nextPage0(count);
	}

	synchronized int putPage(int page, int owner, byte[] bytes)
		throws SQLException
	{
		prepare();
		putPage.setInt(1, page);
		putPage.setInt(2, owner);
		putPage.setBytes(3, bytes);
		int rows = putPage.executeUpdate();
		// Clears the bound values so the statement does not hold the page's byte array between
		// calls.
		putPage.clearParameters();
		return rows;
	}

	synchronized int removePages(int owner) throws SQLException {
		// Owner 0 means "no pager", so no database work is done.
		if (owner == 0)
			return 0;
		prepare();
		return delPages(owner);
	}

	private int delPages(int owner) throws SQLException {
		removePages.setInt(1, owner);
		return removePages.executeUpdate();
	}

	synchronized byte[] getPage(int page, int expect) throws SQLException {
		prepare();
		getPage.setInt(1, page);
		ResultSet res = getPage.executeQuery();
		try {
			if (! res.next())
				throw new SQLException("No row for: " + page);
			// An expect of 0 skips the owner check; otherwise a page owned by another pager throws
			// rather than returning foreign data.
			if (expect != 0) {
				int owner = res.getInt(2);
				if (owner != expect)
					throw new SQLException("Row: " + page + " owner: " + owner
						+ " expected: " + expect);
			}

			byte[] bytes = res.getBytes(3);
			return bytes;
		} finally {
			res.close();
		}
	}

	private int pagerID(int catID, int forkID) {
		// For example, catID 7 gives 14 for fork 0 and 15 for fork 1, so IDs never collide between
		// revisions. catID 0 with fork 0 gives 0, and very large catIDs overflow to negative;
		// callers reject both.
		return (catID + catID) + forkID;
	}

	public HashPager persistablePager(CatRev catRev,
		int forkID, Differences diffs)
	{
		// Returns null for missing diffs, a fork other than 0 or 1, or a non-positive pager ID.
		// The returned pager is configured but not yet persisted or ready.
		if (diffs == null)
			return null;
		if (forkID < 0 || forkID > 1)
			return null;
		int pagerID = pagerID(catRev.catID, forkID);
		if (pagerID <= 0)
			return null;

		HashPager hashPager = new HashPager(this, true);
		hashPager.setID(pagerID);
		hashPager.configure(diffs.digestSize(), diffs.slots(), diffs.size());
		return hashPager;
	}

	synchronized void hashAdd(HashPager hashPager) throws SQLException {
		int pagerID = hashPager.pagerID();
		if (pagerID <= 0)
			throw new SQLException("Invalid pagerID: " + pagerID);
		if (hashPager.pageCount() <= 0)
			throw new SQLException("Invalid pageCount: "
				+ hashPager.pageCount());

		prepare();

		// Pages are reserved before the descriptor row is written so that HASH_Page0 records the
		// block. If the insert then fails, the reserved IDs stay consumed.
		int page0 = nextPage0(hashPager.pageCount());

		int p = 0;
		hashInsert.setInt(++p, pagerID);
		hashInsert.setByte(++p, hashPager.digestSize());
		hashInsert.setInt(++p, hashPager.slots());
		hashInsert.setInt(++p, hashPager.size());
		hashInsert.setShort(++p, hashPager.pageSlots());
		hashInsert.setShort(++p, hashPager.pageCount());
		hashInsert.setInt(++p, page0);

		hashInsert.executeUpdate();
		// The pager becomes usable only after its row exists.
		hashPager.ready(page0);
	}

	public synchronized HashPager hashLoad(int pagerID)
		throws SQLException
	{
		prepare();
		hashLoad.setInt(1, pagerID);
		ResultSet res = hashLoad.executeQuery();
		HashPager hashPager = null;
		try {
			if (! res.next())
				throw new SQLException("No row for: " + pagerID);
			hashPager = new HashPager(this, false);
			int p = 0;
			hashPager.setID(res.getInt(++p));
			hashPager.configure(res.getByte(++p), res.getInt(++p),
				res.getInt(++p));
			// configure and paging call unready(), which throws once a positive page0 is set or
			// the pager is ready, so they must precede ready().
			hashPager.paging(res.getShort(++p), res.getShort(++p));
		// WARNING: must be last call - readies pager:
			hashPager.ready(res.getInt(++p));
		} finally {
			res.close();
		}
		return hashPager;
	}

	synchronized int hashDel(int ownerID) throws SQLException {
		prepare();
		return delHash(ownerID);
	}

	/**
	 * Deletes the pages first, then the descriptor. It returns the number of pages removed, not
	 * descriptor rows.
	 */
	private int delHash(int ownerID) throws SQLException {
		if (ownerID == 0)
			return 0;
		int rows = delPages(ownerID);
		hashDel.setInt(1, ownerID);
		hashDel.executeUpdate();
		return rows;
	}

	public int lastDiffID() throws SQLException {
		// Looks only at IDs at or above the kept low-water mark to find the highest quickly. When
		// nothing qualifies, it falls back to a full MAX, which gives 0 on an empty table because
		// NULL reads as 0.
		String sql1 = "SELECT TOP 1 DIFF_UniqueID FROM DiffInfo WHERE DIFF_UniqueID >="
			+ " (SELECT KEEP_Value FROM KeepIDs WHERE KEEP_Key="
			+ DIFF_TRACK_KEY + ") ORDER BY DIFF_UniqueID DESC";
		int diffID = selectFirstInt(sql1, -1);
		if (diffID >= 0)
			return diffID;

		String sql2 = "SELECT MAX(DIFF_UniqueID) FROM DiffInfo";
		return selectFirstInt(sql2, 0);
	}

	public synchronized void diffDel(int diffID) throws SQLException {
		if (diffID == 0)
			return;

		// Was a valid diffID, might have hashes recorded

		prepare();
		// Removes both forks' pages and descriptors before the diff row itself.
		delHash(pagerID(diffID, 0));
		delHash(pagerID(diffID, 1));
		diffDel.setInt(1, diffID);
		diffDel.executeUpdate();
	}

	public boolean revFill(CatRev catRev) {
		// Only PARTIAL revisions are filled. On any exception the revision is cleared and false is
		// returned.
		if (catRev == null || ! catRev.stateIs(CatRev.PARTIAL))
			return false;
		
		boolean fill = false;
		try {
			catRev.clear();
			catRev.digestID = 0;
			fill = revDetail(catRev);
		} catch (Exception e) {
			catRev.clear();
		} finally {
			// Runs whether or not a row was found, so the revision always leaves PARTIAL and
			// becomes full.
			catRev.flagAttrs = (byte)catRev.flagAttrs();
			catRev.full();
		}
		return fill;
	}

	private synchronized boolean revDetail(CatRev catRev) throws SQLException {
		prepare();
		diffGet.setInt(1, catRev.catID);
		ResultSet res = diffGet.executeQuery();
		// False when no DiffInfo row exists for this catID; the revision then keeps its cleared
		// values.
		boolean loaded = res.next();
		if (loaded) {
			catRev.flagAttrs = res.getByte(2);
			catRev.digestID = res.getByte(3);
			catRev.lengthAttr = res.getLong(4);
			forkGet(catRev, 0, res, 5);
			forkGet(catRev, 1, res, 8);
		}
		res.close();
		return loaded;
	}

	private void forkGet(CatRev catRev, int fork, ResultSet res, int startCol)
		throws SQLException
	{
		long len = res.getLong(startCol);
		// Length 0 means no data was stored for this fork, so no fork info is attached.
		if (len == 0)
			return;
		int blockSize = res.getInt(startCol + 1);
		int diffCount = res.getInt(startCol + 2);
		CatForkInfo info = new CatForkInfo(len, Math.abs(blockSize), diffCount);
		// A stored block size of -4096 yields size 4096 with no pagerID. Only a positive value
		// links the fork to its ForkHashes row.
		if (blockSize > 0)
			info.pagerID = pagerID(catRev.catID, fork);
		catRev.keepForkInfo(fork, info);
	}

	public synchronized int revPersist(CatRev catRev) throws SQLException {
		// Only MUTABLE revisions may be written. A non-persistable one is marked full without a
		// row, and 0 is returned.
		if (! catRev.stateIs(CatRev.MUTABLE))
			throw new SQLException("Already loaded or persisted: " + catRev);

		if (! catRev.isPersistable()) {
			catRev.full();
			return 0;
		}

		prepare();

		int p = 0;
		int diffID = catRev.catID;
		diffInsert.setInt(++p, diffID);

		diffInsert.setByte(++p, catRev.flagAttrs);
		diffInsert.setByte(++p, catRev.digestID);
		diffInsert.setLong(++p, catRev.lengthAttr);

		// 5 and 8 are the first parameter indexes of each fork's three columns, matching the
		// DiffInfo layout.
		forkPut(catRev.catForkInfo(0), 5);
		forkPut(catRev.catForkInfo(1), 8);

		int rows = diffInsert.executeUpdate();
		if (rows != 1)
			throw new SQLException("diffInsert returned: " + rows);

		catRev.full();
		diffTrack(diffID);
		return diffID;
	}

	private void forkPut(CatForkInfo catFork, int p) throws SQLException {
		// An absent or empty fork is written as three zeros, which forkGet reads back as "no fork
		// info".
		if (catFork == null || catFork.length() == 0) {
			diffInsert.setLong(p, 0);
			diffInsert.setInt(p + 1, 0); // blockSize 0 --> no PagerID
			diffInsert.setInt(p + 2, 0);
		} else {
			int blockSize = catFork.blockSize();
			if (catFork.pagerID == 0)
				blockSize = -blockSize; // no HashPager
			diffInsert.setLong(p, catFork.length());
			diffInsert.setInt(p + 1, blockSize);
			diffInsert.setInt(p + 2, catFork.diffCount());
		}
	}

	private void diffTrack(int diffID) throws SQLException {
		// Starting from 100, persisting diffID 150 stores 120 as the mark and raises the threshold
		// to 250. The next write happens only once an ID above 250 is persisted.
		if (diffID > diffTracking) {
			diffTracking = diffID + TRACK_AFAR;
			updateKept(DIFF_TRACK_KEY, diffID - TRACK_SETBACK);
		}
	}

	/**
	 * Builds a linked chain, each new revision pointing to the previous one, and returns the last
	 * created. If the sequence is empty, the passed link is returned unchanged. The sequence is
	 * closed even on error.
	 */
	public synchronized CatRev catRevs(HistorySequence historySequence,
		CatRev linked) throws SQLException
	{
		try {
			while (historySequence.next())
				linked = newRev(historySequence, linked);
		} finally {
			historySequence.close();
		}
		return linked;
	}

	private CatRev newRev(HistorySequence sequence, CatRev link)
		throws SQLException
	{
		// Each revision starts PARTIAL, so revFill can later load its stored details.
		link = new CatRev(sequence.pastCatID(), sequence.pastBUSecs(), link);
		link.basisID = sequence.pastBasisID();
		link.completed = true;
		link.partial();
		return link;
	}

	public void diffRemove(CatRev orig) throws SQLException {
		// Skips null revisions and MUTABLE ones, which have no stored row yet.
		if (orig == null || orig.stateIs(CatRev.MUTABLE))
			return;
	// Doesn't update any basisID references.
		diffDel(orig.catID);
	}
}
