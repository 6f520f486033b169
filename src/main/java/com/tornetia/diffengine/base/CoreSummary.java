/*
 * Implements a FileSummary on top of one SummaryTransfer, reaching storage through its
 * CoreHistory. A new summary starts mutable and collects attributes, a basis and per-fork info.
 * persist() writes them once and makes the summary read-only, and complete() then marks it
 * finished. Reads go through fill(), which loads the transfer lazily whenever its history ID is
 * null; a completed record loaded this way stays immutable. Basis lookups walk nextSummary toward
 * older summaries, relying on a basis always having a smaller ID.
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.BackupAttributes;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.dao.SummaryTransfer;

import java.io.IOException;

/**
	CoreSummary is the implementation-independent core of FileSummary,
	working through its CoreHistory and a SummaryTransfer.
*/
public abstract class CoreSummary implements FileSummary
{
	/**
	 * Forks are indexed from 0 up to this bound, and addForkInfo rejects any index outside it.
	 */
	private static final int MAX_FORKS = 4;

	protected final CoreHistory history;
	protected final Long ID;
	private final SummaryTransfer transfer;
	private boolean mutable;
	private ForkInfo[] myInfos;
	private int myForks;
	protected boolean saveThin;


	/**
		@param ID must be a non-negative, persistable ID.
	*/
	protected CoreSummary( CoreHistory theHist, Long ID)
	{
		if (ID < 0L)  throw new IllegalArgumentException( "Invalid ID: " +ID);
		// Fail fast on a null history.
		theHist.hashCode();

		this.ID = ID;

		history = theHist;

		transfer = new SummaryTransfer();
		mutable = true;
		myInfos = new ForkInfo[0];
		myForks = 0;
	}

	@Override
	public String toString()
	{
		return history.debugString( ID);
	}

	public FileHistory getHistory()
	{
		return history;
	}

	public long getID()
	{
		return ID;
	}

	/**
		Return a new attributes object built from the current transfer state.
	*/
	public BackupAttributes getAttributes()
	{
		Number persistID = transfer.persistID;
		// The persist ID is reported only while the summary is incomplete; once the completed flag
		// is set, PERSISTED is left out.
		if (completed())  persistID = null;

		return BasicAttributes.toAttrs( transfer, persistID);
	}

	/**
		Return whether the completed flag is set.
	*/
	protected boolean completed()
	{
		return transfer.hasFlags( SummaryTransfer.FLAG_COMPLETE);
	}

	protected void mustBeMutable() throws IOException
	{
		if (!mutable)  throw new IOException( "State must be mutable: " +this);
	}

	public void addAttributes( BackupAttributes attrs)
	{
		// Once the summary is immutable, attributes are dropped silently instead of raising an
		// error.
		if (mutable)  BasicAttributes.applyAttrs( transfer, attrs);
	}

	public void persist() throws IOException
	{
		if (transfer.persistID != null)  throw new IOException( "Already persisted: " +this);

		mustBeMutable();
		prepPersist();

		history.persist( transfer);

		// Clearing the transfer's fork data and historyID lets the next fill() reload the saved
		// forks, and clearing mutable makes later setters fail.
		transfer.forks( 0);
		myInfos = new ForkInfo[ myForks];
		mutable = false;
		transfer.historyID = null;
	}

	protected void prepPersist()
	{
		transfer.summaryID = ID;
		transfer.forks( myForks);

		int limit = transfer.forkInfos.length;
		for (int loop = 0; loop < limit; ++loop)
		{
			ForkInfo info = myInfos[ loop];
			if (info == null)  continue;

			transfer.forkInfos[ loop] = info.dup();
			Differences diffs = info.getDifferences();
			// Fat differences and null slots are always handed on; thin ones are handed on only
			// when saveThin is set, and otherwise the slot is cleared.
			if (diffs == null || (diffs.isFat() ||  saveThin))
			{
				transfer.forkDiffs[ loop] = diffs;
			}
			else
			{
				transfer.forkDiffs[ loop] = null;
			}
		}
	}


	public void complete() throws IOException
	{
		history.finish( transfer);
		// finish() sets historyID again; cleared so the next fill() still reloads what persist() saved.
		transfer.historyID = null;
	}

	protected boolean removable() throws IOException
	{
		for (FileSummary fksum = this;	fksum != null;
		 fksum = fksum.nextSummary( false))
		{
			// The walk starts with this summary itself and checks every later summary in the
			// chain; any one that names this summary as its basis blocks removal.
			if (fksum.basisSummary() == this)  return false;
		}
		return true;
	}

	protected void delete() throws IOException
	{
		history.remove( ID);
	}

	public FileSummary basisSummary() throws IOException
	{
		fill();

		if (transfer.basisID == null)  return null;

		long basisID = transfer.basisID.longValue();
		if (basisID <= 0)  return null;			// standalone FileSummary

		// A basis must have a smaller ID. For example, a basis of 7 for summary 12 is found by
		// stepping through nextSummary until ID 7 appears, and reaching the end of the chain
		// fails.
		if (basisID >= getID())
		{
			throw new IOException( "Basis ID isn't older: " +basisID);
		}

		FileSummary worker = this;
		for (;;)
		{
			worker = worker.nextSummary( true);

			if (worker == null)
			{
				throw new IOException( "Basis ID not found: " +basisID);
			}

			if (worker.getID() == basisID)  return worker;
		}
	}

	public void setBasis( FileSummary anFKSum) throws IOException
	{
		mustBeMutable();
		if (anFKSum == null)
		{
			transfer.basisID = null;
			return;
		}

		if (anFKSum.getHistory() != getHistory())
		{
			throw new IOException( "Basis isn't from same history: " +anFKSum);
		}

		Long anID = new Long( anFKSum.getID());
		// The same ordering rule as basisSummary applies: the basis must be older, so an equal or
		// larger ID is rejected.
		if (anID.longValue() >= getID())
		{
			throw new IOException( "Basis ID isn't older: " +anID);
		}

		transfer.basisID = anID;
	}

	public int forks()
	{
		return myForks;
	}

	public ForkInfo getForkInfo( int which)
	{
		if (!mutable)
		{
			try
			{
				fill();
			}
			catch (Exception exc)
			{
				which = -1;
			}
		}

		// Any error, including a failed fill, returns null.
		if (which < 0 || which >= forks())  return null;

		return myInfos[ which];
	}

	public void addForkInfo( int which, ForkInfo info) throws IOException
	{
		mustBeMutable();
		if (which < 0 || which >= MAX_FORKS)
		{
			throw new IOException( "ForkID out of range: " +which
				+", max: " +MAX_FORKS);
		}

		// The array grows to the full MAX_FORKS size on the first add, so any valid index can be
		// written directly.
		if (myInfos.length < MAX_FORKS)
		{
			ForkInfo[] longerInfos = new ForkInfo[ MAX_FORKS];
			System.arraycopy( myInfos, 0, longerInfos, 0, myInfos.length);
			myInfos = longerInfos;
		}

		myInfos[ which++] = info;
		if (which > myForks)  myForks = which;

		// Store forks as a consecutive range unless reset.
		if (info == null && myForks == which)
		{
			// Example: with forks 0 and 2 set, myForks is 3. Clearing index 2 scans down past the
			// null slots and leaves myForks at 1, while clearing a middle index leaves the count
			// unchanged.
			while (--which >= 0   &&  myInfos[ which] == null)  {}
			myForks = (which + 1);
		}
	}

	protected void fill() throws IOException
	{
		if (transfer.historyID == null)
		{
			transfer.summaryID = ID;
			history.fill( transfer);

			// A completed record loaded from storage makes the summary read-only; an incomplete
			// one keeps whatever mutability it already had.
			mutable &= !completed();
			myInfos = transfer.forkInfos;
			myForks = myInfos.length;

			// The differences array is captured before transfer.forks(0) is called, then attached
			// to each non-null loaded fork.
			Differences[] diffArr = transfer.forkDiffs;
			transfer.forks( 0);

			for (int loop = 0; loop < myInfos.length; ++loop)
			{
				if (myInfos[ loop] != null)  myInfos[ loop].setDifferences( diffArr[ loop]);
			}
		}
	}

}
