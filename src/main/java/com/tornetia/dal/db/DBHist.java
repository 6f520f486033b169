package com.tornetia.dal.db;

import com.tornetia.dal.facade.CatRev;
import com.tornetia.dal.facade.DiffFacade;
import com.tornetia.diffengine.api.HistorySequence;

import java.io.FileNotFoundException;
import java.sql.SQLException;

/**
 * A shallow copy (catRevs in chronological index order) of a HistorySequence of CatRevs.
 * <p>
 * The catRevs[first] is the beginning.  The catRevs[last] is the present,
 * unless for the present/current rev having been purged during short histories.
 */

class DBHist
{
 private CatRev[] catRevs;
 private int      first, last;
 private String   from;
 protected byte   digestCode;


/**
 * @return a DBHist empty of, but designed to reference a HistorySequence.
 */
 protected DBHist()  { resize(null); }

 public String toString()  { return "for: " + from + ", size: " + size() + ", hiding: " + isHiding(); }


/**
 * Size catRevs to the length of the chain; first 0, last size - 1.
 *
 * @return the expected size.
 */
 private int resize( CatRev forRevN )
  { int expectedSize = 0;
    // Counts the chain through next(); the array holds exactly that many slots.
    CatRev catRev = forRevN;
    while (catRev != null)
     { expectedSize++;  catRev = catRev.next();
     }
    catRevs = new CatRev[ expectedSize ];
    // For an empty chain, last is -1, so size() is 0 and newest() gives null.
    last    = expectedSize - 1;
    first   = 0;
    return expectedSize;
  }


/**
 * Load my list from the DiffFacade for the given HistorySequence.
 * <p>
 * When populated, reset first and last, hiding the newest when the
 * current rev was added here.
 *
 * @throws SQLException from DiffFacade
 */
 protected void from( HistorySequence history, DiffFacade diffs ) throws SQLException
  {
    from = history.toString();

    CatRev usePresent = null;
    // A nonzero currentCatID adds a CatRev for the current ID, timestamped now, so the chain also
    // holds the present.
    if (history.currentCatID() != 0)  // then purged current (for short-history)
     { usePresent = new CatRev( history.currentCatID(), System.currentTimeMillis(), null );
     }
    CatRev forRevN = diffs.catRevs( history, usePresent );

    int expectedSize = resize( forRevN );
    if (expectedSize > 0)
     { int whichAt = 0;  CatRev catRev = forRevN;
        while (catRev != null)
         { catRevs[ whichAt ] = catRev;
            whichAt++;  catRev = catRev.next();
         }
        // When that present rev was added, last drops by one to hide it, and isHiding() then
        // reports true.
        hideNewest( usePresent != null );
     }
  }


 protected void eliminate( int whichAt )
  { for (int i = whichAt; i > first; i--)
     { catRevs[ i ] = catRevs[ i - 1 ];
     }
    catRevs[ first++ ] = null;
  }


/**
 * @return the int size() whether hiding not.
 */
 protected int size()
  { return (last - first) + 1;
  }


/**
 * @return whether I am hiding my newest based on the last index uncongruent with catRevs.length.
 */
 protected boolean isHiding()
  { return last != catRevs.length - 1;
  }


 protected void hideNewest( boolean hide )
  { last = catRevs.length - 1;
    if (hide)  last--;
  }


 protected CatRev newest()
  { return last < first  ?  null  :  catRevs[ last ];
  }


/**
 * @return the older or newer CatRev next to the given ID, the oldest or newest for null, or null.
 */
 protected CatRev nextRev( Long whichID, boolean older )
  { CatRev nextRev = null;

    if (whichID == null)
     { nextRev = older  ?  revAt( first )  :  revAt( last );
     }
    else
     { nextRev = revAt( indexOf(whichID.intValue()) + (older  ?  -1  :  1) );
     }
    return nextRev;
  }


 protected CatRev getRev( int catID ) throws FileNotFoundException
  { CatRev rev = revAt( indexOf(catID) );
    if (rev == null) throw new FileNotFoundException( "Unknown ID: " + catID );
    return rev;
  }


 protected CatRev revAt( int whichAt )
  { return !(whichAt < first  ||  whichAt > last)  ?  catRevs[ whichAt ]  :  null;
  }


/**
 * Binary search of the catRevs, ascending by catID.
 *
 * @return the index of catID, or -98 when absent or 0.
 */
 protected int indexOf( int catID )
  { if (catID == 0)  return -98;
    // The search needs the entries from first to last ascending by catID.
    int topAt = first,  botAt = last;
    while (topAt <= botAt)
     { int who = (topAt+botAt) >> 1;
       int val = catRevs[who].catID;
       if (val == catID)
        { return who;
        }
       else
       if (val < catID)
        { topAt = who + 1;
        }
       else
        { botAt = who - 1;
        }
     }
    return -98;
  }
}
