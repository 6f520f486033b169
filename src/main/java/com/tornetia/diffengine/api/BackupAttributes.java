package com.tornetia.diffengine.api;

import java.util.Iterator;

/**
	BackupAttributes are simple name->value attributes, which have
	optional initial meanings that are described here.
	These attributes are accessible from a BackupInputStream,
	but cannot be directly modified through that access.
*/
public interface BackupAttributes
{


	/**
		A String constant for attribute key "hashing".
		This is a File hashing type attribute, informational only.
	*/
	public static final String HASHING = "hashing";


	/**
		A String constant for attribute key "completed".
		This Boolean attribute indicates whether the associated file backup
		was completed, whether sequential, differential, or
		full.  This is a descriptive attribute, not a controlling one.
	*/
	public static final String COMPLETED = "completed";


	/**
		A String constant for attribute key "differential".
		This Boolean attribute indicates whether the associated file backup
		was differential, otherwise full if false.
	*/
	public static final String DIFFERENTIAL = "differential";


	/**
		A String constant for attribute key "sequential".
		This Boolean attribute indicates whether the associated file backup
		was sequential, otherwise random if false.

	*/
	public static final String SEQUENTIAL = "sequential";


	/**
		A String constant for attribute key "mergeable".
		This Boolean attribute indicates whether the associated file backup
		contains mergeable data.
	*/
	public static final String MERGEABLE = "mergeable";


	/**
		A String constant for attribute key "length".
		This is a Long attribute to record the length of the corresponding File.
	*/
	public static final String LENGTH = "length";


	/**
		A String constant for attribute key "persisted".
		This Number attribute holds the ID under which the associated
		summary was persisted. It is informational only.
	*/
	public static final String PERSISTED = "persisted";

	/**
	 * Return the value stored under key, or null when there is none.
	 */
	public Object getAttr( String key);

	/**
	 * Return whether key holds a Boolean attribute that is true.
	 */
	public boolean isTrue( String key);

	/**
	 * Iterate the attribute key names as Strings.
	 */
	public Iterator names();

}
