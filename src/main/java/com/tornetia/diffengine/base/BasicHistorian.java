package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;

import java.io.IOException;

/**
	BasicHistorian obtains LinkedHistory objects from
	its HistorianDAO. Only its makeHistory() method is implemented here.
*/
public class BasicHistorian extends Historian
{

	protected FileHistory makeHistory( HistorianDAO hisDAO, HistoryTransfer xfer)
	 throws IOException
	{
		// prep() must run before the history is handed out.
		LinkedHistory history = new LinkedHistory( hisDAO, xfer);
		history.prep();

		return history;
	}

}
