package com.tornetia.dal.db;

import com.tornetia.dal.facade.BulkDiffsPager;
import com.tornetia.dal.facade.CatForkInfo;
import com.tornetia.dal.facade.CatRev;
import com.tornetia.dal.facade.DiffFacade;
import com.tornetia.dal.facade.HashPager;
import com.tornetia.dal.paging.BinMapper;
import com.tornetia.dal.paging.Mapper;
import com.tornetia.dal.paging.Page;
import com.tornetia.dal.paging.PagedDiffs;
import com.tornetia.dal.paging.PagedDiffsFat;
import com.tornetia.dal.paging.PagedDiffsThin;
import com.tornetia.dal.paging.Pager;
import com.tornetia.dal.paging.RAMPager;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.DAOSQLException;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;
import com.tornetia.diffengine.diffs.BulkDiffs;
import com.tornetia.diffengine.diffs.BulkDiffsFat;
import com.tornetia.diffengine.diffs.BulkDiffsThin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

/**
 * DAO for accessing historian data in a SQL database.
 * 
 * @see com.tornetia.diffengine.dao#HistoryTransfer
 * @see com.tornetia.diffengine.dao#SummaryTransfer
 * 
 */
public class DB_DAO implements HistorianDAO {

  /**
   * Standard digest names. Subclasses may define their own and override
   * #digestName to support more digests.
   */
  static private final String[] stdDigests = {"NO_SUCH_DIGEST",
  		"MD5", "SHA1"};

  /**
   * Derive a standard name from a code.
   */
  static protected String stdDigestName(int digestCode) {
    // Out-of-range codes map to index 0. For example, 1 gives "MD5", 2 gives "SHA1", and -1 or 3
    // give "NO_SUCH_DIGEST".
    if (digestCode < 0 || digestCode >= stdDigests.length)
      digestCode = 0;
    return stdDigests[digestCode];
  }


  //////////////////////////////////////////////////////////////////////////////
  // Internal Constants

  /** Actual default. */
  static private final int BIN = 4 * 1024;

  
  //////////////////////////////////////////////////////////////////////////////
  // Internal Attributes

  /** Database connection. */
  private DB db;

  /** Configured bin size or a negative value for default. */
  private final int binSize;

  /** Low-level database access. */
  private DiffFacade diffFacade;

  /**
   * Use paged implementation.
   * @see #pagedCreate
   */
  public boolean usePaged;

  /** Verbose debugging flag. */
  public boolean verbose;

    
  //////////////////////////////////////////////////////////////////////////////
  // Construction

  /**
   * Construct with default database and bin size.
   */
  public DB_DAO() {
    // The default bin size of 4096 is not negative, so the "dao.bin.slots" property is read only
    // when a negative size is passed explicitly.
    this(new DB(), BIN);
  }

  /**
   * Construct with explicit database.
   * */
  public DB_DAO(DB useDB) {
    this(useDB, BIN);
  }

  /**
   * Construct with explicit database and bin size.
   * <p>
   * 
   * You use this method instead of the default constructor to specify a
   * nondefault bin size.
   * 
   * @param useDB
   *          is the database to wrap.
   * @param binSize
   *          is the desired size of each paged-diffs "bin". If negative, the
   *          system property "dao.bin.slots" is used, else the <em>BIN</em>
   *          constant value.
   *          <p>
   * 
   *          Paged representation is disabled by the system property
   *          "dao.paging.disabled".
   */
  public DB_DAO(DB useDB, int binSize) {
    this.db = useDB;
    this.binSize = binSize;
    diffFacade = new DiffFacade(useDB);
    // Boolean.getBoolean is true only when the property is set to "true", ignoring case, so paging
    // is on by default. Both flags are read once here and can be reassigned later.
    usePaged = !Boolean.getBoolean("dao.paging.disabled");
    verbose = Boolean.getBoolean("dao.verbose");
  }


  //////////////////////////////////////////////////////////////////////////////
  // Accessors

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Prints "paged DB_DAO" or "unpaged DB_DAO", followed by the DB status.
    return ""
        + (usePaged ? "" : "un")
        + "paged DB_DAO"
        + ", DB: " + db.status();
  }

  /**
   * Low-level database access.
   */
  public DiffFacade getFacade() {
    return diffFacade;
  }

  /**
   * Wrapped database.
   */
  public DB getDB() {
    return db;
  }

  //
  // Returns the digest name for a supplied code
  //

  /**
   * <p>
   * Get a digest algorithm name.
   * 
   * @param digestID
   *          code identifying digest algorithm.
   * @return corresponding name. Default code and unrecognized values
   *         <em>always</em> return "NO_SUCH_DIGEST".
   */  
  public String digestName(int digestID) {
    return stdDigestName(digestID);
  }


  //////////////////////////////////////////////////////////////////////////////
  // Database Administration

  // Renews the database
  //

  /**
   * <p>
   * Renews the database through the facade.
   */
  public void renew() throws IOException {
    try {
      diffFacade.renew();
    } catch (SQLException phenomenon) {
      throw wrap(phenomenon);
    }
  }


  //////////////////////////////////////////////////////////////////////////////
  // diff_id Administration
  //

  // Deletes a diff_id
  //

  /**
   * @param diffID
   *          to delete. Ignores 0.
   * 
   * @throws IOException
   *           wrapping any SQL error.
   * 
   * @see diffFacade#diffDel
   */
  public void deleteDiffID(int diffID) throws IOException {
    // 0 stands for no diff and is ignored without touching the database.
    if (diffID == 0)
      return;
    try {
      diffFacade.diffDel(diffID);
    } catch (SQLException phenomenon) {
      throw wrap(phenomenon);
    }
  }

  //
  // Last diff_id
  //

  /**
   *                Gets the last diffID.
   *                @return last diffID
   *           
   */
  public int lastDiffID() throws IOException {
    try {
      return diffFacade.lastDiffID();
    } catch (SQLException phenomenon) {
      throw wrap(phenomenon);
    }
  }


  //////////////////////////////////////////////////////////////////////////////
  // Open of historyID

  // Opens a History Sequence
  //

  /**
   * <p>
   * Open history. 
   * @param seq is the history sequence to open.
   * @param createIfNeeded is true to return a history even if it is
   *          empty. False means a null result is possible.
   * @return transfer object for the supplied sequence's history.
   * @throws IOException   wrapping any SQL error.  
   * @see com.tornetia.diffengine.dao#HistoryTransfer
   */
	public HistoryTransfer getHistory(HistorySequence seq, boolean createIfNeeded)
			throws IOException {
		try {
			DBHist dbHistory = new DBHist();
			dbHistory.from(seq, diffFacade);
			// With createIfNeeded false, an empty history yields null rather than a transfer
			// object.
			if (dbHistory.size() == 0 && !createIfNeeded)
				return null;
			// set digestCode that will be used for access
			dbHistory.digestCode = 1;
			// construct transfer HistoryObject to return
			HistoryTransfer history = new HistoryTransfer();
			// The DBHist itself is the opaque historyID. asDBHist later accepts only this type.
			history.historyID = dbHistory;
			history.digestCode = dbHistory.digestCode;
			// summaryCount is the history size at the time of opening.
			history.summaryCount = dbHistory.size();
			return history;
		} catch (SQLException phenomenon) {
			throw wrap(phenomenon);
		}
	}


  //////////////////////////////////////////////////////////////////////////////
  // Differences representation.

  //
  // Construction
  //

  /**
   * <p>
   * Create Differences instance.
   * 
   * @param slots
   *          desired
   * @param digestSize
   *          of 0 means thin, else fat.
   * 
   * @return thin Differences for (digestSize == 0), else a fat
   *         Differences.
   * 
   * <p>
   * Depending on <kbd>usePaged</kbd>, these will be either paged
   * Differences if true, or bulk Differences if false.
   * */
  public Differences persistableDifferences(int slots, int digestSize)
      throws IOException {
    Differences diffs;
    if (usePaged) { // default
      diffs = pagedCreate(slots, digestSize);
    } else { 
    	diffs = bulkCreate(slots, digestSize);
    }
    // Verbose output is printed only for a non-null result.
    if (diffs != null && verbose)
      System.out.println("** DAO created: " + diffs);
    return diffs;
  }


  //
  // Diagnostics
  //

  /**
   * Basic debugging information.
   */
  public String debugString(Object history, Long summaryID) {
    // When a summary ID is given, it is shown instead of the history.
    if (summaryID == null) {
      return history.toString();
    } else {
      return summaryID.toString();
    }
  }


  //
  // Allocate a new summaryID (step 1 of save)
  // 

  /**
   * Create a new summary: step 1 of save.
   * 
   * @param history
   *          is the nameSpace specifier.
   * @return summaryID
   *           to save.
   * 
   * @throws IOException
   *           if no hiding summary exists.
   *            
   */  
	public Long newSummaryID(Object history) throws IOException {
		DBHist dbHistory = asDBHist(history);
		// Succeeds only when the history reports a hiding newest entry. Clearing the flag turns
		// that entry into the new summary, whose ID is returned.
		if (!dbHistory.isHiding())
			throw new IOException("Can't create summary " + dbHistory);
		// clear hiding flag: this makes it a real summary
		dbHistory.hideNewest(false);
		return dbHistory.newest().bigCatID();
	}


  //
  // Remove a summaryID
  // 

  /**
   * <p>
   * Remove a summary.
   * 
   * @param history
   *          is this history
   * @param oldSummaryID
   *          to remove.
   * 
   * @throws FileNotFoundException
   *           for nonexistent summary. Other IO failures wrap SQLExceptions.
   * 
   * @see com.tornetia.dal.facade#diffRemove
   */
  public void remove(Object history, Long oldSummaryID)
      throws IOException {
    DBHist dbHistory = asDBHist(history);
    try {
      // Summary IDs are looked up as int. A null oldSummaryID throws NullPointerException before
      // any lookup.
      int revIdx = dbHistory.indexOf(oldSummaryID.intValue());
      if (revIdx < 0) 
        throw new FileNotFoundException("No such summary: " + oldSummaryID);
      // Associated data is removed before the rev itself is eliminated.
      CatRev rev = dbHistory.revAt(revIdx);
      // remove associated data while rev.forkInfos are still defined
      diffFacade.diffRemove(rev);
      // and remove rev itself
      dbHistory.eliminate(revIdx);
    } catch (SQLException phenomenon) { 
    	throw wrap(phenomenon); 
    }
  }  


  //
  // Sequencing
  // 

  /**
   * Summary after or before a supplied one.
   * 
   * @param history
   *          is the timeline.
   * @param summaryID
   *          is the reference summaryID in-timeline.
   * @param older
   *          selects the direction from summaryID.
   * @return the adjacent summaryID if it exists in the timeline, else null.
   */
  public Long nextSummaryID(Object history, Long summaryID,
      boolean older) throws IOException {
    DBHist dbHistory = asDBHist(history);
    CatRev rev = dbHistory.nextRev(summaryID,
        older);
    if (rev != null)
      return rev.bigCatID();
    return null;
  }

    
  //////////////////////////////////////////////////////////////////////////////
  // Operational methods

  //
  // Fill out a summary
  // 

  /**
   * Fill out an existing summary.
   * 
   * @param trans
   *                          is the transfer object to be filled-out. 
   */	
  public void fillSummary(SummaryTransfer trans) throws IOException {
    // define default return
    trans.basisID = null; 
    // Defaults are set before any lookup, so a failure in asDBHist or getRev leaves trans cleared
    // rather than holding stale values.
    trans.lengthAttr = 0; 
    trans.flagAttrs = 0; 
    trans.otherAttrs = null; 
    trans.forks(0);
    DBHist dbHistory = asDBHist(trans.historyID);
    CatRev rev = dbHistory.getRev(trans.summaryID.intValue());
    // fill-out the rev from database
    diffFacade.revFill(rev);
    // transfer values
    trans.basisID = rev.bigBasisID();
    trans.flagAttrs = rev.flagAttrs;
    trans.lengthAttr = rev.lengthAttr;
    try {
      int forkCount = rev.forks();
      trans.forks(forkCount);
      for (int i = 0; i < forkCount; i += 1) {
        // The caller gets a duplicate of the fork info. The rebuilt differences are null when the
        // fork's pagerID is 0 or less.
        trans.forkInfos[i] = rev.catForkInfo(i).dup();
        // rebuild and save for caller
        trans.forkDiffs[i] = rebuildDiffs(rev.catForkInfo(i));
      }
    } catch (SQLException phenomenon) {
      // On SQL failure the fork count is reset to 0, so the caller never sees a partly filled fork
      // array.
      trans.forks(0);
      throw wrap(phenomenon);
    }
  }

  /**
   * Only forks 0 and 1 are cleared. Each non-null entry is then copied into the fork at its own
   * index. A null entry leaves that fork null, and persistDiffs skips such forks.
   */
  private void assignForks(CatRev rev, ForkInfo[] forkInfos) {
    // clear existing
    rev.keepForkInfo(0, null); 
    rev.keepForkInfo(1, null); 
    // include
    if (forkInfos != null) {
      for (int forkID = 0; forkID < forkInfos.length; forkID += 1) {
        ForkInfo info = forkInfos[forkID];
        if (info != null) {
          rev.keepForkInfo(forkID, new CatForkInfo(info));
        }
      }
    }
  }
  


  //
  // Persist a summary
  // 

  /**
   * <p>
   * Persist a summary.
   * 
   * @param trans
   *          is the summary transfer object.
   * 
   *  @throws IOException
   *           wrapping any SQL error
   */	
  public void persist(SummaryTransfer trans) throws IOException {
    DBHist dbHistory = asDBHist(trans.historyID);
    CatRev rev = dbHistory.getRev(trans.summaryID.intValue());
    // validate that rev is persistable (state 0: unpersisted)
    trans.persistID = null;
    // Only state 0 (unpersisted) is accepted, so persisting the same summary twice throws.
    if (!rev.stateIs(CatRev.MUTABLE)) {
      throw new IOException("Already loaded or persisted: " + rev);
    }
    // assign revision attributes
    rev.basisID = 0;
    if (trans.basisID != null) {
      // validate that the basis exists
      dbHistory.getRev(trans.basisID.intValue());
      rev.basisID = trans.basisID.intValue();
    }
    // Only the low 8 bits of flagAttrs survive the cast, e.g. 0x1FF is stored as the byte 0xFF.
    rev.flagAttrs = (byte) trans.flagAttrs;
    // The digest code comes from the history, which getHistory sets to 1.
    rev.digestID = dbHistory.digestCode;
    rev.lengthAttr = trans.lengthAttr;
    try {
      // partially persisted until revPersist() completes
      assignForks(rev, trans.forkInfos);
      Differences[] diffs = trans.forkDiffs;
      // A null forkDiffs persists no differences. Array index i is used as the fork index, so
      // forkDiffs[i] pairs with forkInfos[i].
      if (diffs != null)
        for (int forkIdx = 0; forkIdx < diffs.length; forkIdx += 1)
          persistDiffs(rev, forkIdx, diffs[forkIdx]);
      // update persistent columns
      int diffID = diffFacade.revPersist(rev);
      trans.persistID = new Integer(diffID);
    } catch (SQLException phenomenon) {
      // Rollback deletes by rev.catID. If that delete also fails, its exception is thrown and the
      // original SQL error is dropped.
      try {
        // rollback: cleanup any partial persistence
        diffFacade.diffDel(rev.catID);
      } catch (SQLException phenomenon2) {
        // double fault: rollback failed
        throw wrap(phenomenon2);
      }
      // successful rollback, propagate original fault
      throw wrap(phenomenon);
    }
  }


  //
  // Finish a summary
  // 

  /**
   * <p>
   * Finish (commit) a summary.
   * 
   * @param trans
   *          identifies the summary to finish.
   * 
   * @throws IOException
   *           if the summary is already completed or not persisted.
   */
	public void finish(SummaryTransfer trans) throws IOException {
		DBHist dbHistory = asDBHist(trans.historyID);
		CatRev rev = dbHistory.getRev(trans.summaryID.intValue());
		// The completed check comes first, so a second finish reports "Already completed" rather
		// than a state error.
		if (rev.completed)
			throw new IOException("Already completed summary: " + trans.summaryID);
		// state 2: persisted
		if (!rev.stateIs(CatRev.FULL))
			throw new IOException("Unpersisted summary: " + trans.summaryID);
		// final error check done: set permanent flag
		rev.completed = true;
		// add completion flag to trans
		trans.flagAttrs = rev.flagAttrs();
		
	}


  // <code>File</code> access
  // 

  /**
   * UNIMPLEMENTED.
   * 
   * @param isDir
   *          indicates directory temp.
   * @param prefix
   *          is the name prefix of temp.
   * @param suffix
   *          is the name suffix of temp.
   * @throws IOException
   *           always.
   */
  public File makeTemp(boolean isDir, String prefix, String suffix)
      throws IOException {
    throw new IOException("UNIMPLEMENTED");
  }

  
  //////////////////////////////////////////////////////////////////////////////
  // Accessor for Representation
    
  /**
   * Cast a historyID to its representation.
   */
  protected DBHist asDBHist(Object history) throws IOException {
    // A null history fails instanceof and is rejected with the same IOException.
    if (history instanceof DBHist)
      return (DBHist) history;
    throw new IOException("Invalid historyID: " + history);
  }

  // Wraps a <code>SQLException</code>
  // 

  /**
   * Wrap a SQL error as an IOException. May be overridden.
   */
  protected IOException wrap(SQLException phenomenon) {
    return new DAOSQLException(phenomenon);
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  // Bulk versions

  //
  // Rebuild Differences from persistence
  // 
 
  /**
   * <p>
   * Rebuild pre-digested Differences from a summary value.
   * 
   * @param forkInfo
   *          that was persisted for value.
   * @return rebuilt Differences, or null if none was persisted.
   * @see diffFacade#hashLoad
   * @see #bulkRebuild
   * @see #pagedRebuild
   */
  private Differences rebuildDiffs(CatForkInfo forkInfo)
      throws SQLException {
    Differences diffs;
    // The current usePaged setting picks the rebuild path, whichever path persisted the data.
    // bulkRebuild accepts only single-page pagers, and bulkPersist always writes exactly one page.
    if (usePaged) { // default
      diffs = pagedRebuild(forkInfo);
    } else { 
    	diffs = bulkRebuild(forkInfo);
    }
    if (diffs != null && verbose)
      System.out.println("** DAO rebuilt: " + diffs);
    return diffs;
  }  


  //
  // Persist pre-digested Differences
  // 

  /**
   * <p>
   * Persist pre-digested Differences.
   * 
   * The fork's pagerID is set to 0 before persisting and to the pager's
   * ID once all elements are persisted.
   * 
   * @param rev
   *          which needs to be persisted.
   * @param forkIdx
   *          identifies the fork.
   * @param diffs
   *          are Differences to persist.
   * 
   * @see diffFacade#persistablePager
   */
	private void persistDiffs(CatRev rev, int forkIdx, Differences diffs)
			throws SQLException {
		// Null or empty differences are skipped and the fork's pagerID is left untouched.
		if (diffs == null || diffs.slots() == 0)
			return;
		// A fork with no info has nowhere to record a pagerID, so it is skipped.
		if (rev.catForkInfo(forkIdx) == null)
			return;
		// save persist intent
		rev.catForkInfo(forkIdx).pagerID = 0;
		if (!diffs.canPut())
			throw new SQLException("Can't persist a read-only: "
					+ diffs.getClass());
		// From here on the fork's pagerID stays 0 unless every page is stored. A pagerID of 0
		// makes bulkRebuild and pagedRebuild return null, so a failed write reads back as "nothing
		// persisted".
		HashPager hash = diffFacade.persistablePager(rev, forkIdx, diffs);
		if (hash == null)
			throw new SQLException("Can't persist: " + rev 
					+ ", forkID: " + forkIdx + ", diffs: " + diffs); 
		// Only BulkDiffs and PagedDiffs can be written; any other Differences aborts the persist.
		if (diffs instanceof BulkDiffs) {
			bulkPersist(hash, (BulkDiffs) diffs);
		} else if (diffs instanceof PagedDiffs) {
			pagedPersist(hash, (PagedDiffs) diffs);
		} else {
			throw new SQLException("Can't persist a: "
					+ diffs.getClass());
		}
		// save persisted reference
		rev.catForkInfo(forkIdx).pagerID = hash.pagerID();
	}


  //////////////////////////////////////////////////////////////////////////////
  // Bulk versions
  
  /**
   * @param slots
   *          desired
   * @param digestSize
   *          of 0 means thin, else fat.
   *          
   * @return thin bulk Differences, else a fat bulk Differences.
   * 
   * @see #persistableDifferences Differences
   * 
   */
  private Differences bulkCreate(int slots, int digestSize) {
    if (digestSize == 0)
      return new BulkDiffsThin(slots);
    return new BulkDiffsFat(slots, digestSize);
  }
  
  
	/**
	 * @param bulkInfo
	 *          that was persisted for value.
	 * 
	 * @return pre-digested value of forkInfo, or null if none was persisted.
	 * 
	 * @see #pagedRebuild
	 */
	private Differences bulkRebuild(CatForkInfo bulkInfo) throws SQLException {
		if (bulkInfo.pagerID <= 0)
			return null;
		// get copy of persistent image
		HashPager hashCopy = diffFacade.hashLoad(bulkInfo.pagerID);
		// Bulk data is always stored as exactly one page; any other count cannot be rebuilt as
		// bulk.
		if (hashCopy.pageCount() != 1)
			throw new SQLException("Can't rebuild with pageCount = "
					             + hashCopy.pageCount());
		int digestSize = hashCopy.digestSize();
		// construct bulkDiffs without data
		Differences result;
		if (digestSize == 0) {
			result = new BulkDiffsThin(hashCopy.slots(), hashCopy.size(), null);
		} else {
			result = new BulkDiffsFat(hashCopy.slots(), digestSize, hashCopy.size(), null);
		}
		// back it with the persistent pager
		return new BulkDiffsPager((BulkDiffs) result, hashCopy);
	}  
  
  
  
	/**
	 * Persist bulk Differences as a single page.
	 */
	private void bulkPersist(HashPager hash, BulkDiffs diffs)
			throws SQLException {
		hash.paging(0, 1); // now has a single page
		// The whole bulk array becomes page 0. Its length is reported to both DB hooks, and each
		// hook runs before the write it announces.
		byte[] bulk = diffs.bulkArray();
		// notify the DB before creating the hash
		db.beforeHashCreated(hash.pageCount(), bulk.length);
		// create the pager
		hash.persist();
		// notify the DB before storing the page
		db.beforeHashStored(bulk.length);
		// assign the single bulk page
		hash.addPage(0, bulk);
	} 
 
  
  //////////////////////////////////////////////////////////////////////////////
  // Paged methods

  /**
   * Make simple paged.
   */
  private PagedDiffs newPagedDiffs(int slots, int digestSize, int size) {
    if (digestSize == 0)
      return new PagedDiffsThin(slots, size);
    return new PagedDiffsFat(slots, digestSize, size);
  }

  /**
   * Make a mapper of prescribed bin size.
   */
  private Mapper newMapper(int slots, int digestSize) {
    int binSlots = binSize;
    // A missing or unparsable "dao.bin.slots" property falls back to 4096.
    if (binSlots < 0)
      binSlots = Integer.getInteger("dao.bin.slots", BIN).intValue();
    // thin diffs use far less space per slot
    if (digestSize == 0)
      binSlots *= 128;
    // Thin bins hold 128 times as many slots, e.g. 4096 * 128 = 524288.
    return new BinMapper(binSlots);
  }
  


  //
  // Persist paged differences
  //

  /**
   * <p>
   * Create paged Differences backed by a RAM pager.
   * 
   * @param slots
   *          desired
   * @param digestSize
   *          of 0 means thin, else fat.
   *          
   * @return paged Differences.
   * 
   * @see #persistableDifferences Differences
   * @see #pagedRebuild
   */
  private Differences pagedCreate(int slots, int digestSize) {
    // New paged differences start empty and live in RAM until persistDiffs writes them.
    PagedDiffs diffs = newPagedDiffs(slots, digestSize, 0);
    // new pager with a bin mapper
    Pager pager = new RAMPager(newMapper(slots, digestSize));
    diffs.setPager(pager);
    return diffs;
  }


	/**
	 * @param forkInfo
	 *          that was persisted for value.
	 * 
	 * @return pre-digested value of forkInfo, or null if none was persisted.
	 * 
	 * @see #pagedCreate
	 */
	private Differences pagedRebuild(CatForkInfo forkInfo) throws SQLException {
		if (forkInfo.pagerID <= 0)
			return null;
		// get copy of persistent image
		HashPager hashCopy = diffFacade.hashLoad(forkInfo.pagerID);
		int slots = hashCopy.slots();
		int digestSize = hashCopy.digestSize();
		// The mapper is not loaded from storage. It is recomputed from the current bin settings,
		// using only slots and digestSize read from the stored pager.
		Mapper mapper = newMapper(slots, digestSize);
		// The mapper must be set on the loaded pager before that pager backs the new PagedDiffs.
		hashCopy.setMapper(mapper);
		// construct pagedDiffs
		PagedDiffs difs = newPagedDiffs(slots, digestSize, hashCopy.size());
		// set recovered pager
		difs.setPager(hashCopy);
		return difs;
	}


	/**
	 * Persist paged Differences page by page.
	 */
	private void pagedPersist(HashPager hash, PagedDiffs diffs)
			throws SQLException {
		Mapper mapper = diffs.getPager().getMapper();
		// Page 0's slot count is given as the slots per page for all pages.
		int pageCount = mapper.pageCount();
		// assign paging so hash can be allocated
		hash.paging(mapper.pageSlots(0), pageCount);
		// notify the DB before creating the hash,
		// just 1st page since pageSize assumed stable
		db.beforeHashCreated(pageCount, mapper.pageLen(0));
		// create the pager
		hash.persist();
		// Pages are read from the in-memory pager in index order. Each page's byte length is
		// reported to the DB before that page is stored.
		for (int idx = 0; idx < pageCount; idx += 1) {
			Page page = diffs.getPager().getPage(idx);
			// notify the DB before storing the page
			db.beforeHashStored(page.bytes.length);
			// store this page
			hash.addPage(idx, page.bytes);
		}
	} 


}
