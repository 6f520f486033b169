package com.tornetia.diffengine.api;

import java.io.File;
import java.io.IOException;

/**
	One BackupDirector object performs en-coding dispatching based on
	a set of Rules and FileHistory data. The BackupDirector
	is configurable with name-value attributes through Configuring.
	Configuration attributes are implementation-specific.
*/
public abstract class BackupDirector implements Configuring
{

	/**
	 * Only subclasses construct a BackupDirector; rules and configuration are supplied afterwards
	 * through configureRules() and configure().
	 */
	protected BackupDirector()
	{
	}

	/**
		Prepare this BackupDirector for policy-based (backup rules)
		configuration.
		@param rules the array of Rules to follow during back-up.
	*/
	public abstract void configureRules( Rule[] rules);


	/**
		Prepare an input stream for the backup en-coding of file.
		The data read from the stream is en-coded
		for the file history and back-up policy.
	*/
	public abstract BackupInputStream getEncodingStream( File file,
		FileHistory history) throws IOException;

}
