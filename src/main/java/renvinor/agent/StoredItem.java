/*
 * Wraps a RestorableItem, passing every getter through to it, and adds a display pathname. The
 * pathname is looked up in the shared catalog by the item's fit unique ID. toString() returns this
 * pathname, so lists of items display as paths.
 */
package renvinor.agent;

import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.sess.rcvr.RestorableItem;

import java.util.Date;

public class StoredItem implements RestorableItem {

	private final RestorableItem enclosed;
	private String pathname;

	//

	protected StoredItem (RestorableItem enclosed) { this.enclosed = enclosed; }

	//

	@Override
	public String toString () { return pathname(); }

	//

	public RestorableItem enclosed () { return enclosed; }

	//

	// resolved lazily and cached
	public String pathname () {
		// A non-null result is cached after the first call, including the placeholder from a
		// failed lookup, so a failure is not retried. A null lookup result leaves the cache empty,
		// and the next call looks it up again.
		if (pathname == null) pathname = restorablePathname();
		return pathname;
	}

	private String restorablePathname () {
		// When the lookup throws, the fallback string is built from the name, fit ID and revision
		// ID, so each unresolvable item still shows distinct text.
		try { return BJdbCatalogDB.sharedInstance().getPathFromFitID(getFitUniqueID()); }
		catch (Exception ex) { return "#/Unresolvable-pathname/Name-" + getName() + "/FitID-" + getFitUniqueID() + "/RevID-" + getUniqueID(); }
	}

	//

	public long getActBytesReal () { return enclosed.getActBytesReal(); }

	public int getActNumFiles () { return enclosed.getActNumFiles(); }

	public Date getDateBackedUp () { return enclosed.getDateBackedUp(); }

	public int getFitParentID () { return enclosed.getFitParentID(); }

	public int getFitUniqueID () { return enclosed.getFitUniqueID(); }

	public boolean getIsFolder () { return enclosed.getIsFolder(); }

	public String getName () { return enclosed.getName(); }

	public int getNumAdditionalRevs () { return enclosed.getNumAdditionalRevs(); }

	public int getOldestSyncCode () { return enclosed.getOldestSyncCode(); }

	public int getUniqueID () { return enclosed.getUniqueID(); }

}
