package com.amazon.s3;

import java.util.Date;

/**
 * An entry in a List result from an AWS S3 LIST operation
 */
public class ListEntry {

	/**
	 * The key
	 */
	public String key;

	/**
	 * The last modified timestamp
	 */
	public Date lastModified;

	/**
	 * The ETag
	 */
	public String eTag;

	/**
	 * The object size
	 */
	public long size;

	/**
	 * The storage class
	 */
	public String storageClass;

	/**
	 * The owner of the object
	 */
	public Owner owner;

	/**
	 * Convert the entry to a String
	 *
	 * @return key
	 */
	@Override
	public final String toString() {
		// Only the key is shown, so entries with the same key print alike even if their other
		// fields differ.
		return key;
	}
}
