package com.amazon.s3;

/**
 * CommonPrefixEntry is an entry in a List result from an AWS S3 LIST operation
 */
public class CommonPrefixEntry {

	/**
	 * The common prefix
	 */
	public String prefix;

	/**
	 * Convert the entry to a String
	 *
	 * @return prefix
	 */
	@Override
	public final String toString() {
		// Returns the prefix unchanged, so an entry whose prefix was never set prints as null.
		return prefix;
	}
}
