package com.tornetia.dal.local;

import com.tornetia.diffengine.api.HistorySequence;

import java.io.File;
import java.sql.SQLException;

/**
 * Picks a history by directory name only; every other query reports nothing.
 */
public class LocalSelector
    implements HistorySequence
{
  private final String name;

  public LocalSelector( File dir )
  {
    // Only the last path element is kept. The history is then looked up as a directory of that
    // name below the DAO's database directory.
    name = dir.getName();
  }

  public String fileName()
  {
	return name;
  }

  public int currentCatID()
  {
    return 0;
  }
     //  UNIMPLEMENTED:  advance to the next selected catalog-item information
 	public boolean next()
 		throws SQLException
 	{
 		// Always false, so no catalog items are ever selected.
 		return false;
 	}

     //  UNIMPLEMENTED:  ID of the selected catalog
 	public int pastCatID()
 		throws SQLException
 	{
 		return 0;
 	}

     //  UNIMPLEMENTED:  ID of the selected basis (e.g.day)
 	public int pastBasisID()
 		throws SQLException
 	{
 		return 0;
 	}
     //  UNIMPLEMENTED:  day-number (UNIX secs) of the selected time
 	public long pastBUSecs()
 		throws SQLException
 	{
 		return 0;
 	}

  public void close()
    throws SQLException
  {
  }
}
