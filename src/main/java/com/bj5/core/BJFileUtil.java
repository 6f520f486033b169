package com.bj5.core;

import com.bj5.bridge.CoreBridge;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class BJFileUtil {
	
	/**
	 Copies the contents of src over dst.  Both streams are closed when done.  There is no attempt
	 at rollback, timeout or other sophistication.
	 @param src	source file
	 @param dst destination file; on success, its size is the same as the source file's
	 @exception IOException when either specified file is null or cannot be accessed or operated on.
	*/
	public static void fileCopyOver(File src, File dst) throws IOException
	{
		
		if ((src == null) || (dst == null)) throw new FileNotFoundException("fileCopyOver() has null parameters");
		
		// The input is opened first; if this throws, nothing is left open.
		final InputStream in = new FileInputStream(src);
		
		try {
			
			// Opened inside the outer try, so the input is closed even if dst cannot be opened. An
			// existing dst is truncated.
			final OutputStream out = new FileOutputStream(dst);
			
			try {
				
				byte[] buf = new byte[16384];

				int len;
				
					// read() returns -1 only at end of file; a zero-length read just writes
					// nothing.
					while ((len = in.read(buf)) >= 0) {
						out.write(buf,0,len);
					}			
			
			} finally {
			
				out.close();
			}
		
		} finally {
		
			in.close();			
		}
		
	}
	
	public static boolean isSymlink(File pFile) throws IOException {
		if (pFile == null) return false;
		// True whenever canonical and absolute paths differ, which also happens for "." or ".."
		// segments or a symlinked parent directory.
		return ! pFile.getCanonicalPath().equals(pFile.getAbsolutePath());
	}

/* -- Utilities related to the Forking File API -- */
	
	public static void setupForkerFactory() throws Exception {
		// A factory that is already installed is kept; the Mac OS X forker class is loaded by name
		// only when none is set.
		if (FileForker.GetFactory() == null) FileForker.SetFactory("ixmeza.io.imp.mac.macosx.MacOSXForker");
	} 
	
	/*** Like setupForkerFactory(), but only prints any exception to System.err. **/
	
	public static void safeSetupForkerFactory() {
		if (FileForker.GetFactory() != null) return;
		else {
			try { 
				setupForkerFactory();
			} catch (Exception fx) {
				System.err.println("FileForkerException: "+fx);
			}
		}
	} 

	public static Pathname makeFullPathname(String pPath) {
		final Pathname result = new Pathname();
					   result.setPath(pPath);
		return result;
		
	}
	
	public static Pathname makeAbsolutePathname(File pFileToIdentify) {
		return makeFullPathname(pFileToIdentify.getAbsolutePath());
	}
	
	public static FileForker makeForkerFromAbsolutePath(File pAbsoluteFile) {
	
		final FileForker result = FileForker.MakeOne();
										 result.usePathname(makeAbsolutePathname(pAbsoluteFile));
										 
		return result;
		
	}
	
	/*** This always returns False if pItem was null, or a directory hasn't been cleaned out or deleted
	 	 for some other reason. ***/
	
	public static boolean deleteItem(File pItem) {
		
			if (pItem == null) return false;
		  else if (pItem.delete()) return true;    					/*** if success, nice and simple ***/
		  else if (pItem.isDirectory()) {
			  	// deleteItem and deleteContents call each other, so recursion depth follows the
			  	// depth of the folder tree.
			  	boolean emptied = deleteContents(pItem); 			/*** contents, do the children ***/
			  	boolean deleted = pItem.delete();
			  	return emptied & deleted; /*** MUST evaluate deleted even if the whole thing failed ***/
		  } else return ! pItem.exists();					/*** false only if exists() still true ***/
		  
	}
	
	/*** Return true only if all contents are cleared out successfully; stops at the first failure. ***/
	
	public static boolean deleteContents(File pFolder) {
		
		boolean result = true;
	
			if (pFolder == null) 
				result = false; 
			else {
				
				// list() returns null for a non-directory or on an I/O error; result then stays
				// true.
				String[] children = pFolder.list();
				
				if (children != null) {
					CHILDREN:
					for (int i = 0; i < children.length; i++) {
						final File item = new File(pFolder, children[i]);
						if (! deleteItem(item))  { result = false; break CHILDREN; } 
					}
				}
				
			}
			
		return result;
		
	}
	
/* -------------------------------------------------------------------------------------------------- */
/* -------------------------------------------------------------------------------------------------- */

	public static String defaultEncodingName() {
		return Charset.defaultCharset().toString();
	}

	public static File userDesktopDir() {
		return new File(CoreBridge.coreWorkspace().userHome(), "Desktop");
	}

	public static File userLibraryDir() {
		return new File(CoreBridge.coreWorkspace().userLibraryPathname());
	}
	
	/*** Marker file whose presence enables a secret option. ***/
	
	public static File secretMarkerFileFor(String pPlainName) {
		String mTag = "BJ5";
		// Example: a support tool looks in <library>/BJSecretOptions/ST5/<name>; otherwise it
		// looks in .../BJ5/<name>.
		if (CoreBridge.getIsSupportTool()) mTag = "ST5";
		final File mOptDir = new File(userLibraryDir(),"BJSecretOptions/"+mTag);
		return new File(mOptDir,pPlainName);
	}
	
	public static boolean secretMarkerExistsAndDelete(String pPlainName) {
		final File mMarker = secretMarkerFileFor(pPlainName);
		return checkMarkerFileAndDelete(mMarker);
	}
	
	public static boolean checkSecretMarkerLogged(String pPlainName) {
		final File mMarker = secretMarkerFileFor(pPlainName);
		
		// Unlike secretMarkerExistsAndDelete, this leaves the marker in place, so it fires on
		// every check.
		if (! mMarker.exists()) return false;
		BJLogger.addLine("... Detected marker-file: "+mMarker.getAbsolutePath());
		return true;
	}

	public static boolean checkMarkerFileAndDelete(File mMarker) {
		if (! mMarker.exists()) return false;
		
		BJLogger.addLine("... Detected one-shot marker-file: "+mMarker.getAbsolutePath());
		// The result of delete() is not checked; true is returned once the marker was seen.
		mMarker.delete();
		return true;
	}

}
