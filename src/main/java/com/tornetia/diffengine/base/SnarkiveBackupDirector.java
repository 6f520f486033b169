package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.BackupDirector;
import com.tornetia.diffengine.api.BackupInputStream;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Rule;

import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.IOException;

/**
 *  Interprets configuration and application context, chooses the appropriate
 *  recipe details, and delegates encoding to a detail-free SnarkiveHelper.
 */
public class SnarkiveBackupDirector
	extends BackupDirector
{
	
	
	//	configuration
	
	public static final String NAME_historyLengthBeforeHashing = "historyLengthBeforeHashing";
	
	/**
	 * With the default of 0, any non-null history, however short, goes on to hashing.
	 */
	protected static final Integer defaultHistoryLengthBeforeHashing = new Integer(0);
	
	
	
	//	state
	
	protected Rule[] rules = new Rule[0];
	
	protected Number historyLengthBeforeHashing = defaultHistoryLengthBeforeHashing;
	
	protected SnarkiveHelper helper = new SnarkiveHelper2();
	
	
	//----------------------------------
	//	configuration methods
	//	memberwise configuration
	//----------------------------------
			
			
	public Object configured(String name) 
	{
		if ( NAME_historyLengthBeforeHashing.equals(name) )
		{ return historyLengthBeforeHashing; }
		return null;
	}
	
	public void configure(String name, Object value) 
	{
		if ( NAME_historyLengthBeforeHashing.equals(name) )
		{
			if ( value == null )
			{ historyLengthBeforeHashing = defaultHistoryLengthBeforeHashing; return; }
			// A value that is not a Number is ignored and the previous setting stays.
			if ( value instanceof Number )
			{ historyLengthBeforeHashing = (Number)value; }
		}
	}
	
	protected int historyLengthBeforeHashing() {
		if ( historyLengthBeforeHashing != null ) {
			int result = historyLengthBeforeHashing.intValue();
			// A negative setting falls back to the default.
			if ( result >= 0 ) return result;
		}
		return defaultHistoryLengthBeforeHashing.intValue();
	}
	
	public void configureRules(Rule[] chain)
	{ if ( chain != null ) rules = chain.clone(); }
	
	
	//----------------------------------
	//	configuration methods
	//----------------------------------
	
	
	//	major interpretation

	/** Called with File for backup, and most recent FileHistory
		for file or file basename. The intention is that the basis
		that the returned stream is prepared according to is the
		FileSummary most recently written to via newSummary() on
		the provided FileHistory.
	 */
	public BackupInputStream getEncodingStream(File file, FileHistory history) throws IOException
	{
		FileForker forker = newForker(file);
		if ( history == null ) return helper.encodeFull(forker, null);
		// A history shorter than the threshold gets a full encoding and no new summary.
		if ( history.length() < historyLengthBeforeHashing() )
			return helper.encodeFull(forker, null);
		
		
		FileInfo info = forker.getFileInfo(false);
		
		//	check incoming rules
		Rule rule = findRule(info);
		// The summary is created and its fork lengths are recorded before the rule check, so a
		// file with no rule still gets a summary.
		FileSummary summary = history.newSummary();
		prepareSummary(info, summary);		
		if ( rule == null ) return helper.encodeFull(forker, null);
		
		//	try for differential structure
		summary.setBasis(helper.chooseBasis(summary));
		int diffBits = helper.analyze(forker, summary, rule);
		// Zero bits means no fork is encoded differentially.
		if ( diffBits == 0 ) // do full
		{
			BasicAttributes extra = new BasicAttributes();
			extra.put("hashing", Boolean.TRUE);
			//	clear the differences and basis before the full hashed encoding
			resetSummary(summary);
			return helper.encodeFullHashed(forker, summary, extra);
		}
		//	do differential
		return helper.encodeDifferential(forker, summary, diffBits);	
	}
	
	
	//	helper minutiae
	
	protected FileForker newForker(File file)
	{ FileForker result = FileForker.MakeOne(); result.usePathname(new Pathname(file)); return result; }
	
	protected Rule findRule(FileInfo info) throws IOException
	{
		Rule[] rules = this.rules;
		if ( rules != null )
		{ for ( int i = 0, len = rules.length; i < len; i++ )
			{ Rule trying = rules[i];
				// The first rule that is both applicable and qualified wins, so the order of the
				// chain matters.
				if ( trying != null
						&& trying.applicable(info)
						&& trying.qualified(info) ) return trying; }
		}
		return null;
	}
	
	protected void prepareSummary(FileInfo info, FileSummary summary) throws IOException
	{
		// Fork 0 is always recorded; fork 1 is recorded only when its length is positive.
		summary.addForkInfo(0, new ForkInfo(info.getForkLength(false)));
		long dlen = info.getForkLength(true);
		if ( dlen > 0 )
			summary.addForkInfo(1, new ForkInfo(dlen));
	}
	
	protected void resetSummary(FileSummary summary) throws IOException
	{
		for ( int i = 0, fcount = summary.forks(); i < fcount; i++ )
		{
			ForkInfo fork = summary.getForkInfo(i);
			if ( fork != null ) {
				// -1 marks the diff count as undecided.
				fork.setDiffCount(-1);
				fork.setDifferences(null);
				if ( i > 0 ) {
					// Empty forks above 0 are dropped; fork 0 is always kept.
					if ( fork.blocks() == 0 ) {
						summary.addForkInfo(i, null);
					}
				}
			}
		}
		summary.setBasis(null);
	}
}
