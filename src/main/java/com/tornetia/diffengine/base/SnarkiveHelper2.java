/*
 * Provides the differential path. chooseBasis() walks back to the first completed summary that has
 * no basis of its own and full digests for every fork. analyze() hashes each qualifying fork
 * against that basis and returns a bitmap of forks to send as differences, which
 * encodeDifferential() composes with a DiffBuilder. A fork is dropped once its differing blocks
 * reach the rule's threshold. The whole bitmap is cleared unless differential forks outweigh full
 * ones in bytes.
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.BackupInputStream;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Rule;
import com.tornetia.diffengine.snark.DiffBuilder;
import com.tornetia.diffengine.snark.HashedBuilder;

import ixmeza.io.FileForker;

import java.io.IOException;

class SnarkiveHelper2 extends SnarkiveHelper {


	public boolean DEBUG;

	public boolean bruteHash;

	
	//
	//	fields
	//

	private DiffBuilder diffBuilder;
	
	private HashedBuilder fullBuilder;


	//
	//	methods
	//

	protected SnarkiveHelper2()
	{
		super();
		// Both flags come from system properties read once at construction.
		DEBUG = Boolean.getBoolean("debug.helper2");
		bruteHash = Boolean.getBoolean("hash.brute");
		diffBuilder = new DiffBuilder();
		fullBuilder = new HashedBuilder();
	}
	
	//	Support

	protected void explain(String s) { if ( DEBUG ) System.out.println(s); }
	
	
	//	Implementation
	
	protected FileSummary chooseBasis(FileSummary ofmax) throws IOException
	{
		FileSummary summary = ofmax;
		while ( true )
		{
			// nextSummary(true) steps to the older neighbour and gives null at the end of the
			// history, which ends the search.
			summary = summary.nextSummary(true);
			if ( summary == null ) return null;
			if ( okAsBasis(summary) ) return summary;
		}
	}
	
	protected boolean okAsBasis(FileSummary basis)
	{
		if ( !basis.getAttributes().isTrue("completed") )
			return false;
		// A summary that has its own basis is refused, so a basis is never itself differential; a
		// failing lookup also refuses.
		try { if ( basis.basisSummary() != null ) return false; }
		catch (IOException x) { return false; }
		for ( int i = 0, fcount = basis.forks(); i < fcount; i++ )
		{
			ForkInfo fi = basis.getForkInfo(i);
			if ( fi == null ) return false;
			if ( !okForBasis(fi.getDifferences()) ) return false;
		}
		return true;
	}
	
	protected boolean okForBasis(Differences diff)
	{
		// The basis needs fat differences whose size() equals slots(), so no slot may be left out.
		if ( diff == null
			|| !diff.isFat()
			|| diff.slots() != diff.size() ) return false;
		return true;
	}
	
	
	public static boolean isDifferential(int bitmap, int fork) {
		// Bit n set marks fork n as differential; a bitmap of 3 means forks 0 and 1.
		return 0 != (bitmap & (1 << fork));
	}
	

	protected int analyze( FileForker forker, FileSummary summary, Rule rule ) 
		throws IOException
	{
		int bitmap = analyzeEachFork(forker, summary, rule);
		
		bitmap = analyzeAcrossForks(summary, bitmap); 

		return bitmap;
	}
	
	protected int analyzeAcrossForks(FileSummary summary, int bitmap)
		throws IOException
	{
		int result = bitmap;
		
		long savings = 0;
		for ( int i = 0, fcount = summary.forks(); i < fcount; i++ )
		{
			ForkInfo fi = summary.getForkInfo(i); if ( fi == null ) continue;
			// A 900-byte differential fork and a 100-byte full fork give savings of -800, which
			// keeps the bitmap; savings of zero or more clear it to 0.
			if ( isDifferential(bitmap, i) ) savings -= fi.length();
			else savings += fi.length();
			
			// A fork whose hashing found no differing blocks keeps a diff count of 0 and loses its
			// differences object.
			if ( ( fi.getDifferences() != null ) // have differences
					&& ( 0 == fi.diffCount() ) ) // they don't differ
			{ fi.setDiffCount(0); fi.setDifferences(null); }
		}
		
		if ( savings >= 0 )
			result = 0;
		
		explain("  ..summary: " + summary
				+ ",  diffBits each: " + bitmap
				+ " across: " + result);
		
		return result;
	}

	
	protected int analyzeEachFork( FileForker forker, 
						FileSummary summary, Rule rule ) 
		throws IOException
	{
		int bitmap = 0;
		
		FileSummary basis = summary.basisSummary();
		// Without a basis or a rule, no fork is touched and the result is 0.
		if ( basis == null || rule == null ) return bitmap;
		
		// Runs to the larger fork count, so a fork present only in the basis gets an empty
		// ForkInfo of length 0 here.
		for ( int fcount = Math.max(summary.forks(), basis.forks()),
					fno = 0; fno < fcount; fno++ )
		{
			ForkInfo fnfo = summary.getForkInfo(fno);
			if ( fnfo == null )
			{ summary.addForkInfo(fno, new ForkInfo(0L)); continue; } 
			
			// -1 marks the fork undecided until hashing gives it differences.
			fnfo.setDiffCount(-1); //	undecided
			ForkInfo fnfo2 = basis.getForkInfo(fno);
			if ( fnfo2 == null ) continue;
			
			int threshold = rule.threshold(summary, fno);
			explain("  ..analyze: " + forker.getLeafName()
					+ ", fork " + fno
					+ ", threshold: " + threshold);
			// A threshold of zero or below turns off differential analysis for that fork.
			if ( threshold == 0 || threshold < 0 ) continue;
			
			if ( deepAnalysis( summary, forker, fno, threshold ) )
			{ bitmap = bitmap | (1 << fno); }
		}
		
		return bitmap;
	}
	
	private boolean deepAnalysis( FileSummary summary, FileForker forker, int forkno,
								int threshold )
		throws IOException
	{
		FileSummary basis = summary.basisSummary();
		Differences assToCompareAgainst = basis.getForkInfo(forkno).getDifferences();
		if ( !okForBasis(assToCompareAgainst) ) return false;
		
		ForkInfo fnfo = summary.getForkInfo(forkno);
		Differences assAboutToBeMade = summary.getHistory().newDifferences( null, fnfo.blocks(), false );
		// Slots beyond the basis's slot count are entered as differing up front because no basis
		// hash exists for them; if they alone reach the threshold, the fork is not hashed.
		for ( int i = assToCompareAgainst.slots(), m = assAboutToBeMade.slots(); i < m; i++ )
		{ assAboutToBeMade.put(i, null); }
		if ( assAboutToBeMade.size() >= threshold ) return false;
		
		Hasher hasher = new Hasher(summary.getHistory());
		hasher.reset(fnfo, assAboutToBeMade, assToCompareAgainst);
		// The threshold serves as stopSlot, so hashing stops once the differing count reaches it,
		// and the fork is then declined.
		boolean finished = hasher.hashStream( forkStream(forker, forkno, fnfo.length()),
				threshold, 8 );
		if ( !finished ) return false;
		
		fnfo.setDifferences( hasher.finish() );
		return true;
	}
	

	protected synchronized BackupInputStream encodeDifferential( FileForker who, 
				FileSummary summary, int bitmap) 
		throws IOException
	{
		BasicAttributes attrs = new BasicAttributes();
		attrs.put("differential", Boolean.TRUE);
		// A zero bitmap falls back to a full encoding that still carries the differential
		// attribute.
		if ( bitmap == 0 )
			return encodeFull(who, attrs);
		
		return wrap(diffBuilder.compose(who, summary, bitmap), 
				attrs);
	}
	
	
	//----------------------------------------------------
	// as simple as could be wanted
	//----------------------------------------------------
	
	protected synchronized BackupInputStream encodeFullHashed(FileForker who, FileSummary summary, BasicAttributes attrs) 
		throws IOException 
	{
		// hash.brute selects the superclass's Hasher path; otherwise the HashedBuilder composes
		// the stream with a bitmap of 0.
		if ( bruteHash ) return super.encodeFullHashed(who, summary, attrs);
	
		explain(">> smartHash() for " + who.getLeafName());
		return wrap(fullBuilder.compose(who, summary, 0), attrs);
	}
	
	
}
