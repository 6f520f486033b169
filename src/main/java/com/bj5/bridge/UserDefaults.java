package com.bj5.bridge;

/**
 * Interface to our generic UserDefaults service.
 */
public interface UserDefaults {

	/**
	 * Gets the boolean value from standard user defaults.
	 */
	public boolean booleanForKey(String keyname);

	/**
	 * Sets the boolean value in standard user defaults.
	 */
	public void setBooleanForKey(boolean value, String keyname);

	/**
	 * Gets the int value from standard user defaults.
	 */
	public int integerForKey(String keyname);

	/**
	 * Sets the int value in standard user defaults.
	 */
	public void setIntegerForKey(int value, String keyname);

	/**
	 * Get the long numeric value from standard user defaults.
	 */
	public long longForKey(String keyname);

	/**
	 * Get the string value from standard user defaults.
	 * @return valid return value or null if not found.
	 */
	public String stringForKey(String keyname);

	/**
	 * Set a string value into the user defaults.
	 */
	public void setStringForKey(String value, String keyname);

	/**
	 * Remove an Object from the UserDefaults.
	 */
	public void removeObjectForKey(String keyname);

	/**
	 * The standard user defaults don't necessarily keep
	 * themselves synchronized. So this call is needed within
	 * those services that use standard user defaults.
	 */
	public boolean synchronize();

}
