package com.bj5.bridge;

import ixmeza.io.FileForker;

import java.io.File;
import java.io.IOException;

/**
 * Interface to our generic Workspace service.
 */
public interface Workspace {
	/**
	 * A key for fetching a computer name, which might
	 * differ from the host name.
	 */
	public static final String COMPUTER_NAME_KEY = "computer";
	/**
	 * A key for fetching a host name.
	 */
	public static final String LOCALHOST_NAME_KEY = "host";
	/**
	 * A key for fetching a login name.
	 */
	public static final String LOGIN_NAME_KEY = "login";


	/**
	 * Add an autorelease pool and return an integer pool reference.
	 * @return returns an integer reference to the newly pushed pool.
	 */
	public int pushAutoreleasePool();

	/**
	 * Pops a pushed autorelease pool.
	 * @param poolRef the to-be-popped pool reference
	 */
	public void popAutoreleasePool(int poolRef);

	/**
	 * Audibly indicate an attention event, if possible.
	 */
	public void beep();


	/** For getting a system name for the given naming key */
	public String getSystemName(String system_NamingKey);


	/** Obtain the current user's home location */
	public String userHome();

	/** Obtain the User Library folder as a POSIX path. */
	public String userLibraryPathname();


	/** Obtain the bundle path */
	public String mainBundlePath();


	/**
	 * The value comes back untyped, and the key may be absent. Callers must check for null and for
	 * the type before casting.
	 */
	public Object objectForInfoDictionaryKey(String key);

	/**
	 * Indicate whether the extension is hidden for the item at the given path.
	 */
	public boolean isExtensionHiddenAtPath(String absPath, boolean definitionOnly);

	/**
	 * Indicate whether the item at the given path is a file package. */
	public boolean isFilePackageAtPath(String absPath);


	/**
	 * Get the SMB-root state. This may require slow I/O.
	 */
	boolean isSMBRoot(FileForker forker, File checkThis);

	/**
	 * Notes that we have made a file system change at the passed in absolute path.
	 */
	public void noteFileSystemChangedAtPath(String absPath);


	/**
	 * Creates a symlink at <tt>newPath</tt> that points to <tt>targetPath</tt>.
	 * If the symlink creation fails for some reason, then an <tt>IOException</tt>
	 * is thrown.
	 */
	public void symlinkCreate(String newPath, String targetPath) throws IOException;

	/**
	 * Get a symlink's target. If nothing is found at <tt>symlinkPath</tt>,
	 * then null is returned. If the file at <tt>symlinkPath</tt> does not appear
	 * to be a symlink, then null is returned.
	 */
	public String symlinkTarget(String symlinkPath) throws IOException;
}
