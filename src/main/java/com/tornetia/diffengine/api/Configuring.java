package com.tornetia.diffengine.api;

/**
 * Implemented by BackupDirector and RecoveryDirector.
 */
public interface Configuring
{

	/**
		Return the implementation-specific configuration value for key.
	*/
	public Object configured( String key);

	/**
		Prepare this object with configuration <code>key</code>, <code>value</code>,
		which are implementation-specific.
	*/
	public void configure( String key, Object value);
}
