/*
 * Reads and writes one summary's attributes as a properties file, plus one differences file per
 * fork. fill loads the summary file located by the owning HistoryMgr into a SummaryTransfer, using
 * defaults for missing or malformed values, then reloads each fork's differences through a
 * DiffsStorage. update goes the other way, storing each fork's differences before rewriting the
 * summary file. Both paths take their file locations from the HistoryMgr, so names match its
 * directory.
 */
package com.tornetia.dal.local;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.dao.SummaryTransfer;
import com.tornetia.diffengine.diffs.DiffsStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

class  Helper
{
	private final HistoryMgr mgr;
	private DiffsStorage diffsMgr;

	Helper(HistoryMgr mgr)
	{
		this.mgr= mgr;
		diffsMgr = new DiffsStorage();
	}

	protected void fill( SummaryTransfer st )
		throws IOException
	{
		Long  sumryID= st.summaryID;
		Properties props= new Properties();
		InputStream in= new FileInputStream( mgr.summaryFile(sumryID) );
		// Closing in finally releases the file even when load fails.
		try { props.load( in ); } finally { in.close(); }

		st.basisID    = getLong( props, BASIS,  ZERO_LONG );
		st.lengthAttr = getLong( props, LENGTH, ZERO_LONG );

		st.flagAttrs=     getInt( props, FLAGS, ZERO );
		st.otherAttrs= null;  //	UNIMPLEMENTED

		int fkcnt= getInt( props, FORKS, ZERO );
		st.forks( fkcnt );

		for( int k= 0;  k<fkcnt;  k++ )
		{
			long  fklen= getLong( props, FORK_LEN[k], ZERO_LONG );
			// A missing block size defaults to 1 rather than 0; keys exist only for fork indexes 0
			// and 1, so a larger fork count has nothing to read.
			int   fkblk= getInt(  props, FORK_BLK[k], ONE );
			int   fkdif= getInt(  props, FORK_DIF[k], ZERO );
			st.forkInfos[k]= new ForkInfo( fklen, fkblk, fkdif );
			st.forkDiffs[k]= loadDiffs( sumryID, k );
		}
	}

	/**
	 * Both a missing key and text that Long.decode rejects, such as "abc", yield dflt; decode also
	 * accepts hex, so "0x1F" gives 31.
	 */
	private Long getLong( Properties p, String key, Long dflt )
	{
		String s= p.getProperty( key );
		if( s == null ) return dflt;
		try { return Long.decode(s); }
		catch( NumberFormatException ignore ) { return dflt; }
	}

	private Integer getInt( Properties p, String key, Integer dflt )
	{
		String s= p.getProperty( key );
		if( s == null ) return dflt;
		try { return Integer.decode(s); }
		catch( NumberFormatException ignore ) { return dflt; }
	}

	protected void update( SummaryTransfer st )
		throws IOException
	{
		Long  sumryID= st.summaryID;
		Properties props= new Properties();
		// The fork count written is the length of forkInfos, which fill later uses to size its
		// loop.
		int fkcnt= st.forkInfos.length;
		props.setProperty( FORKS, String.valueOf(fkcnt) );

		for( int k= 0;  k<fkcnt;  k++ )
		{
			storeInfo( props, k, st.forkInfos[k] );
			storeDiffs( sumryID, k, st.forkDiffs[k] );
		}

		// The summary file is opened, and so truncated, only after every fork's diffs are stored,
		// so a failing storeDiffs leaves the previous summary file unchanged.
		OutputStream out= new FileOutputStream( mgr.summaryFile(sumryID) );
		try
		{
			// FLAG_COMPLETE is set in the stored flags whatever st.flagAttrs holds.
			props.setProperty( FLAGS, String.valueOf(SummaryTransfer.FLAG_COMPLETE|st.flagAttrs) );
			props.setProperty( LENGTH, String.valueOf(st.lengthAttr) );
			props.setProperty( BASIS, safe(st.basisID) );
			//	UNIMPLEMENTED: other attrs
			props.store( out, " by " + getClass().getName() );
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * A null basis is written as "0", so fill reads it back as 0, not null.
	 */
	private String safe( Long l )
		{ return (l == null) ? "0" : l.toString(); }

	protected void storeInfo( Properties p, int k, ForkInfo info )
	{
		// Leaving the keys out makes fill use its defaults: length 0, block size 1, diff count 0.
		if( info == null )  return;
		p.setProperty( FORK_LEN[k], String.valueOf(info.length()) );
		p.setProperty( FORK_BLK[k], String.valueOf(info.blockSize()) );
		p.setProperty( FORK_DIF[k], String.valueOf(info.diffCount()) );
	}

	private Differences loadDiffs( Long sid, int k )
		throws IOException
	{
		File file= mgr.diffsFile(sid,k);
		return diffsMgr.reload( file );
	}

	protected void storeDiffs( Long sid, int k, Differences diffs )
		throws IOException
	{
		File file= mgr.diffsFile(sid,k);
		diffsMgr.store( diffs, file );
	}

	private static final String BASIS = "basis";
	private static final String LENGTH = "length";
	private static final String FLAGS = "flags";
	private static final String FORKS = "forks";

	/**
	 * One key per fork index; only indexes 0 and 1 are defined.
	 */
	private static final String[] FORK_LEN= { "fork.len.0", "fork.len.1" };
	private static final String[] FORK_BLK= { "fork.blk.0", "fork.blk.1" };
	private static final String[] FORK_DIF= { "fork.dif.0", "fork.dif.1" };

	private static final Integer ZERO = new Integer(0);
	private static final Integer ONE  = new Integer(1);
	private static final Long    ZERO_LONG  = new Long(0);

} // Helper
