package com.tornetia.diffengine.api;

import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;

import java.io.IOException;

/**
	A Historian object acquires FileHistory objects for a
	family of Files through its HistorianDAO.
*/

public abstract class Historian
{
	/**
	 * Must be set through configureDAO() before getFileHistory() is called.
	 */
	protected HistorianDAO theDAO;

	public void configureDAO( HistorianDAO access)
	{
		theDAO = access;
	}

	public FileHistory getFileHistory( HistorySequence sequence, boolean forUpdate)
	 throws IOException
	{
		HistoryTransfer xfer = theDAO.getHistory( sequence, forUpdate);
		// No transfer means there is no history for this sequence, so null is returned.
		if (xfer == null)  return null;

		return makeHistory( theDAO, xfer);
	}


	/**
		Build a FileHistory from the given HistoryTransfer.
	*/
	protected abstract FileHistory makeHistory( HistorianDAO hisDAO,
		HistoryTransfer xfer) throws IOException;

}
