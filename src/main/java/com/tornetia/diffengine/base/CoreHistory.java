/*
 * Supplies the FileHistory behaviour shared by implementations. It holds a history ID, a summary
 * count and a digest code taken from a HistoryTransfer, and forwards summary loads, saves,
 * completions and removals to the HistorianDAO. Subclasses supply getSummary and newSummary; the
 * summary walks here start at getSummary and follow nextSummary. Each DAO-bound helper stamps the
 * history ID onto the transfer first, and remove() keeps the cached length in step with the store.
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;
import com.tornetia.diffengine.diffs.BulkDiffsFat;
import com.tornetia.diffengine.diffs.BulkDiffsThin;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

/**
	CoreHistory is not a complete finished class. It represents
	implementation-independent core functionality for FileHistory
	and binds it to the DAO.
*/
public abstract class CoreHistory implements FileHistory
{
	protected final HistorianDAO theDAO;
	protected final Object historyID;
	protected int length;
	protected int digestCode;

	protected CoreHistory( HistorianDAO hisDAO, HistoryTransfer xfer)
	{
		theDAO = hisDAO;
		historyID = xfer.historyID;
		length = xfer.summaryCount;
		digestCode = xfer.digestCode;
	}

	@Override
	public String toString()
	{
		return historyID.toString();
	}

	public String debugString( Long summaryID)
	{
		return theDAO.debugString( historyID, summaryID);
	}

	public int length()
	{
		return length;
	}

	public FileSummary[] getAllSummaries( boolean forUpdate) throws IOException
	{
		// The array is sized from the cached length; if the chain ends early, the remaining
		// entries stay null.
		FileSummary[] list = new FileSummary[ length()];
		FileSummary elem = getSummary( forUpdate);

		for (int count = 0;  (count < list.length  &&  elem != null);
			elem = elem.nextSummary( forUpdate))
		{
			list[ count++] = elem;
		}

		return list;
	}

	public FileSummary[] removableSummaries( int target) throws IOException
	{
		// Example: with 5 summaries and a target of 2, the two most recent summaries and every
		// basis they reach are kept, and the rest are returned.
		if (target >= length() || length() == 0)  return new FileSummary[ 0];

		// Mark the retained summaries and their entire basis chains.
		HashSet kept = new HashSet();

		FileSummary summary = getSummary( true);
		// Each retained summary's basis chain is followed to its end, so a base shared by several
		// kept summaries is just added to the set again.
		for (int count = target;	(count > 0  &&  summary != null);
		 summary = summary.nextSummary( true), --count)
		{
			kept.add( summary);

			FileSummary basis = summary.basisSummary();
			while (basis != null)
			{
				kept.add( basis);
				basis = basis.basisSummary();
			}
		}

		// Everything not marked is removable.
		FileSummary[] removal = new FileSummary[ length() - kept.size()];
		// The removal array is sized as length minus the kept count, and the second walk from the
		// most recent summary fills it with the unmarked summaries.
		if (removal.length == 0)  return removal;
	
		summary = getSummary( true);
		for (int count = 0;	 summary != null;
		 summary = summary.nextSummary( true))
		{
			if (!kept.contains( summary))  removal[ count++] = summary;
		}

		return removal;
	}

	public MessageDigest newDigest( boolean persisted)
	 throws NoSuchAlgorithmException
	{
		// The algorithm name comes from the DAO's mapping of the stored digest code.
		return MessageDigest.getInstance( theDAO.digestName( digestCode));
	}

	/**
		Make a Differences object for the given slots, fat if a digester
		is given, or obtained from the DAO if persisted.
	*/
	public Differences newDifferences( MessageDigest digester, int slots, boolean persisted)
	 throws IOException
	{
		int digestSize = 0;
		if (digester != null)  digestSize = digester.getDigestLength();

		// A persisted request takes precedence and hands the DAO the slot count and digest size.
		// Otherwise a zero size, meaning no digester, yields a thin object that keeps no digests.
		if (persisted)  return theDAO.persistableDifferences( slots, digestSize);

		if (digestSize == 0)  return new BulkDiffsThin( slots);
		else  return new BulkDiffsFat( slots, digestSize);
	}

	/**
		Set the history ID and call into the HistorianDAO to set the rest.
	*/
	protected void fill( SummaryTransfer xfer) throws IOException
	{
		xfer.historyID = historyID;
		theDAO.fillSummary( xfer);
	}

	protected void persist( SummaryTransfer xfer) throws IOException
	{
		xfer.historyID = historyID;
		theDAO.persist( xfer);
	}

	protected void finish( SummaryTransfer xfer) throws IOException
	{
		xfer.historyID = historyID;
		theDAO.finish( xfer);
	}

	protected void remove( Long summaryID) throws IOException
	{
		theDAO.remove( historyID, summaryID);
		// The cached length drops only after the DAO call returns, so a removal that throws leaves
		// it unchanged.
		--length;
	}

}
