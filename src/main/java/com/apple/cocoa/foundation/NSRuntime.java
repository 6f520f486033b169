/*
 * Finds and loads the native libraries for the Cocoa bridge and remembers which names are already
 * loaded. The static initializer first turns on tracing from the environment, builds the search
 * path list, loads libObjCJava, then calls the native initialSearchPaths and makes every entry in
 * _searchPaths end with the file separator. loadLibrary reduces its argument to a bare library
 * name, skips names already recorded, tries each search path in array order, falls back to
 * System.loadLibrary, then hands the name and any full path to the native initializer. A load
 * failure inside loadLibrary ends the process.
 */
package com.apple.cocoa.foundation;

import com.bj5.core.Conversions;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.Vector;

/**
 * Static helper class for locating and loading the native libraries
 * that the Cocoa bridge depends on.
 */
public final class NSRuntime {
	private static native String[] initialSearchPaths();

	private NSRuntime() {
	}

	/**
	 * Absolute only when the path begins with the separator: "/usr/lib/x" is absolute, "lib/x" is
	 * not.
	 */
	private static boolean isAbsolutePath(String path) {
		return path.startsWith(_fileSeparator);
	}

	/**
	 * With no separator, lastIndexOf gives -1, so the start is 0 and the whole string is returned;
	 * "/a/libFoo.dylib" gives "libFoo.dylib".
	 */
	private static String tail(String path) {
		return path.substring(path.lastIndexOf(_fileSeparator) + 1,
				path.length());
	}

	/**
	 * Each affix is removed on its own: "libFoo.dylib" gives "Foo", "Foo.dylib" gives "Foo", and
	 * "Foo" is returned unchanged.
	 */
	private static String stripFixes(String name) {
		int start, end;
		start = 0;
		end = name.length();
		if (name.startsWith(_libraryPrefix)) {
			start += _libraryPrefix.length();
		}
		if (name.endsWith(_librarySuffix)) {
			end -= _librarySuffix.length();
		}
		return name.substring(start, end);
	}

	public static native String nextRootPath();

	public static String[] librarySearchPaths() {
		return _searchPaths;
	}

	/**
	 * The new path is prepended, so the path added last is searched first; the separator is
	 * appended so that a file name can be concatenated directly.
	 */
	public static void addPathToLibrarySearchPaths(String path) {
		if (path == null) {
			return;
		}
		if (!path.endsWith(_fileSeparator)) {
			path = path + _fileSeparator;
		}
		trace("adding path: " + path);
		String paths[] = new String[_searchPaths.length + 1];
		paths[0] = path;
		System.arraycopy(_searchPaths, 0, paths, 1, _searchPaths.length);
		_searchPaths = paths;
	}

	private static native void initializeObjcLibrary(String libraryName,
			String absolutePath);

	public static void loadLibrary(String libraryOrPath) {
		String libraryName, fileName, fullPath;
		int i, count;

		try {
			File file;

			fullPath = null;
			fileName = tail(libraryOrPath);
			libraryName = stripFixes(fileName);
			// Nothing was stripped, so the argument was a bare name: "Foo" becomes the file name
			// "libFoo.dylib". With only one affix present, the file name stays as it was given.
			if (libraryName.equals(fileName)) {
				fileName = _libraryPrefix + libraryName + _librarySuffix;
			}
			// Holding the vector's lock across the contains check and addElement means each name
			// is loaded and initialized at most once, even with concurrent callers.
			synchronized (_loadedLibraries) {
				if (!_loadedLibraries.contains(libraryName)) {

					if (!isAbsolutePath(libraryOrPath)) {
						count = _searchPaths.length;
						for (i = 0; i < count; i++) {
							String candidate = _searchPaths[i] + fileName;
							file = new File(candidate);
							if (file.exists()) {
								System.load(candidate);
								trace("loadLibrary: " + candidate);
								fullPath = candidate;
								break;
							}
						}
					} else {
						System.load(libraryOrPath);
						fullPath = libraryOrPath;
					}
					// No search path held the file, so the JVM's own library lookup is used by
					// bare name, and fullPath reaches the native initializer as null.
					if (fullPath == null) {
						System.loadLibrary(libraryName);
					}
					_loadedLibraries.addElement(libraryName);
					initializeObjcLibrary(libraryName, fullPath);
				}
			}
		} catch (Throwable e) {
			// Any Throwable, UnsatisfiedLinkError included, is printed and the process exits with
			// -1, so callers never see a failed load.
			System.err.println("NSRuntime.loadLibrary(" + libraryOrPath
					+ ") error.");
			e.printStackTrace(System.err);
			System.exit(-1);
		}

	}

	private static final String _osType;

	private static final String _fileSeparator;

	private static final String _libraryPrefix;
	private static final String _librarySuffix;

	/**
	 * After the static initializer, every entry ends with _fileSeparator.
	 * addPathToLibrarySearchPaths replaces the array rather than editing it.
	 */
	private static String _searchPaths[];
	/**
	 * Holds bare names such as "Foo", not file names or paths.
	 */
	private static Vector _loadedLibraries;
	private static boolean _isVerbose;

	private static boolean _initDone;

	static {
		_initDone = false;
		_osType = System.getProperty("os.name");
		_fileSeparator = System.getProperties().getProperty("file.separator");
		_libraryPrefix = "lib";
		_librarySuffix = ".dylib";
		_loadedLibraries = new Vector(4);
		_isVerbose = false;
		_searchPaths = null;

		try {
			// Set before anything else so that trace output also covers the path setup below.
			_isVerbose = envBoolean("_test_libLogging");
			showProp("file.encoding");
			showEnv("_argv_0");
			// Must run before the loadLibrary call below, which reads _searchPaths.
			initImprovedSearchPaths();

			loadLibrary("libObjCJava" + _librarySuffix);

			initialSearchPaths();
			int i, count;
			count = _searchPaths.length;


			for (i = 0; i < count; i++) {
				if (!_searchPaths[i].endsWith(_fileSeparator)) {
					_searchPaths[i] = _searchPaths[i] + _fileSeparator;
				}
				trace("searchPaths: " + i + " = " + _searchPaths[i]);
			}

		} catch (UnsatisfiedLinkError err) {
			// loadLibrary exits on its own errors, so this mostly sees a native call such as
			// initialSearchPaths failing; rethrowing makes class initialization fail.
			System.err
					.println("NSRuntime: Fatal error. JavaBridge native library failed to load.");
			throw err;
		}

	}

	/**
	 * The value is trimmed and parsed as an int: " 2 " is true, "0" is false, and "yes" or an
	 * unset variable is false.
	 */
	private static boolean envBoolean(String key) {
		if (key == null) {
			return false;
		}
		String val = System.getenv(key);
		if (val == null) {
			return false;
		}
		try {
			val = val.trim();
			int num = Integer.parseInt(val);
			return (num > 0);
		} catch (Exception ex) {
			return false;
		}
	}

	private static void trace(String msg) {
		if ((msg != null) && _isVerbose) {
			System.err.println(" >> " + com.bj5.core.Conversions.visible(msg));
		}
	}

	private static void showProp(String propName) {
		if (propName != null) {
			trace("" + propName + " = " + System.getProperty(propName));
		}
	}

	private static void showEnv(String envName) {
		if (envName != null) {
			trace("env " + envName + " = " + System.getenv(envName));
		}
	}

	/**
	 * The three prepends leave the order /usr/local/lib/java, /usr/lib/java, then the app-relative
	 * "libsno" folder; a null app-relative path is skipped.
	 */
	private static void initImprovedSearchPaths() {
		_searchPaths = new String[0];
		addPathToLibrarySearchPaths(appRelativeJavaPath("libsno"));
		addPathToLibrarySearchPaths("/usr/lib/java");
		addPathToLibrarySearchPaths("/usr/local/lib/java");
	}

	/** See if we can obtain a Java library folder relative to the application's bundle. */
	private static String appRelativeJavaPath(String dirRelPath) {
		try {
			if (_isVerbose) {
				String exePath = System.getenv("_argv_0");
				trace(" ... argv0: " + exePath);
				if (exePath != null) {
					File exeFile = new File(exePath);
					trace(" .... file: " + exeFile);
					trace(" .. exists: " + exeFile.exists());
				}
			}
			// Find where this class was loaded from via its ProtectionDomain
			NSRuntime marker = new NSRuntime();
			Class klass = marker.getClass();
			ProtectionDomain domain = klass.getProtectionDomain();
			// Location of the jar or classes folder this class came from; its parent folder is
			// where dirRelPath is looked for.
			URL url = domain.getCodeSource().getLocation();
			trace(" ..... url: " + url);
			File javaMarkerFile = new File(url.toURI());
			trace(" .... file: " + javaMarkerFile);
			trace(" .. exists: " + javaMarkerFile.exists());
			File container = javaMarkerFile.getParentFile();
			trace(" ..... dir: " + container);
			trace(" .. exists: " + container.exists());
			trace(" ... isDir: " + container.isDirectory());
			if (!container.isDirectory()) {
				throw new FileNotFoundException("Dir doesn't exist: "
						+ container);
			}
			// We can make a File object for the relPath.
			File target = new File(container, dirRelPath);
			trace(" .. target: " + target);
			trace(" ... isDir: " + target.isDirectory());
			if (!target.isDirectory()) {
				throw new FileNotFoundException("Dir doesn't exist: " + target);
			}
			// We have something to use.
			return target.getAbsolutePath();

		} catch (Exception ex) {
			System.err.println("NSRuntime: can't setup for relPath: "
					+ dirRelPath);
			ex.printStackTrace();
			// Every failure above, including a missing folder, falls back to the "_argv_0"
			// executable path.
			return argv0Path(dirRelPath);
		}
	}

	/* Fall back to the executable path in the "_argv_0" environment variable:
	 * 	argv0 = ".../<app>.app/Contents/MacOS/<exe-name>"
	 * The folder "../Resources/Java" relative to the executable's folder is
	 * resolved to a canonical path, and dirRelPath is appended to it.
	 */
	private static String argv0Path(String dirRelPath) {
		String argv0 = System.getenv("_argv_0");
		// A null return here is skipped by addPathToLibrarySearchPaths.
		if (argv0 == null || argv0.length() == 0) {
			return null;
		}
		File exeFile = new File(argv0);
		File macOS = exeFile.getParentFile();
		File contents = new File(macOS, "../Resources/Java");
		try {
			contents = new File(contents.getCanonicalPath(), dirRelPath);
		} catch (Exception ex) {
			System.err
					.println("NSRuntime: can't resolve a canonical path for: "
							+ dirRelPath + " in " + contents);
			return null;
		}
		return contents.getAbsolutePath();
	}

	/**
	 * Traces each loader up the parent chain, with the URLs of any URLClassLoader, until reaching
	 * the null bootstrap loader.
	 */
	private static void describe(ClassLoader loader) {
		while (loader != null) {
			trace("** " + loader.getClass().getName());
			if (loader instanceof URLClassLoader) {
				URL[] list = ((URLClassLoader) loader).getURLs();
				for (int i = 0; i < list.length; i++) {
					trace("    - " + list[i]);
				}
			}
			loader = loader.getParent();
		}
		trace("** Primordial Class-Loader (null)");
	}
}
