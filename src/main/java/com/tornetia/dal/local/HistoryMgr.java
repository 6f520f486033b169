/*
 * Manages one history directory. It maps summary IDs to file paths through the owning LocalDAO,
 * creates and deletes summary files, and keeps a sorted cache of summary file names for index
 * lookups. length fills the cache lazily, while find and name only read an existing cache, so
 * length must run first; create and remove clear the cache so the next length lists the directory
 * again. Reading and writing summary content is passed to a Helper.
 */
package com.tornetia.dal.local;

import com.tornetia.diffengine.dao.SummaryTransfer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

class  HistoryMgr
{
	public final File historyDir;

	private final LocalDAO owner;
	private final Helper helper;
	private String[] cache;

	HistoryMgr( LocalDAO owner, File dir )
	{
		this.historyDir= dir;
		this.owner= owner;
		this.helper= new Helper(this);
	}

	public String toString()
	{
		return "[" +historyDir+ "]";
	}

	protected File summaryFile( Long sumryID )
	{
		return new File( historyDir, owner.summaryLeaf(sumryID) );
	}

	protected File diffsFile( Long sid, int fkx )
	{
		return new File( historyDir, owner.diffsLeaf(sid,fkx) );
	}

	protected void create( Long sumryID )
		throws IOException
	{
		File smFile= summaryFile(sumryID);
		// createNewFile returns false for an existing file, so an ID already in use is refused.
		if( !smFile.createNewFile() )
			throw new IOException( "Already exists: "+smFile );
		uncache();
	}

	protected void  remove( Long sumryID )
		throws IOException
	{
		File smFile= summaryFile(sumryID);
		if( !smFile.delete() )
			throw new IOException( "Can't delete: "+smFile );
		uncache();
		// Diffs files for forks 0 and 1 are removed after the summary, and their delete results
		// are ignored, so a missing diffs file is no error.
		diffsFile(sumryID,0).delete();
		diffsFile(sumryID,1).delete();
	}

	protected void uncache()
		{ cache= null; }

	public int length()
	{
		if( cache == null )  cache= sortedNames();
		return cache.length;
	}

	protected String[] sortedNames()
	{
		// The owner accepts only summary-file names; list gives null for a missing or unreadable
		// directory, which becomes an empty array.
		String[] flst= historyDir.list( owner );
		if( flst == null )  flst= new String[0];
		int cnt= flst.length;
		if( cnt > 0 ) java.util.Arrays.sort( flst );
		return  flst;
	}

	protected int find( Long summaryID )
	{
		if( (cache != null) && (cache.length > 0) )
		{
			String target= owner.summaryLeaf(summaryID);
			int idx= java.util.Arrays.binarySearch( cache, target );
			if( (idx >= 0) && (idx < cache.length) && target.equals(cache[idx]) )
				return idx;
		}
		// -99 is returned when there is no cache or no match; name returns null for it.
		return -99;  //	impossible index
	}

	protected String name( int idx )
	{
		if( (cache == null)  ||  (idx < 0)  ||  (idx >= cache.length) )
			return null;
		return cache[idx];
	}

	protected void fill( SummaryTransfer st )
		throws IOException
	{
		helper.fill( st );
	}

	protected void update( SummaryTransfer st )
		throws IOException
	{
		helper.update( st );
	}

}
