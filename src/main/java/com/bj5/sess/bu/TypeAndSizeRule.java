package com.bj5.sess.bu;

import ixmeza.io.FileInfo;

/**
 * A type and creator-based rule. It applies
 * to any file whose creator and type match configured values, and whose data-size is 
 * &ge; a given minimum. A level of 0.5 gives a threshold of 
 * 				( blocks() * 0.5 )
 * blocks if the rule indicates a difference may be used.
 * 
 */
public class TypeAndSizeRule extends DataSizeRule
{
	protected int creator ;
	protected int type ;
	
	
	/**
	 * Construct a rule with a given creator and type, along with a minimum file data-size in bytes,
	 * and a 0.5 difference-threshold times the file's block-size.
	 * @param size
	 */
	public TypeAndSizeRule ( int creator, int type, long size )
	{
		// Default level 0.5. For example, 9 blocks gives a threshold of 4 after truncation.
		this( creator, type, size, 0.5f ) ;
	}
	
	
	/**
	 * Construct a rule with a given creator and type, along with a minimum file data-size in bytes,
	 * and a maximum difference-threshold created by multiplying the
	 * given level-factor times the file's block-size.
	 * @param size
	 * @param	level	A positive fractional value &lt; 1.0.
	 */
	public TypeAndSizeRule ( int creator, int type, long size, float level )
	{
		super( size, level ) ;
		this.creator = creator ;
		this.type    = type ;
	}


	/**
	 * Return true if metadata is for a data-file whose creator and type-code match the
	 * configured non-zero values, else false.
	 * @see com.bj5.sess.bu.DataSizeRule#applicable(ixmeza.io.FileInfo)
	 */
	public boolean applicable ( FileInfo metadata ) 
	{
		if ((metadata == null) || metadata.isDirectory()) return false ;
		
		boolean result ;
		// A zero creator or type never matches, so zero does not act as a wildcard. Both must
		// match. Size is not tested here; qualified() checks it.
		result = ((creator != 0) && (creator == metadata.getFileCreator())) ;
		// &= does not short-circuit, so the type is read even when the creator already failed.
		result &= ((type != 0)   && (type == metadata.getFileType())) ;
		return result ;
	}
		

}
