/*
 * Turns a forker into a BackupInputStream whose attributes record the composed length, either as a
 * plain full encoding or after hashing every fork into fresh block digests kept on the summary.
 * Here chooseBasis() gives null and analyze() gives 0, so a caller following the backup director's
 * flow always takes a full encoding. SnarkiveHelper2 overrides these hooks.
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.BackupInputStream;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Rule;

import ixmeza.io.FileForker;
import ixmeza.snarkive.encode.ForkerComposer;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.IOException;
import java.io.InputStream;

/** Encodes forkers into backup streams; the differential parts are left to subclasses. */
class SnarkiveHelper
{
	
	//	fields
	
	protected ForkerComposer simpleEncoder = new ForkerComposer();
	
	
	//	methods
	
	protected SnarkiveHelper() {}
	
	
	protected synchronized BackupInputStream encodeFull(
			FileForker forker, 
			BasicAttributes attributes) 
		throws IOException 
	{
		return wrap(simpleEncoder.compose(forker), attributes);
	}
	
	protected synchronized BackupInputStream encodeFullHashed( FileForker forker, 
				FileSummary summary, BasicAttributes extra ) 
		throws IOException 
	{
		bruteHash(forker, summary);
		return encodeFull(forker, extra);
	}
	
	protected BackupInputStream wrap( StreamComposing comp, 
				BasicAttributes attributes ) throws IOException 
	{
		// A null map is replaced so the length can always be recorded; a given map gains the
		// length entry in place.
		if ( attributes == null) { attributes = new BasicAttributes(); }
		attributes.put("length", new Long(comp.getCompositeLength()));
		return new BackupInputStream(comp.getCompositeStream(), attributes);
	}
	
	
	protected void bruteHash( FileForker forker, FileSummary summary ) 
		throws IOException 
	{
		System.out.println(">> bruteHash() for " + forker.getLeafName());
	
		Hasher hasher = new Hasher(summary.getHistory());
	
		// Null forks are skipped and keep whatever differences they had.
		for ( int i = 0, sfcount = summary.forks(); i < sfcount; i++ )
		{ ForkInfo info = summary.getForkInfo(i); if ( info  == null ) continue;
			// With a null store and comparison, the Hasher builds its own store and an
			// UnmatchedDifferences, so every block's digest is kept.
			hasher.reset(info, null, null); // nulls so it builds its own
			// A stopSlot of Integer.MAX_VALUE lets hashing run to the end of the stream; each read
			// buffer holds 8 blocks.
			boolean got = hasher.hashStream(
						forkStream(forker, i, info.length()),
						Integer.MAX_VALUE,
						8 );
			if (!got) { throw new IOException("Can't calculate all hashes: " + forker); }
			info.setDifferences(hasher.finish());
		}
	}

	protected InputStream forkStream( FileForker forker, int which, long length)
			throws IOException { return ForkAid.safeStream(forker, which, length); }

	protected synchronized BackupInputStream encodeDifferential( FileForker who, 
				FileSummary summary, int bitmap) 
		throws IOException {
		throw new IOException("UNIMPLEMENTED");
	}
	
	protected FileSummary chooseBasis(FileSummary ofMax) throws IOException {
		//	no basis chosen here
		return null;
	}
	
	protected int analyze( FileForker forker, FileSummary summary, Rule rule ) 
		throws IOException
	{
		//	no fork is differential here
		return 0;
	}
	
}
