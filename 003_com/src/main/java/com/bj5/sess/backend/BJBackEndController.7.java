package com.bj5.sess.backend;
import com.bj5.catalog.BJBUToBackupRec;
import com.bj5.core.AppUtil;
import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.core.CoreException;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.tornetia.syncing.ObserverAbortException;
import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.StatusObserving;
import com.tornetia.syncstorage.FileStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Back-end controller which talks to the sync server and the file-storage server
 * through BJProtocolInterface, and restores the local settings from the sync server.
 */
public class BJBackEndController implements BJBJCommLostObserver
{
	/**
	 * Volatile so a value set on the network thread is seen by the thread that shows the
	 * preferences.
	 */
	public static volatile boolean shouldDisplayPrefs = false;

	private BJProtocolInterface ivSyncServer;
	private BJNetThreadObserver ivNetObsrvr;


	/**
	 * Writes a text value to the server (and it to a file with the given server filename and directory) within the Crypto directory on the server.
	 *
	 * @param valueToWrite The value to be written to the server for the "valueToWrite" will be written to the file named by the string "filename" within the Crypto directory.
	 * @param filename     The name that the file will be known by on the Crypto section of the server.
	 * @param funcName     The method-name of the caller (used in error messages, logging, etc.)
	 * @return <code>true</code> if there was a successful write of the string to the server
	 */
	private boolean writeTextInCryptoDir(String valueToWrite, String filename, String funcName)
	{
		// Only null is rejected here. An empty value is still written, unlike
		// writeTextInSyncDir().
		if (valueToWrite == null)
		{
			BJLogger.addLine("Null valueToWrite for " + funcName + "().");
			ivPossibleConnErrors = true;
			return false;
		}

		return writeToSyncServer(valueToWrite, "crypto/", filename, funcName);
	}


	/**
	 * Writes a text value to the server (under the given server directory) within the Sync directory on the server.
	 *
	 * @param valueToWrite The value to be written to the server for the "valueToWrite" will be written to the directory under the Sync directory under the given directory name.
	 * @param filename     The name that the file will be known by within the Sync directory on the server.
	 * @param funcName     The method-name of the caller
	 * @return <code>true</code> if the writing of the "valueToWrite" was successful.
	 */
	private boolean writeTextInSyncDir(String valueToWrite, String filename, String funcName)
	{
		// Empty values are rejected as well as null.
		if (valueToWrite == null || valueToWrite.length() == 0)
		{
			BJLogger.addLine("Null or empty valueToWrite for " + funcName + "().");
			ivPossibleConnErrors = true;
			return false;
		}

		return writeToSyncServer(valueToWrite, "Sync/", filename, funcName);
	}


	private boolean writeToSyncServer(String valueToWrite, String subDir, String filename, String funcName)
	{
		BJLogger.addTrace("backend.sync.write", "'" + valueToWrite + "' to " + subDir + filename + " for " + funcName);
		// The detail trace logs a stack trace only to show which caller triggered the write.
		if (BJLogger.willTrace("backend.sync.write.detail"))
			BJLogger.addFullException(new Exception("---- stack trace ----"), "writeToSync() for " + funcName);

		if (ivSyncServer == null)
		{
			BJLogger.addLine("Null ivSyncServer for " + funcName + "().");
			ivPossibleConnErrors = true;
			return false;
		}

		byte[] bytesToWrite = utilTextToBytes(valueToWrite, funcName);
		if (bytesToWrite == null)
			return false;

		try
		{
			String pathName = syncPath(subDir);

			OutputStream upload = ivSyncServer.getUploadStream(pathName, filename, bytesToWrite.length);
			if (upload == null) throw new IOException("Failed to start upload");

			try
			{
				upload.write(bytesToWrite);
			}
			finally
			{
				// The close runs in finally, so the upload is ended even when the write throws. A
				// failed close throws here and the write counts as failed.
				boolean success = ivSyncServer.closeUploadStream(upload);
				if (!success) throw new IOException("Failed to close upload");
			}

			return true;
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Can't write to " + subDir + filename + " for " + funcName + "()");
			ivPossibleConnErrors = true;
			return false;
		}
	}


	public boolean retrieveAndConfigBJSettings() throws Exception
	{
		if (ivSyncServer == null)
			if (!helloConnectToSyncServer())
				return false;

		// check for places to stick the settings bu file locally
		File lvTempDir = BJUserDataDirs.sharedInstance().getTempDir();
		if (!lvTempDir.exists())
			if (!lvTempDir.mkdir())
			{
				BJLogger.addLine("Could not create Temp dir to restore BJSettings from remote server.");
				return false;
			}

		// name of local copy of settings & path at obvious spot
		File lvSettingsCopy = new File(lvTempDir, "settingsbu");

		// retrieve the settings file
		String lvPathOnServer = syncPath("settings/");
		FileStorage lvFileStorage = new FileStorage(ivSyncServer, lvPathOnServer);
		// A missing remote copy is only logged. The restore below still runs on whatever file is
		// at lvSettingsCopy.
		if (!lvFileStorage.retrieveLatest(lvSettingsCopy, ivNetObsrvr))
			BJLogger.addLine("BJSettings doesn't exist on remote server.");

		// restore this file into the settings database
		if (!BJSettingsDB.restoreFromBackupFile(lvSettingsCopy))
			return false;

		return true;
	}

	public void helloSyncServer() throws CoreException
	{
		helloSyncServer2("Account Validation Error", "");
	}

	private void helloSyncServer2(String failTitle, String failPrefix) throws CoreException
	{
		// Does nothing if a connection is already held, so callers may invoke it freely before
		// each server access.
		if (ivSyncServer != null)
			return;

		String validateMsg = helloSync_Connect();
		// Only the exact reply "OK" counts as success. Any other text becomes the exception
		// message after failPrefix.
		if ("OK".equals(validateMsg)) return; // connected successfully!

		ivPossibleConnErrors = true;

		String m = failPrefix + validateMsg;
		BJLogger.addLine(m);
		throw new CoreException(failTitle, m, false);
	}


	/**
	 * Gets Web-accessible values from the Sync server
	 *
	 * @return  True if everything is all well.
	 * @throws java.lang.Exception if there is a problem using the data.
	 */
	public boolean retrieveHashAndHintFromSyncServer() throws Exception
	{
		// Both values are cleared first, so a failure never leaves values from an earlier call.
		ivHintOnServer = null;
		ivHashOnServer = null;

		// the "hash" part is mandatory for setup... so "throwing property" allowed in this section
		helloSyncServer();

		ivHashOnServer = readCXFileObserved("hash");
		if (ivHashOnServer == null) return false;

		// and the "hint" is optional... so we catch problems (& return later).
		try
		{
			ivHintOnServer = readCXFileObserved("hint");
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Exception retrieving hint");
			ivHintOnServer = null;
		}

		return ivHashOnServer != null;
	}

	public int retrieveSyncCodeFromSyncServer() throws Exception
	{
		helloSyncServer2("Validate Error", "Account Validation Failed.  Reason: ");
		// A true result means the user stopped. The flag is recorded and the call fails with
		// "USER_STOP".
		if (ivNetObsrvr.prepareForProgress(true, "Checking Synchronization"))
		{
			ivUserStopped = true;
			throw new Exception("USER_STOP");
		}
		return ssSyncCodeRetrieveCurrent();
	}

	/**
	 * <p>Writes a test value to the Sync server at setup-time... This helps to make the connection and setup appear to run correctly (As well as the ability to catch errors like "document root not set correctly".</p>
	 *
	 * @param strPrefix The prefix to print at the start of the user-feedback messages.
	 * @throws java.lang.Exception if the account can't be validated, the user stops, or the write- or read-test fails
	 */
	public void writeTestToSyncServer(String strPrefix) throws Exception
	{
		helloSyncServer2("Validate Error", "Account Validation Failed.  Reason: ");
		if (ivNetObsrvr.prepareForProgress(true, "Checking Account..."))
		{
			ivUserStopped = true;
			throw new Exception("USER_STOP");
		}

		// A timestamp is never empty, so it passes the empty check in writeTextInSyncDir().
		String textToWrite = "" + System.currentTimeMillis();

		if (!writeTextInSyncDir(textToWrite, "writeAtSetup", "writeTestToSyncServer"))
		{
			throw AppUtil.alertable("" + strPrefix + "Storage is Unwritable",
					"The write-test failed. The account login information may be incorrect, or the pathname may be misspelled or have the wrong access permissions.");
		}

		// this really is just a test of methodology so we go ahead and read it back as well... nothing but value-added here.
		readFromSyncServer("Sync/", "writeAtSetup", "writeTestToSyncServer");
	}

	private boolean allowPassphraseAlert = true;
	public void setAllowPassphraseAlert(boolean inParam) { allowPassphraseAlert = inParam; }

	private boolean forcePassphraseTest;
	public boolean forcedPassphraseTest()
	{
		return forcePassphraseTest;
	}

	private void utilRunPassphraseAlert()
	{

		String title = "Encryption Passphrase Test Required";
		String message =
				"Your Account Administrator has requested that you test your Encryption Passphrase. Remember, your unique Encryption Passphrase is used to encrypt your files before they are transferred to the remote storage servers and is therefore required for you to restore your files in the event of a disaster. This message will continue to appear until you perform this test.\n\n" +
						"You can Test Now or perform this test Later using " + BJConfig.appName() + "'s Preferences window and clicking" +
						" the Test\u00A0Encryption... button.";
		String testNow = "Test Now...";
		String later = "Later";
		try
		{
			int result = runCriticalAlert(title, message, testNow, later, null);
			// A result of 1 is treated as "Test Now" and asks for the preferences window to be
			// shown.
			if (result == 1)
			{
				shouldDisplayPrefs = true;
				BJLogger.addTrace("passphraseOK", "test Now");
			}
			else BJLogger.addTrace("passphraseOK", "test Later");
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "In utilRunPassphraseAlert()");
			ivPossibleConnErrors = true;
		}
	}

	// :ULR: UPLOAD---------------------------------------------------------------------
	// ----------------------------------------------------------------------------------

	private boolean ivUserStopped = false;
	private BJProtocolInterface ivFSSrvrPrtcl;
	private int ivFSRCNEWCountFiles = 0;
	private String ivFSRCCurrSessDirName = null;
	private boolean ivDontResumeUploads = false;
	private boolean ivPossibleConnErrors = false;
	private String ivHashOnServer = null;
	private String ivHintOnServer = null;

	/** Just a marker method for the following upload code. */
	final void UPLOAD() {} // ":ULR:"

	private final boolean ivUploadConfirm =
			BJConfig.getUserOrConfigBoolean("opt.upload.confirm", false);

	/**
	 * Clamped to 0..10 with a default of 3. Zero switches to the resuming path in
	 * fsFSRCNEWBckpFileControl().
	 */
	private final int ivUploadAttempts =
			BJConfig.getUserOrConfigNumber("opt.upload.attempts", 3, 0, 10).intValue();

	public String fsFSRCNEWBckpFileControl(BJNetThreadObserver pTrnObsrvr, BJBUToBackupRec itemToUpload) {

		if (pTrnObsrvr == null) return uploadXAbort("Null pTrnObsrvr in fsFSRCNEWBckpFileControl().");
		if (ivFSSrvrPrtcl == null) return uploadXAbort("Null ivFSSrvrPrtcl in fsFSRCNEWBckpFileControl().");

		String result = null;
		String retries = "";
		long millis = System.currentTimeMillis();
		// Zero attempts selects the older single-pass path, which resumes on errors. Any other
		// value uses the retrying path, and either way the elapsed time is traced.
		if (ivUploadAttempts == 0)
		{
			result = was_fsFSRCNEWBckpFileControl(pTrnObsrvr, itemToUpload);
			retries = "no ";
		}
		else
		{
			result = uploadWithRetries(pTrnObsrvr, itemToUpload);
			retries = "with ";
		}
		millis = System.currentTimeMillis() - millis;
		BJLogger.addTrace("upload", retries+"retries: " + millis + " ms");

		return result;
	}

	/**
	 * Stops an upload cleanly.
	 *
	 * @param logMsg The message to write to the log.
	 * @return the abort-message
	 */
	private String uploadXAbort(String logMsg)
	{
		BJLogger.addLine(logMsg);
		ivPossibleConnErrors = true;
		return "ABORT";
	}

	private String [] uploadXAttributes(BJBUToBackupRec itemToUpload)
	{
		String [] upAttrs = null;

		String hashStr = itemToUpload.redunHash;
		if (hashStr != null && hashStr.length() > 0)
		{
			// A negative payload clears the hash, so no "rh:" attribute is sent. With no usable
			// hash this returns null.
			if (itemToUpload.bytesPayload < 0) { hashStr = ""; }

			if (hashStr != null && hashStr.length() > 0)
			{
				BJLogger.addTrace("upload.hash",
					"= " + hashStr + " for: " + itemToUpload.fileName());
				upAttrs = new String [1];
				upAttrs[0] = "rh:" + hashStr;
			}
		}

		return upAttrs;
	}

	private boolean uploadXFailedToConfirm(String remoteDir, BJBUToBackupRec itemToUpload)
	{
		// A confirmation is forced for items that were retried or segmented, whatever the config
		// option says.
		boolean doConfirm = ivUploadConfirm | itemToUpload.didRetry | itemToUpload.isSegmented;
		if (!doConfirm)
			return false;

		boolean lvAborted = false;
		BJLogger.addTrace("upload", "confirming: " + itemToUpload);

		File pFileToTransfer = itemToUpload.ivEncryptedFile();
		long pFileSize = pFileToTransfer.length();

		// Returns true when confirmation failed. A missing remote file or a size differing from
		// the local encrypted file both count as failure.
		BJProtocolInfo info = ivFSSrvrPrtcl.getFileInfo(remoteDir, pFileToTransfer.getName());
		if (info == null)
		{
			BJLogger.addLine("Transfer Error.  No file on server after upload: " + remoteDir + " / " + pFileToTransfer.getName());
			lvAborted = true;
		}
		else if (info.length() != pFileSize)
		{
			BJLogger.addLine(
				"Transfer Error.  Size on server (" + info.length() + ") does not match final bytes as set by the FilePrep ("
					+ pFileSize + " bytes).");
			lvAborted = true;
		}
		else
		{
			// Record that this item is/was redundantized (segmented).
			itemToUpload.isSegmented = info.isSegmented();

			BJLogger.addTrace("upload",
				" confirmed: " + itemToUpload + " -- " + pFileToTransfer.getName()
					+ ", size: " + info.length() + ", seg: " + info.isSegmented());
		}

		return lvAborted;
	}

	private String was_fsFSRCNEWBckpFileControl(BJNetThreadObserver pTrnObsrvr, BJBUToBackupRec itemToUpload)
	{
		File pFileToTransfer = itemToUpload.ivEncryptedFile();
		long pFileSize = pFileToTransfer.length();

		int sChunk = 4096;
		// Integer division runs before Math.round, so the chunk count is truncated. The +5 leaves
		// room for the steps counted outside the read loop. Example: 10,000 bytes gives 10000/4096
		// = 2, plus 5 = 7 increments, while the run counts 1+1+3+1 = 6.
		long lvTotIncrements = Math.round(pFileSize / sChunk) + 5;
		long lvCurIncrement = 0;

		// prepareForProgress() and setStatus() return true when the user asked to stop, and this
		// path then returns null.
		if (pTrnObsrvr.prepareForProgress(false, "")) return null;
		lvCurIncrement++;

		ivFSRCNEWCountFiles ++;

		// get the session directory
		if (!fsGetFSRCNEWSessionDir())
		{
			ivPossibleConnErrors = true;
			return "ABORT";
		}
		lvCurIncrement++;
		if (pTrnObsrvr.setStatus("", lvCurIncrement * 1.0 / lvTotIncrements)) return null;

		String remoteDir = filesRoot() + "FileStorage/" + ivFSRCCurrSessDirName;
		String[] upAttrs = uploadXAttributes(itemToUpload);

		// the first pass always starts a fresh upload; later passes resume after a transfer error
		boolean lvDoResume = false;
		long lvRestartOffset = 0L;
		OutputStream lvOutStrm;
		boolean lvAborted = false;
		// The outer loop repeats only when a resume is pending. Every other outcome breaks out or
		// returns.
		while (!lvAborted)
		{
			lvOutStrm = null;
			while (lvOutStrm == null)
			{
				// Start it, lvDoResume could have stayed true from last loop pass                 
				if (lvDoResume)
				{
					StringBuffer lvOffset = new StringBuffer();
					lvOutStrm = ivFSSrvrPrtcl.getUploadStreamResume(remoteDir, pFileToTransfer.getName(), lvOffset);

					lvRestartOffset = Long.valueOf(lvOffset.toString());
				}
				else
				{
					lvOutStrm = ivFSSrvrPrtcl.beginUploadWithAttributes(remoteDir,
						pFileToTransfer.getName(), pFileToTransfer.length(), upAttrs);
				}

				// A null stream, fresh or resumed, ends the whole upload with null and no retry.
				if (lvOutStrm == null)
				{
					ivPossibleConnErrors = true;
					return null;
				}
			} // lvOutStrm == null

			// Record whether this item is/was redundantized (segmented).
			if (lvOutStrm instanceof BJSegInfo)
			{
				boolean isSegmented = ((BJSegInfo) lvOutStrm).isSegmented();
				itemToUpload.isSegmented = isSegmented;
				BJLogger.addTrace("upload",
					"before upload: stream for: " + pFileToTransfer.getName() + " isSegmented: " + isSegmented);
			}

			// we have a (perhaps bad) lvOutStrm
			int length = 0;
			FileInputStream lvOrigFileIn = null;
			BufferedOutputStream lvBffrdOS = null;
			long lvTempLenCounter = 0L;
			byte[] buffer = new byte[sChunk];
			try
			{
				lvOrigFileIn = new FileInputStream(pFileToTransfer);

				// skip bytes we've already transfered if there was a loss of connection.
				if (lvDoResume)
				{
					// The resume flag is cleared before skipping, so the next pass resumes only if
					// a later error sets it again.
					lvDoResume = false;
					try
					{
						long lvAmtSkipped = lvOrigFileIn.skip(lvRestartOffset);
						if (lvAmtSkipped != lvRestartOffset)
						{
							lvAborted = true;
							throw new IOException("Resume could not skip intended number of bytes."); // do not try this one again.
						}
					}
					catch (IOException skipioe)
					{
						BJLogger.addLine("Error: IOException skipping bytes while attempting to resume transfer for " +
							pFileToTransfer.getName() + ".  Reason: " + skipioe.getMessage());
						lvAborted = true;
						ivPossibleConnErrors = true;
					}
				}

				lvBffrdOS = new BufferedOutputStream(lvOutStrm, sChunk);
				while ((length = lvOrigFileIn.read(buffer, 0, sChunk)) != -1)
				{
					lvCurIncrement++;
					if (pTrnObsrvr.setStatus("", lvCurIncrement * 1.0 / lvTotIncrements))
					{
						// user clicked "stop"
						lvAborted = true;
						ivFSSrvrPrtcl.abortTransfer();
						break;
					}

					lvBffrdOS.write(buffer, 0, length);
					lvTempLenCounter += length;
				}
				lvBffrdOS.flush();
			}
			catch (IOException e)
			{
				BJLogger.addLine("Transfer IOException:  " + pFileToTransfer.getName() + ". Reason: " + e.getMessage());
				lvDoResume = true;  // try one more time
				ivPossibleConnErrors = true;
			}
			
			try
			{
				lvOrigFileIn.close();
			}
			catch (IOException e)
			{
				BJLogger.addLine("Error: IOException closing stream in fsFSRCNEWBckpFileControl() for " +
					pFileToTransfer.getName() + ".  Reason: " + e.getMessage());
				lvDoResume = true;  // this block sets the condition for attempting a reconnect.
				ivPossibleConnErrors = true;
			}
					
			// Running the increment automatically because user sent the "stop" already above.
			if (!lvDoResume) // if doing an early "reconnect" attempt, we don't want to confuse the previous status with the new case.
			{
				lvCurIncrement++; 
				pTrnObsrvr.setStatus("", lvCurIncrement * 1.0 / lvTotIncrements);
			}

			// A failed close is treated like a transfer error and requests a resume.
			if (!ivFSSrvrPrtcl.closeUploadStream(lvBffrdOS))
				// We have problems at this point
				lvDoResume = true;

			if (lvAborted || !lvDoResume)
				// If we aborted on purpose, stop trying to resume.
				//  If a close-down on the upload-stream is not finished, let it go.
				break;
			else // so we have the DoResume for an early resume (like in the case of a TCP reset or timeout)
			{
				// When resuming is disabled, any pending resume becomes an abort.
				if (ivDontResumeUploads)
				{
					lvAborted = true;
					break;
				}
			}
		}

		pTrnObsrvr.setStatus("", 1.0);
		if (!lvAborted)
			lvAborted |= uploadXFailedToConfirm(remoteDir, itemToUpload);

		if (lvAborted)
		{
			// if total failure, delete the file on the server if it is there.
			if (!ivFSSrvrPrtcl.deleteFile(remoteDir, pFileToTransfer.getName()))
			{
				BJLogger.addLine("Could not delete file after aborted transfer:  " + pFileToTransfer.getName());
				// however... let's not stop the user for this one.
			}
			return null;
		}
		// Success returns the session directory name. Callers can tell it apart from null
		// (failure) and "ABORT".
		return ivFSRCCurrSessDirName;
	}  // was_fsFSRCNEWBckpFileControl()



	/**
	 * Uploads the file one or more times, obeying the retry
	 * preferences and eventually updating the BUItem to reflect
	 * whether this file was uploaded as a segmented file.
	 * @param observer the ubiquitous observer on the network thread
	 * @param itemToUpload the ubiquitous BUItem
	 * @return the name of the directory into which we uploaded
	 * the file, "ABORT", or null if the upload failed
	 */
	private String uploadWithRetries(BJNetThreadObserver observer, BJBUToBackupRec itemToUpload)
	{
		ivFSRCNEWCountFiles++;
		if (!fsGetFSRCNEWSessionDir())
			return uploadXAbort("The remote session-dir could not be established.");

		StatusObserving status = new StatusObserving(observer);
		try
		{
			String remoteDir = filesRoot() + "FileStorage/" + ivFSRCCurrSessDirName;
			String remoteName = itemToUpload.ivEncryptedFile().getName();
			// Throws after the last failed attempt. A user stop maps to "ABORT" and any other
			// exception to null.
			uploadWithRetries(status, itemToUpload, ivUploadAttempts, remoteDir, remoteName);
			
			boolean failed = uploadXFailedToConfirm(remoteDir, itemToUpload);
			if (failed)
			{
				// A file that fails confirmation is removed from the server and the item counts as
				// not uploaded.
				ivFSSrvrPrtcl.deleteFile(remoteDir, remoteName);
				return null;
			}
			
			return ivFSRCCurrSessDirName;
		}
		catch (ObserverAbortException abort)
		{
			return uploadXAbort("User requested stop.");
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Upload failed");
			ivPossibleConnErrors = true;
			return null;
		}
	}

	private final int inducedErrorsLimit =
		BJConfig.getNumber("test.upload.errors", 0).intValue();

	/**
	 * Uploads a file, automatically retrying if necessary up to
	 * {@code maxAttempts} times.  The value {@link #inducedErrorsLimit}
	 * sets the number of upload-attempts which should end in an induced
	 * error, or 0 for no induced errors.
	 *
	 * @param status the status-observer for the upload
	 * @param itemToUpload the item which should be uploaded.
	 * @param maxAttempts the maximum number of times we should
	 * try to upload before giving-up
	 * @param remoteDirName the directory on the server into which
	 * to send the upload
	 * @param remoteItemName the name under which to upload for
	 * this attempt
	 * @return the number of bytes uploaded
	 */
	private long uploadWithRetries(StatusObserving status,
		BJBUToBackupRec itemToUpload,
		int maxAttempts,
		String remoteDirName,
		String remoteItemName)
		throws IOException
	{
		byte [] buf = new byte [4096];
		
		// This is to avoid "may be unassigned" from the compiler.
		Throwable cause = null;
		int attempt = 0;
		itemToUpload.didRetry = false;
		do
		{
			cause = null;
			try
			{
				++attempt;
				// The first inducedErrorsLimit attempts are made to fail. Example: a limit of 2
				// with 3 attempts fails attempts 1 and 2 and lets attempt 3 succeed.
				boolean err = attempt <= inducedErrorsLimit;
				long size = uploadOnce(status, itemToUpload, buf, 
					remoteDirName, remoteItemName, err);
				status.complete("");
				if (attempt > 1)
					BJLogger.addLine("Upload attempt "+attempt+" succeeded.");
				return size;
			}
			catch (ObserverAbortException abort)
			{
				// A user stop is passed straight up and never counted as a failed attempt or
				// retried.
				throw abort;
			}
			catch (ServiceIOException why) { cause = why; }
			catch (IOException why) { cause = why; }

			// The partial remote file is deleted after every failed attempt, including the last,
			// so a retry always starts a fresh upload under the same name.
			ivFSSrvrPrtcl.deleteFile(remoteDirName, remoteItemName);
			if (attempt >= maxAttempts)
				break;

			BJLogger.addException(cause, "Upload attempt "+attempt);
			// didRetry is set only when another attempt will follow. A later
			// uploadXFailedToConfirm() then checks this item on the server even if
			// opt.upload.confirm is off.
			itemToUpload.didRetry = true;
			uploadRetryDelay(attempt, maxAttempts);
		}
		while (true);

		// With at most one attempt the original IOException is rethrown unwrapped. Otherwise the
		// last cause is wrapped in a message that gives the attempt count and the local path.
		if (maxAttempts <= 1 && cause instanceof IOException)
			throw (IOException)cause;

		String msg = "Exhausted "+attempt+" upload attempts for " + remoteItemName + "\n  path: " + itemToUpload.fullPath();
		IOException failed = new IOException(msg);
		failed.initCause(cause);
		throw failed;
	}

	/**
	 * Delay briefly before the next retry
	 * @param attempt the currently-failed attempt
	 * @param maxAttempts the max number of attempts
	 */
	private void uploadRetryDelay(int attempt, int maxAttempts)
	{
		// A fixed half-second wait whatever the attempt number. An interrupt is re-flagged so the
		// caller can still see it.
		try { Thread.sleep(500L); } catch (InterruptedException e) { Thread.currentThread().interrupt();  }
	}

	private long uploadOnce(StatusObserving status,
		BJBUToBackupRec itemToUpload,
		byte[] buf,
		String remoteDirName,
		String remoteItemName,
		boolean inducedErrors)
		throws IOException
	{
		String inputName = itemToUpload.fileName();
		status.prepare(false, "");
		RandomAccessFile input = uploadableInputFile(inducedErrors, itemToUpload);
		try
		{
			String [] upAttrs = uploadXAttributes(itemToUpload);
			// This is the number of bytes left from the current position, which is the whole file
			// for a freshly opened input.
			long length = input.length() - input.getFilePointer();
			OutputStream upload = ivFSSrvrPrtcl.
				beginUploadWithAttributes(remoteDirName, remoteItemName, length, upAttrs);

			if (upload == null)
				throw new ServiceIOException("Can't get upload stream: ", remoteDirName, remoteItemName);

			// Record whether this item is/was redundantized (segmented).
			if (upload instanceof BJSegInfo)
			{
				boolean isSegmented = ((BJSegInfo) upload).isSegmented();
				itemToUpload.isSegmented = isSegmented;
				BJLogger.addTrace("upload",
					"before upload: stream for: " + inputName + " isSegmented: " + isSegmented);
			}

			return uploadData(input, inputName, upload, buf, status, "", inducedErrors);
		}
		finally
		{
			// The local file is closed on every exit, including an induced or real transfer error.
			input.close();
		}
	}

	private RandomAccessFile uploadableInputFile(boolean inducedErrors,
		BJBUToBackupRec itemToUpload)
		throws IOException
	{
		RandomAccessFile input = new RandomAccessFile(itemToUpload.ivEncryptedFile(), "r");
		return input;
	}

	private long uploadData(RandomAccessFile input,
		String inputName, 
		OutputStream upload,
		byte[] buf,
		StatusObserving observing,
		String statusText,
		boolean inducedErrors)
		throws IOException
	{
		// Held as a double so the status fraction is not truncated. Example: pointer 2048 of 8192
		// gives 0.25.
		double length = input.length();
		try
		{
			long wrote = 0;
			do
			{
				if (observing != null)
					observing.status(input.getFilePointer() / length , statusText);

				int got = input.read(buf);
				if (got < 0)
				{
					upload.flush();
					if (!ivFSSrvrPrtcl.closeUploadStream(upload))
						throw new ServiceIOException("Failed closing upload of: " + inputName);
		
					return wrote;
				}
				
				upload.write(buf, 0, got);
				wrote += got;
			}
			while (!inducedErrors || !(wrote > (length/2.0)));

			throw new IOException("Induced error on " + inputName);
		}
		catch (IOException cause)
		{
			// The transfer is aborted and the stream closed before rethrowing, so a failed attempt
			// never leaves the upload open. The close result is ignored here.
			ivFSSrvrPrtcl.abortTransfer();
			ivFSSrvrPrtcl.closeUploadStream(upload);
			throw cause;
		}
	}

	// :AEN: END---------------------------------------------------------------------
	// ----------------------------------------------------------------------------------
}
