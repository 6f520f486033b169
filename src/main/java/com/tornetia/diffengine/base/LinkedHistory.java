package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;

import java.io.IOException;

/**	A history of FileSummary entries for a single file, in a LinkedSummary chain. */
public class LinkedHistory
	extends CoreHistory
{
/** The LinkedSummary chain guaranteed at all times to have at least END.*/
private LinkedSummary root;


/**	Construct an empty history. Must be prepared with prep() before use.*/
public LinkedHistory(HistorianDAO dao, HistoryTransfer info)
	{
		super(dao, info);
		root = new LinkedSummary(this);
	}


public void prep() throws IOException 
	{
		// The chain is cleared first so prep() can be called again on the same history.
		root.unlink(); length = 0;
		// On a read failure the chain is emptied again, so no partial history remains.
		try 
			{
				for (Long id = theDAO.nextSummaryID(historyID, null, true); id != null;
				    id = theDAO.nextSummaryID(historyID, id, false) )
					add(id);
			}
		catch (IOException x) 
			{ root.unlink(); length = 0; throw x; }
		// Cross-checks the counter against the ring; it throws IllegalStateException if they
		// disagree.
		length(); 
	}




protected LinkedSummary add(Long id) throws IOException
	{
		if (id <= 0L) throw new IOException("Invalid ID: " + id);
		LinkedSummary last = root.older();
		// IDs must strictly increase; root.older() is the last one added, or root itself with ID 0
		// when empty.
		if (id <= last.getID()) throw new IOException("Misordered ID: " + id);
		LinkedSummary added = new LinkedSummary(this, id);
		// saveThin is taken from the boolean system property "savethin".
		added.saveThin = Boolean.getBoolean("savethin");
		last.append(added); length++;
		return added;
	}


public int length() { int count = root.others(); 
		
		if (count != length) throw new IllegalStateException("Miscount: " +
				length + ", counted: " + count); 
		else return length; }

/** Get a new FileSummary as the newest in the history. */
public FileSummary newSummary() throws IOException
	{
		return add(theDAO.newSummaryID(historyID)).filled();
	}

public FileSummary getSummary(boolean older) throws IOException
	{ return (older ? root.older() : root.newer()).filled(); }

}
