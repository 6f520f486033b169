package com.bj5.sess.bu;

import com.bj5.core.BJConfig;
import com.tornetia.diffengine.api.Rule;
import com.tornetia.diffengine.rules.SizeRule;

/**
 * A class that knows the criteria for making the various classes of FileSummary rules
 * that will be used for the current release, and generates them as needed.
 * 
 *
 */
class RuleMaker
{
	/**
	 * Return an array of rules appropriate for the current config. Return an
	 * array of zero length if nothing is indicated.
	 */
	public static Rule[] makeRules ( )
	{
		// This flag picks the single original size rule over the suffix and type rules.
		if (BJConfig.getBoolean("opt.diff.rule.originals"))
		{
			return originalRules( ) ;
		}
		else
		{
			return newerRules( ) ;
		}
	}


	/**
	 * Make up the suffix and type rules we want for snark diffs.
	 * Files under the qualifying size are ignored from consideration for diffs.
	 */
	private static Rule[] newerRules ( )
	{
		Rule[] rules = new Rule[0] ;

		long size = qualifyingSize( ) ;
		// size is negative only if the configured MB is negative. In that case no rules are made.
		if (size >= 0)
		{
			rules = new Rule[] 
			{
				new SuffixAndSizeRule( ".edb",  size ),		// Apple Mail index
				new SuffixAndSizeRule( ".mbox", size ),		// various mail
				new SuffixAndSizeRule( ".db",   size ),		// profiles, idisk, Console
				new SuffixAndSizeRule( ".fm5",  size ),		// File Maker Pro
				new SuffixAndSizeRule( ".fmp",  size ),		// File Maker Pro
				new SuffixAndSizeRule( ".fp",   size ),		// File Maker Pro
				new SuffixAndSizeRule( ".fp3",  size ),		// File Maker Pro
				new SuffixAndSizeRule( ".fp4",  size ),		// File Maker Pro
				new SuffixAndSizeRule( ".fp5",  size ),		// File Maker Pro
				new SuffixAndSizeRule( ".fp7",  size ),		// File Maker Pro
				new TypeAndSizeRule( 0x6464736B, 0x64657672, size ),	// creator 'ddsk', type 'devr'
			} ;
		}
		return rules ;
	}


	/**
	 * Return the original single size-based rule.
	 */
	private static Rule[] originalRules ( )
	{
		// Always length 1. When size is negative, the single slot stays null.
		Rule[] rules = new Rule[1] ;
		long size = qualifyingSize( ) ;
		if (size >= 0) 
		{
			rules[ 0 ] = new SizeRule( size ) ;
		}
		return rules ;
	}
	
	
	/**
	 * Return a file-size in bytes that represents the minimum size of qualifying file.
	 */
	private static long qualifyingSize  ( )
	{
		int sizeMB = BJConfig.getNumber( "opt.diff.rule.size.mb", 1).intValue() ;
		// Long arithmetic avoids int overflow. The default of 1 gives 1,048,576 bytes, while 4096
		// MB gives 4,294,967,296, which is past int range.
		return (sizeMB * 1024L * 1024L) ;
	}


}
