package com.tornetia.dal.local;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;
import com.tornetia.diffengine.diffs.DiffsStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * A local disk-based HistorianDAO, keeping summary and fork files
 * in per-history directories below a database directory.
 */
public class  LocalDAO
	implements HistorianDAO,
						FilenameFilter
{
	private File dbDir, tempDir;

	private String prehist;
	private String prefix;
	private String suffix;
	private String diffix;

	private DiffsStorage persistables;

	public LocalDAO()
		throws IOException
	{
		this( System.getProperty("dal.local.dir","LocalDAO-DB") );
	}
	public LocalDAO( String dbDirName )
		throws IOException
	{
		dbDir= new File( dbDirName );
		if( !dbDir.isDirectory() )
			throw new IOException( "Needs a directory: "+dbDirName );
		// A relative temp-dir name resolves below the database directory; an absolute one is used
		// as is.
		tempDir= tempDir( dbDir );
		if( !tempDir.isDirectory() )
			if( !tempDir.mkdir() )
				throw new IOException( "Can't make temp-dir: "+tempDir );
		prehist= "H:";
		prefix= "item-";
		suffix= ".sumry";
		diffix= ".diffs";
		persistables= new DiffsStorage();
	}

	private File tempDir( File dir )
	{
		String tdname= System.getProperty("dal.local.tmp","\tTMP\t");
		File td= new File(tdname);
		if( td.isAbsolute() )  return td;
		return new File( dir, tdname );
	}

	//	UNIMPLEMENTED:  renew content (e.g. for iterating over apps)
	public void renew()
		throws IOException
	{
	}

	//	UNIMPLEMENTED:  removes diff by ID (0 for current diffs)
	public void deleteDiffID( int diffID )
		throws IOException
	{
		// ID 0 is accepted as a no-op.
		if( diffID == 0 )  return;
		throw new IOException("UNIMPLEMENTED");
	}

	//	UNIMPLEMENTED:  returns last positive DiffID
	public int lastDiffID()
		throws IOException
	{
		throw new IOException("UNIMPLEMENTED");
	}

	//	Returns the HistoryTransfer corresponding to the given sequence
	public HistoryTransfer getHistory( HistorySequence cat, boolean create )
		throws IOException
	{
		File hDir= historyForSelector( cat );
		// Without create, a missing directory yields null; an existing non-directory throws either
		// way.
		if( !hDir.exists() )
		{
			if( create )
			{
				if( !hDir.mkdir() )
				     throw new IOException( "Can't create history-dir: "+hDir );
			}
			else  return null;
		}
		if( !hDir.isDirectory() )
		    throw new IOException( "Needs a directory: "+hDir );
		HistoryTransfer ht= makeHistoryTransfer( hDir );
		return ht;
	}

	//	returns a well known name for the digest code
	public String digestName( int digestCode )
		{ return "MD5"; }

	public Differences persistableDifferences( int slots, int digestSize )
		throws IOException
	{
		return persistables.create( slots, digestSize );
	}

	//	the history's toString, or the summary ID in hex
	public String debugString( Object historyID, Long summaryID )
	{
		if( summaryID == null )  return historyID.toString();
		return Long.toHexString(summaryID).toUpperCase();
	}


	//
	//	provide summary IDs for additions and removals
	//
	public Long newSummaryID( Object historyID )
		throws IOException
	{
		// IDs come from the clock, so two calls within the same tenth of a second give the same ID
		// and create throws "Already exists".
		Long summaryID= newSummaryID();
		HistoryMgr dm= historyMgr( historyID );
		dm.create( summaryID );
		return summaryID;
	}
	public void remove( Object historyID, Long summaryID )
		throws IOException
	{
		HistoryMgr dm= historyMgr( historyID );
		dm.remove( summaryID );
	}

	//
	//	like database sequences, adjacent summaryIDs need not be
	//	(numerically) adjacent, this method enables the client to find
	//	the next/prior summary starting with a null/non-null summaryID
	//
	public Long nextSummaryID( Object historyID, Long summaryID, boolean next )
		throws IOException
	{
		HistoryMgr dm= historyMgr( historyID );
		// length fills the cache that find and name need.
		int cnt= dm.length();
		int nxtx;
		// With a null ID, next starts at index 0 and prior at the last one. From a given ID, next
		// steps to the lower index and prior to the higher. An unknown ID gives -100 or -98, so
		// the result is null.
		if( summaryID == null ) nxtx= (next ? 0 : (cnt-1));
		else  nxtx= dm.find(summaryID) + (next ? -1 : 1);
		String name= dm.name(nxtx);
		if( name == null )  return null;
		else  return  summaryFromLeaf( name );
	}

	//
	//	transfers basic summary attributes and differences
	//
	public void fillSummary( SummaryTransfer st )
		throws IOException
	{
		HistoryMgr dm= historyMgr( st.historyID );
		dm.fill( st );
	}

	public void  persist( SummaryTransfer st )
		throws IOException
	{
		// Bit 1 stays clear until finish; persistID is set only after the update succeeds.
		st.flagAttrs &= ~SummaryTransfer.FLAG_COMPLETE;  //  in-transition
		HistoryMgr dm= historyMgr( st.historyID );
		dm.update( st );
		st.persistID= st.summaryID;
	}

	public void finish( SummaryTransfer st )
		throws IOException
	{
		if( st.persistID == null )
			throw new IOException("Null persistID for: "+st.summaryID);
		if( !st.summaryID.equals(st.persistID) )
			throw new IOException("Inconsistent persistID: "+st.persistID+" for: "+st.summaryID);
		st.flagAttrs  |= SummaryTransfer.FLAG_COMPLETE;  //  now in a consistant state
	}

	public File  makeTemp( boolean directory, String prefix, String suffix )
		throws IOException
	{
		// File.createTempFile rejects prefixes shorter than three characters.
		if( (prefix == null) || (prefix.length() < 3) ) prefix= "dao";
		if( !tempDir.isDirectory() )
			throw new IOException( "Missing temp-dir: "+tempDir );
		File  temp= File.createTempFile( prefix, suffix, tempDir );
		if( directory )
		{
			// createTempFile makes a plain file; it is replaced by a directory of the same name.
			temp.delete();
			if( !temp.mkdir() )
				throw new IOException( "Can't make temp-dir: "+temp );
		}
		return temp;
	}


	//
	//	FilenameFilter,  returns true for summary files (unless overridden)
	//
	public boolean accept( File file, String name )
		{ return  (name.startsWith(prefix) && name.endsWith(suffix)); }


	//
	//	returns the history directory for the selector
	//
	protected File historyForSelector( HistorySequence  cat )
		throws  IOException
	{
		String key= null;
		if( cat instanceof LocalSelector )
			key= ((LocalSelector)cat).fileName();
		if( (key==null) || (key.length()==0) )
			throw new IOException( "Illegal sequence: "+cat );
		// For example, key "sales" gives the directory "H:sales".
		return new File( dbDir, prehist+key );
	}


	//
	//	finishes filling an empty HistoryTransfer
	//
	protected HistoryTransfer  makeHistoryTransfer( File hdfile )
		throws IOException
	{
		HistoryMgr  hdm= new HistoryMgr( this, hdfile );
		HistoryTransfer ht= new HistoryTransfer();
		// Matches digestName, which answers MD5 for every code.
		ht.digestCode= 1;  //  MD5
		ht.historyID= hdm;
		ht.summaryCount= hdm.length();
		return ht;
	}

	protected HistoryMgr historyMgr( Object historyID )
		throws IOException
	{
		// A historyID is valid only if it is the HistoryMgr set by makeHistoryTransfer.
		if( historyID instanceof HistoryMgr )
			return  (HistoryMgr)historyID;
		throw new IOException( "Invalid historyID: "+historyID );
	}

	//
	//	creates and returns a new unique summary ID
	//
	protected Long newSummaryID()
	{
    //  tenths of a second
		return new Long( System.currentTimeMillis() / 100 );
	}

	/**
	 * Strips prefix and suffix and parses hex, e.g. "item-1A2B.sumry" gives 0x1A2B = 6699.
	 */
	protected Long summaryFromLeaf( String leaf )
		throws IOException
	{
		int N= prefix.length();
		if( leaf.startsWith( prefix ) )  leaf= leaf.substring( N );
		N= suffix.length();
		if( leaf.endsWith( suffix ) )
			leaf= leaf.substring( 0, leaf.length() - N );
		try { return Long.valueOf( leaf, 16 ); }
		catch( NumberFormatException nfx )
			{ throw new IOException( "Invalid summary ID: "+leaf ); }
	}

	protected String summaryKey( Long summaryID )
	{
		// Uppercase hex keeps leaf names consistent for sorting, binary search and parsing.
		return Long.toHexString( summaryID ).toUpperCase();
	}

	protected String summaryLeaf( Long summaryID )
	{
		return new StringBuffer()
								.append( prefix )
								.append( summaryKey( summaryID ) )
								.append( suffix )
								.toString();
	}

	/**
	 * For example "item-1A2B_0.diffs". The ".diffs" ending keeps these out of the summary list
	 * that accept filters.
	 */
	protected String diffsLeaf( Long summaryID, int k )
	{
		return new StringBuffer()
		             .append( prefix )
		             .append( summaryKey( summaryID ) )
		             .append( "_" ).append( k )
		             .append( diffix )
		           .toString();
	}
}
