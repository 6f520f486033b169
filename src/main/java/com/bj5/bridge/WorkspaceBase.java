package com.bj5.bridge;

import com.bj5.core.BJLogger;
import com.tornetia.selfupdate.Task;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;
import ixmeza.posixy.Fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class WorkspaceBase implements Workspace {
	
	/**
	 * Gives true only when pMBTKForker names an alias that is not itself a directory, pFile is an
	 * existing directory, and the alias resolves to an existing non-alias directory that
	 * java.io.File reports as absent. A null argument gives false.
	 */
	protected static boolean isSMBRoot_base(FileForker pMBTKForker, File pFile) throws IOException {
		
		if (pMBTKForker == null || pFile == null) return false;
		if (!pMBTKForker.exists()) return false;
		if (!pMBTKForker.isAlias() || pMBTKForker.isDirectory()) return false;
		if (!pFile.exists() || !pFile.isDirectory()) return false;
		
		// add'l test: if resolved, is it now a Directory?
		
		Pathname lvSMBTestRslvdPath = pMBTKForker.makeResolved();
		
		// The resolved path is checked through a second FileForker and through java.io.File, and
		// the two views must disagree.
		FileForker lvMBTKForker = FileForker.MakeOne();
		lvMBTKForker.usePathname(lvSMBTestRslvdPath);
		File lvSMBTestFile = new File(lvSMBTestRslvdPath.getPath());
		
		if (!lvMBTKForker.exists() || lvMBTKForker.isAlias() || !lvMBTKForker.isDirectory()) return false;
		// The resolved directory must be visible to FileForker but not to java.io.File, or this is
		// not treated as an SMB root.
		if (lvSMBTestFile.exists()) return false;
		
		return true;
	}
	
	
    protected WorkspaceBase() {
        super();
    }
	
	
	public String userHome() {
		return System.getProperty("user.home");
	}
	
	/**
	 * Always "Library" under user.home; for example, a home of /Users/x gives /Users/x/Library.
	 */
	public String userLibraryPathname() {
		String lpHome = userHome();
		String lpLib = new File(lpHome,"Library").getAbsolutePath();
		
		return lpLib;
	}
	
	
public static class SCUtil { // ... depends on OS X's `scutil`
	/**
	 * Each SCUtil owns one Task, which is reused by every getName() call on that instance.
	 */
	private Task scTask = new Task(10);
	
	public String getName(String pScArg) throws IOException {
		
		// Stops any earlier command on this Task before starting the next one.
		scTask.stop();
		
		String [] scCmd = new String [] {"scutil", "--get", pScArg};

		scTask.start(scCmd);
		// Only the first line of scutil output is returned.
		String outLine1 = scTask.next();
			
		return outLine1;
	}
	
} // SCUtil

	
	
/**
 * "login" reads user.name, while "computer" and "host" ask scutil for ComputerName and
 * LocalHostName. Any other value, or an IOException from scutil, gives null.
 */
protected String _systemName(final String pWhich) {

	// System-names as done with the `scutil` shell command.
	if("login".equals(pWhich)) return System.getProperty("user.name");

	String scArg = null;
	if("computer".equals(pWhich)) scArg = "ComputerName";
	else if("host".equals(pWhich)) scArg = "LocalHostName";
	
	String lpName = null;
	
	if(scArg!=null){ 
		
		try {
			// A new SCUtil, and so a new Task, is made for every call.
			lpName = new SCUtil().getName(scArg);
		} catch(IOException ex){
			// fine -- eat it
		}
	}
	
	return lpName;
}

	
	public String getSystemName(final String pWhich) {

		return _systemName(pWhich);
	}

	
	/** Factored out.
	*/
	private void symlinkCheckPathname(String pPathname, String pWhat) throws IOException {
		// Null is checked before empty, so length() is never called on null; both cases throw
		// FileNotFoundException.
		if(pPathname==null) throw new FileNotFoundException("Symlink "+pWhat+" can't be null");
		if(pPathname.length()==0) throw new FileNotFoundException("Symlink "+pWhat+" can't be empty");
	}
	
	
	/** Call the posixy library to create a symlink.
	* 
	* <p><b>NOTE</b>: the pNewPathname is the alias or new link to 
	* create; the pTargetPathname is what's to be pointed to.  This 
	* may seem "backwards" to you. Feel free to rephrase it all as 
	* source/destination -- with destination (the alias/newName) 
	* first.</p>
	* 
	************************************************/
	public final void symlinkCreate(String pNewPathname, String pTargetPathname) throws IOException {
		symlinkCheckPathname(pNewPathname,"newPathname");
		symlinkCheckPathname(pTargetPathname,"targetPathname");
		
		int lvResult = -1;
		
		try {
			lvResult = Fs.symlink(pTargetPathname, pNewPathname); // !! target first, new-name/alias second !!
			// Zero means success; any other result falls through and is reported as an errno.
			if(lvResult==0) return;

		} catch(Throwable ex){
			// Any Throwable, Errors included, is logged with the native library path and rethrown
			// as an IOException whose cause is the original.
			CoreBridge.log("java.library.path: "+System.getProperty("java.library.path"));
			
			// delegate the catching..
			IOException myEx = new IOException("Fs.symlink() failed");
         myEx.initCause(ex);
         
         throw myEx;
		}
		
		throw new IOException("Can't create symlink (errno "+lvResult+")"
				+ " "+pNewPathname
				+ " -> "+pTargetPathname
			);
	}

	
	/** Call the posixy library to get the target/resolved value of a 
	* given symlink, according to `readlink(const char*)`.  If it fails 
	* to do the job, an exception should be thrown.
	* 
	* <p>This function <b>assumes</b> that the given alias is indeed a symlink. 
	* It does <b>not</b> explicitly test for that, and it does <b>not</b> 
	* explicitly test for symlink/boolean-ness, before trying this. Though it 
	* will fail properly where it makes sense to do so (e.g., actually being 
	* a file, or not being a file).</p>
	* 
	************************************************/
	public final String symlinkTarget(String pPathname) throws IOException {
		symlinkCheckPathname(pPathname,"pathname");
		
		try {
			String lpResult = Fs.readlink(pPathname); // gives null on error
			
			if(lpResult!=null) return lpResult;
			
		} catch(Throwable ex){
			CoreBridge.log("java.library.path: "+System.getProperty("java.library.path"));
			
			// delegate the catching..
			IOException myEx = new IOException("Fs.readlink() failed");
         myEx.initCause(ex);
         
         throw myEx;
		}
		
		// Reached only when readlink gave null.
		throw new IOException("Can't readlink: "+pPathname);
	}

	
	/**
	 * Never throws; any Exception from the check is explained and gives false.
	 */
	public boolean isSMBRoot(final FileForker pMBTKForker, final File pFile) {
		BJLogger.addTrace("smbroot", "in "+getClass());
		
		try {
			return isSMBRoot_base(pMBTKForker,pFile);
			
		} catch(Exception ex){
			CoreBridge.bridge().explain(ex,"Caught in isSMBRoot()");
			return false;
		}
	}
	
	
	public void noteFileSystemChangedAtPath(String pPathname) {
		// do nothing, by default
	}
	
	
	
	public boolean isExtensionHiddenAtPath(String path, boolean pCheckGlobal) {
		// far as it goes, far as we know, no
		// -- subclass may override with something more intelligent
		return false;
	}
	
	
	public boolean isFilePackageAtPath(String pathname) {
		// far as it goes, far as we know, no
		// -- subclass may override with something more intelligent
		return false;
	}
	
	
} // end class
