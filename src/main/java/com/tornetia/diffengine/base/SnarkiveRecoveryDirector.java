/*
 * Adapts Snarkive recovery to RecoveryDirector by handing decoding to an Undiffer. Configuration
 * sets its verbosity and name-recovery flags, and getDecodingStream() returns its stream for a
 * file after refusing directories.
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.RecoveryDirector;
import com.tornetia.diffengine.snark.undiff.Undiffer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Concrete RecoveryDirector for Snarkive backup format. */  
public class SnarkiveRecoveryDirector
	extends RecoveryDirector
{

protected Undiffer helper;


public SnarkiveRecoveryDirector()
{
	helper = new Undiffer();
	// Starts from the inherited nameIgnored and nameUnique settings; configureNameRecovery() can
	// replace them later.
	helper.configureNameRecovery(nameIgnored, nameUnique);
}


//=====================
//	Link Methods
//=====================

public Object configured(String key) 
{
	// No setting can be read back; every key reports null.
	return null;
}

public void configure(String key, Object value)
{
	if ( "verbose".equals(key) ) {
		// Values that are not Boolean, null included, are ignored.
		if ( ! (value instanceof Boolean) ) return;
		helper.setVerbose( (Boolean)value );
	}
}

public void configureNameRecovery( boolean permit, boolean seek ) 
{
	helper.configureNameRecovery(permit, seek);
}

//=====================
//	End Link Methods
//=====================



public OutputStream getDecodingStream(File file) throws IOException {
	if ( file.isDirectory() ) {
		throw new IOException( "Should not be a directory: " + file );
	}
	return helper.getDecodingStream(file);
}


public byte[] getFinisher() {
	return helper.getFinisher();
}





}
