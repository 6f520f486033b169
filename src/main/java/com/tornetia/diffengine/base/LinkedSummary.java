package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.FileSummary;

import java.io.IOException;

/**
 * A node in a circular, doubly linked ring; a node whose ID is END marks both ends of the ring.
 */
public class LinkedSummary
	extends CoreSummary
{

/** The special START/END ID as a Long object. */
public final static Long END = new Long(0L);

/*	The ends of the ring are represented by a LinkedSummary with END as its id. */

/**	The older neighbour in the ring. */
private LinkedSummary older;

/** The newer neighbour in the ring. */
private LinkedSummary newer;



public LinkedSummary(CoreHistory info) { this(info, END);  }

protected LinkedSummary(CoreHistory info, Long id)
	{
		super(info, id);
		// A new node is a ring of one, pointing at itself both ways; append() accepts only such
		// nodes.
		older = this;
		newer = this;
	}

public LinkedSummary older() { return older; }
public LinkedSummary newer() { return newer; }

protected LinkedSummary filled() throws IOException
	{
		// The END node yields null, so walks stop at the ends.
		if (atEnd()) return null; else { fill(); return this; }
	}

//=================================================

/** Count the other summaries in the ring, checking each link on the way.*/
public int others()
	{
		LinkedSummary one = this; int count = 0; 
		// The walk ends on returning to this node, so this node is not counted; every other node's
		// links are checked on the way.
		while (one.newer != this) { one.sane(); one = one.newer; count++; }
		return count;
	}

protected void sane() {
		if (newer.older != this) throw new IllegalStateException("Failed this->newer->older: "
			  + this + "->" + newer + "->" + newer.older);
		if (older.newer != this) throw new IllegalStateException("Failed this->older->newer: "
			  + this + "->" + older + "->" + older.newer); 
	}

protected boolean atEnd() { return END.equals(ID); }

//=================================================

public FileSummary remove() throws IOException
	{
		if ( !removable() ) return null; 
		delete(); 
		unlink();
		(new LinkedSummary(history)).append(this); // result ignored
		// Throws IllegalStateException if the history's counter no longer matches its ring.
		history.length();
		return this;
	}

/**	The older or newer neighbour, filled, or null at the end. */
public FileSummary nextSummary(boolean next) throws IOException
	{
				return ((next ? this.older : this.newer)).filled();
	}

protected boolean append(LinkedSummary added) {
		if (added == null || added == this || added.atEnd()) return false;
		if (added.newer != added || added.older != added) return false;
		// Order matters: added takes the old newer neighbour before this node points at added.
		added.before(this.newer); before(added);
		sane(); added.sane(); added.newer.sane();
		return true;
	}


private void before(LinkedSummary next) 
	{ newer = next; next.older = this; }

protected void unlink() {
		
		sane();
		// A node that is alone has nothing to unlink.
		if (newer == this) return;
		LinkedSummary was = this.older; was.sane();
		LinkedSummary isnext = this.newer; isnext.sane();
		was.before(isnext);
		
		was.sane(); isnext.sane();
		
		// The detached node becomes a ring of one again, so it can be appended elsewhere.
		newer = older = this;
		
		was.sane(); sane(); isnext.sane();
}






}
