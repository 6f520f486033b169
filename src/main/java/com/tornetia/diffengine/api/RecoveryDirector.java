package com.tornetia.diffengine.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
	One RecoveryDirector object performs de-coding dispatching for
	recovering files. The RecoveryDirector is configurable with
	name-value attributes through Configuring. Configuration
	attributes are implementation-specific.
*/
public abstract class RecoveryDirector implements Configuring
{
	/**
	 * Set by configureNameRecovery() for subclasses to honor when they build decoding streams.
	 */
	protected boolean nameIgnored;
	protected boolean nameUnique;

	protected RecoveryDirector()
	{
	}


	/**
		Set the name properties for the file to be restored.
	*/
	public void configureNameRecovery( boolean ignored, boolean unique)
	{
		this.nameIgnored = ignored;
		this.nameUnique = unique;
	}


	/**
		Prepare an output stream for the recovery de-coding of file.
	*/
	public abstract OutputStream getDecodingStream( File file) throws IOException;


	/**
	 * Return the bytes a subclass supplies to finish a recovery.
	 */
	public abstract byte[] getFinisher();
}
