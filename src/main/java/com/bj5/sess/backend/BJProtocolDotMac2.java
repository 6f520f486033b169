/*
 * Adapts a DotMacDelegate to BJProtocolInterface. Each public operation maps the remote directory
 * through actualPath, calls the delegate, and records an outcome code in lastResult, because many
 * methods return only null or false on failure and callers read the reason back with
 * getLastCmdResult. Uploads first pass a size and quota check, then a directory check. A passing
 * directory check is cached in lastUploadDir until a connect, disconnect or delete clears it. The
 * class is also its own LogAdapter and hands itself to the delegate, so delegate messages and
 * exceptions reach the logger set with setLogger, or standard error when none is set.
 */
package com.bj5.sess.backend;

import com.bj5.sess.backend.dotmac.DotMacDelegate;
import com.bj5.sess.backend.dotmac.DotMacIterator;
import com.bj5.sess.backend.dotmac.LogAdapter;
import com.bj5.sess.backend.dotmac.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class BJProtocolDotMac2 implements BJProtocolInterface, LogAdapter {

	/**
	 * Both static options are read only when an instance is created, to seed the public
	 * per-instance flags below; changing them later leaves existing instances as they were.
	 */
	public static boolean OPTION_UPLOAD_CREATES_DIRS = true;

	public static boolean OPTION_EXCEPTIONS_LOG_STACKTRACE = true;

	/**
	 * Uploads of this many bytes or more are refused by uploadSizeOK, so the largest accepted
	 * length is Integer.MAX_VALUE minus one.
	 */
	private static long MAX_IDISK_FILESIZE = Integer.MAX_VALUE;

	private LogAdapter logger;
	public boolean logStackTraces = OPTION_EXCEPTIONS_LOG_STACKTRACE;
	public boolean uploadCreatesDirs = OPTION_UPLOAD_CREATES_DIRS;

	private String hostname = "idisk.mac.com";
	private boolean encrypted;
	private int timeout;
	private String userAgent;
	private String pathStart;
	private String pathReplace;
	/**
	 * Uploads shorter than this skip the remote quota query; the constructor sets it to 16384.
	 */
	private long thresholdForUploadQuota;

	private DotMacDelegate delegate;

	/**
	 * Outcome code of the most recent call, one of the CMD_ constants; most methods reset it at
	 * their start, so it describes only the call just made.
	 */
	private int lastResult;
	/**
	 * Directory, as the caller passed it before mapping, whose check last succeeded for an upload;
	 * null makes the next upload check again.
	 */
	private String lastUploadDir;


	public BJProtocolDotMac2 (boolean pEncrypt, String pUsername, String pPassword, int timeout) {
		this.delegate = new DotMacDelegate(pUsername, pPassword);
		// The delegate logs through this object, so a logger set later with setLogger still
		// receives its messages.
		this.delegate.setLogger(this);
		// Passing the current hostname keeps the default; a negative timeout is ignored, leaving
		// the timeout at 0.
		setServerOptions(this.hostname, pEncrypt, timeout);
		setClientOptions("BackJack");
		setUploadOptions(16384);
	}

	/* assorted options/settings */

	public String toString () {
		return "BJP_" + this.delegate + ", timeout: " + this.timeout + ", encrypted: " + this.encrypted;
	}


	public void setServerOptions (String pHostname, boolean pEncrypt, int pTimeout) {
		if (pHostname != null && pHostname.length() > 0)
			this.hostname = pHostname;
		this.encrypted = pEncrypt;
		if (pTimeout >= 0)
			this.timeout = pTimeout;
	}


	public void setClientOptions (String pUserAgent) {
		if (pUserAgent != null && pUserAgent.length() > 0)
			this.userAgent = pUserAgent;
	}


	public void setPathnameOptions (String pOldPath, String pNewPath) {
		// Both prefixes are stored wrapped in slashes and canonicalized by Path; a null or empty
		// argument is stored as given and turns the mapping off in actualPath.
		this.pathStart = slashed(pOldPath);
		this.pathReplace = slashed(pNewPath);
	}


	private String slashed (String pPath) {
		if (pPath == null || pPath.length() == 0)
			return pPath;
		StringBuffer buf = new StringBuffer(pPath.length() + 2);
		buf.append("/").append(pPath).append("/");
		Path.canonicalize(buf);
		return buf.toString();
	}


	public void setUploadOptions (long pThreshold) {
		if (pThreshold >= 0)
			this.thresholdForUploadQuota = pThreshold;
	}


	public void setLogger (LogAdapter pLogger) {
		this.logger = pLogger;
	}


	public void log (String pMessage) {
		if (this.logger != null)
			this.logger.log(pMessage);
		else
			System.err.println(pMessage);
	}


	/**
	 * With a logger set, the logger handles the exception; without one, logStackTraces chooses
	 * between a full stack trace and the one-line toString on standard error.
	 */
	public void caught (Throwable pException) {
		if (this.logger != null)
			this.logger.caught(pException);
		else if (this.logStackTraces)
			pException.printStackTrace(System.err);
		else
			log(pException.toString());
	}


	/**
	 * Swaps the stored old prefix for the new one. For example, with pathStart "/a/" and
	 * pathReplace "/b/", the path "/a/c" becomes "/b/c". A path outside the prefix comes back
	 * unchanged, and so does every path when either prefix is null or empty. When a mapping is
	 * set, pOldPath must not be null.
	 */
	private String actualPath (String pOldPath) {
		if (this.pathStart == null || this.pathReplace == null)
			return pOldPath;
		if (this.pathStart.length() == 0 || this.pathReplace.length() == 0)
			return pOldPath;
		if (!pOldPath.startsWith(this.pathStart))
			return pOldPath;
		try {
			StringBuffer buf = new StringBuffer(this.pathReplace);
			buf.append(pOldPath.substring(this.pathStart.length()));
			return buf.toString();
		} catch (StringIndexOutOfBoundsException _ignored) {
		}
		return null;
	}


	public int getLastCmdResult () {
		return this.lastResult;
	}


	/* connect/state methods */

	public boolean connect () {

		// A false return with CMD_OK means a session was already open, not a failure; only an
		// IOException sets CMD_LOST_CONNECT.
		this.lastResult = CMD_OK;

		if (this.delegate.isConnected()) {
			return false;
		}

		try {
			// A new session must verify the upload directory again.
			this.lastUploadDir = null;
			return this.delegate.connect(this.hostname, this.encrypted, this.timeout, this.userAgent);
		} catch (IOException e) {
			caught(e);
			this.lastResult = CMD_LOST_CONNECT;
			return false;
		}
	}


	public boolean shouldBeConnected () {
		return this.delegate.isConnected();
	}


	public void disconnect (boolean pGently) {
		// Forgets the checked upload directory so the next session checks it again.
		this.lastUploadDir = null;
		this.lastResult = CMD_OK;
		this.delegate.disconnect();
	}


	/* upload methods */

	/**
	 * begin upload stream; the additional attributes are ignored here
	 * @param pAttrs e.g. for ".Mac" { "Sess-Length: 107746" }; //total file size
	 * @return upload stream to file record
	 */
	public OutputStream beginUploadWithAttributes (String pRemoteDir, String pRemoteFile, long pLength, String[] pAttrs) {
		return getUploadStream(pRemoteDir, pRemoteFile, pLength);
	}


	public OutputStream getUploadStream (String pRemoteDir, String pRemoteFile, long pLength) {

		// A null result with lastResult still CMD_OK means the size or quota check refused, or
		// another upload is running; directory or stream failures set CMD_FILENOTFOUND.
		this.lastResult = CMD_OK;

		if (!uploadSizeOK(pLength))
			return null;

		if (!uploadDirOK(pRemoteDir))
			return null;

		try {
			return this.delegate.startUpload(actualPath(pRemoteDir), pRemoteFile, pLength);

		} catch (IOException e) {
			caught(e);
			this.lastResult = CMD_FILENOTFOUND;
			return null;
		}
	}


	/**
	 * Example with the default threshold 16384: a 10000-byte upload passes without contacting the
	 * server, while a 20000-byte one needs the quota query to report more than 20000 bytes
	 * available; a failed query counts as a refusal.
	 */
	private boolean uploadSizeOK (long pLength) {
		if (pLength >= MAX_IDISK_FILESIZE) {
			log("Upload of " + pLength + " bytes is too big for idisk (max 2 GB)");
			return false;
		} else if (pLength < this.thresholdForUploadQuota) {
			return true;
		} else try {
			long avail = this.delegate.quotaAvailable();
			if (pLength < avail)
				return true;
			else
				log("Upload of " + pLength + " bytes would exceed remaining idisk quota: " + avail);
		} catch (IOException e) {
			caught(e);
		}
		return false;
	}


	private boolean uploadDirOK (String pRemoteDir) {

		// Refuses while the delegate reports an upload in progress, before any directory work.
		if (this.delegate.isUploading()) {
			log("## UPLOAD IN PROGRESS");
			return false;
		}
		// The cache is compared against the directory as the caller passed it, before actualPath
		// mapping.
		if (pRemoteDir.equals(this.lastUploadDir)) {
			return true;	// directory already checked for the previous upload
		}

		String aPath = actualPath(pRemoteDir);

		// Either creates the whole directory chain, or, when creation is off, requires an existing
		// directory: a status of zero or more is treated as not a directory.
		if (this.uploadCreatesDirs) {

			try {
				this.delegate.mkdirs(aPath);

			} catch (IOException e) {
				caught(e);
				this.lastResult = CMD_FILENOTFOUND;
				return false;
			}

		} else {

			int status = this.delegate.resourceStatus(aPath, "");

			if (status >= 0) {
				log("## NOT A DIR: " + pRemoteDir + ", status: " + status);
				this.lastResult = CMD_FILENOTFOUND;
				return false;
			}
		}

		// Cached only after a successful check, so a failed directory is checked again on the next
		// upload.
		this.lastUploadDir = pRemoteDir;
		return true;
	}


	public OutputStream getUploadStreamResume (String pRemoteDir, String pRemoteFile, StringBuffer pRestarOffset) {
		unimplemented();
		return null;
	}


	public OutputStream appendUploadStream (String pRemoteDir, String pRemoteFile) {
		unimplemented();
		return null;
	}


	private void unimplemented () {
		this.lastResult = CMD_FILENOTFOUND;
		if (this.delegate.isUploading()) {
			log("## UPLOAD IN PROGRESS");
		}
		log("## UNIMPLEMENTED");
	}


	/**
	 * Returns true unless the delegate's close throws; lastResult is left unchanged.
	 */
	public boolean closeUploadStream (OutputStream pStream) {
		try {
			this.delegate.closeUpload(pStream);
			return true;

		} catch (IOException e) {
			caught(e);
			return false;
		}
	}


	/* download methods */

	public InputStream getDownloadStream (String pRemoteDir, String pRemoteFile) {

		// Starts pessimistic: only a non-null stream from the delegate turns the result to CMD_OK.
		this.lastResult = CMD_FILENOTFOUND;

		try {

			InputStream stream = this.delegate.startDownload(actualPath(pRemoteDir), pRemoteFile);
			if (stream != null)
				this.lastResult = CMD_OK;
			return stream;

		} catch (IOException e) {
			caught(e);
			this.lastResult = CMD_FILENOTFOUND;
			return null;
		}
	}


	public boolean closeDownloadStream (InputStream pStream) {
		try {
			this.delegate.closeDownload(pStream);
			return true;

		} catch (IOException e) {
			caught(e);
			return false;
		}
	}


	public void abortTransfer () {
		this.delegate.abort();
	}


	/* file methods */

	public BJProtocolInfo getFileInfo (String pParentPath, String pNodeName) {
		// A negative size, including the -1 that getFileSize returns on an IOException, gives
		// null; this method reports every file as not segmented.
		long size = getFileSize(pParentPath, pNodeName);
		if (size < 0)
			return null;
		return new BJProtocolInfo(size, false);
	}


	public long getFileSize (String pRemoteDir, String pRemoteFile) {

		this.lastResult = CMD_OK;
		// Stays -1 when the delegate throws, and lastResult remains CMD_OK in that case.
		long size = -1L;

		try {
			size = this.delegate.resourceSize(actualPath(pRemoteDir), pRemoteFile);

		} catch (IOException ignoredBecauseSizeAlreadyAssumption) {
		}

		return size;
	}


	public String getFileCheckSum (String pRemoteDir, String pRemoteFile) {
		return "y";
	}


	public boolean doesFileExist (String pRemoteDir, String pRemoteFile) {

		this.lastResult = CMD_OK;

		// 0: file, negative: directory, positive: error
		int status = this.delegate.resourceType(actualPath(pRemoteDir), pRemoteFile);

		// A directory gives false with CMD_OK, which lets callers tell it from an error, since an
		// error sets CMD_FILENOTFOUND.
		if (status == 0)
			return true;
		if (status > 0)
			this.lastResult = CMD_FILENOTFOUND;
		return false;
	}


	public boolean deleteFile (String pRemoteDir, String pRemoteFile) {
		// Clears the cached upload directory so the next upload checks the directory again after
		// this change.
		this.lastUploadDir = null;
		return this.delegate.deleteResource(actualPath(pRemoteDir), pRemoteFile);
	}


	public boolean renameFile (String pOldFile, String pNewFile) {
		unimplemented();
		return false;
	}


	public boolean moveFile (String pOldFile, String pNewFile) {
		unimplemented();
		return false;
	}



	/* directory methods */

	public boolean doesDirectoryExist (String pRemoteDir) {

		this.lastResult = CMD_OK;

		int status = this.delegate.resourceType(actualPath(pRemoteDir), "");

		// Mirror of doesFileExist: a file gives false with CMD_OK, and an error sets
		// CMD_FILENOTFOUND.
		if (status < 0)
			return true;
		if (status > 0)
			this.lastResult = CMD_FILENOTFOUND;
		return false;
	}


	public boolean createDirectory (String pRemoteDir) {
		this.lastResult = CMD_OK;
		try {
			// Unlike uploadDirOK, an IOException here leaves lastResult at CMD_OK and only returns
			// false.
			return this.delegate.mkdirs(actualPath(pRemoteDir));
		} catch (IOException e) {
			caught(e);
			return false;
		}
	}


	public boolean deleteDirectory (String pRemoteDir) {
		// Clears the cached upload directory, since the deleted directory may be the one last
		// checked.
		this.lastUploadDir = null;
		return this.delegate.deleteResource(actualPath(pRemoteDir), "");
	}


	public boolean renameDirectory (String pOld, String pNew) {
		unimplemented();
		return false;
	}


	public boolean moveDirectory (String pOld, String pNew) {
		unimplemented();
		return false;
	}


	/* iterators */

	public String[] listDirectoryContents (String pRemoteDir) {
		this.lastResult = CMD_OK;
		String dir = actualPath(pRemoteDir);
		// A status of zero or more means the path is not a listable directory, so null is returned
		// before any listing request; a delegate failure of any Exception type also gives null.
		if (this.delegate.resourceStatus(dir, "") >= 0)
			return null;
		try {
			return this.delegate.listNames(dir);

		} catch (Exception e) {
			caught(e);
			return null;
		}
	}


	public Iterator listDirectoryContentsFULL (String pRemoteDir, boolean pVerbose) {
		this.lastResult = CMD_OK;
		String dir = actualPath(pRemoteDir);
		if (this.delegate.resourceStatus(dir, "") >= 0)
			return null;
		try {
			return this.delegate.listItems(dir, pVerbose);

		} catch (IOException e) {
			caught(e);
			return null;
		}
	}


	public Iterator listAllFilesInFileStorage (String pRemoteDir, boolean pVerbose) {

		String dir = actualPath(pRemoteDir);

		// Applies the same directory check as the other listings but leaves lastResult as the
		// previous call set it; the walk itself is done by DotMacIterator over the delegate,
		// starting at the mapped directory.
		if (this.delegate.resourceStatus(dir, "") >= 0)
			return null;

		return new DotMacIterator(this.delegate, dir, pVerbose);
	}
}
