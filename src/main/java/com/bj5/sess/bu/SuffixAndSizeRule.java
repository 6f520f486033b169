package com.bj5.sess.bu;

import ixmeza.io.FileInfo;

/**
 * A suffix-based rule. It applies
 * to any file whose name ends with a certain suffix, and whose actual data-size is
 * &ge; a given minimum. A level of 0.5 gives a threshold of 
 * 				( blocks() * 0.5 )
 * blocks if the rule indicates a difference may be used.
 * 
 */
public class SuffixAndSizeRule extends DataSizeRule
{
	protected String	suffix ;
		
	/**
	 * Construct a rule with a given filename suffix, a minimum file data-size, in bytes,
	 * and a 0.5 difference-threshold times the file's block-size.
	 * @param suffix	A filename suffix, such as ".edb" or ".mbox"
	 * @param size		A file data-size in bytes.
	 */
	public SuffixAndSizeRule ( String suffix, long size )
	{
		// Level 0.5 halves the block count. For example, 10 blocks gives a threshold of 5.
		this( suffix, size, 0.5f ) ;
	}
	
	/**
	 * Construct a rule with a given filename suffix, a minimum file data-size, in bytes,
	 * and a maximum difference-threshold created by multiplying the
	 * given level-factor times the file's block-size.
	 * @param suffix	A filename suffix, such as ".edb" or ".mbox"
	 * @param size		A file data-size in bytes.
	 * @param	level	A positive fractional value &lt; 1.0.
	 */
	public SuffixAndSizeRule ( String suffix, long size, float level )
	{
		super( size, level ) ;
		// The suffix is lowercased once here. A null suffix leaves it null, so applicable() is
		// always false.
		if (suffix != null) this.suffix = suffix.toLowerCase() ;
	}


	/**
	 * Return true if metadata is for a data-file whose name ends with the configured
	 * suffix, case-insensitive, else false.
	 * @see com.bj5.sess.bu.DataSizeRule#applicable(ixmeza.io.FileInfo)
	 */
	public boolean applicable ( FileInfo metadata ) 
	{
		if ((metadata == null) || metadata.isDirectory()) return false ;
		
		String name = metadata.getLeafName() ;
		if ((name == null) || (suffix == null)) return false ;
		
		// Case-insensitive match on the leaf name. Size is not tested here; qualified() checks it.
		return name.toLowerCase().endsWith( suffix ) ;
	}


}
