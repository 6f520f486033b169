/*
 * Keeps the application's settings as one serialized object held in a static singleton, and moves
 * it between memory and a settings file on disk. Reads go through readFromDisk. It falls back to
 * the Settings(old).bjset copy when the main file cannot be deserialized, then rewrites the file
 * after moving the prior one aside as Settings_KnownGood.bjset. Writes go through saveToDisk,
 * which first renames the current file to Settings(old).bjset. Both paths share settingsRead and
 * settingsWrite, which handle object streams, an optional gzip layer detected by header on read,
 * and a class filter on deserialization. Export strips credentials and import re-applies the
 * running ones, and the singleton must exist (via createdSharedInstance or a successful
 * readFromDisk) before the static calls that use it.
 */
package com.bj5.localsettings;

import com.bj5.core.BJConfig;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.sess.BJMD5CAST;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Only instance state is written to disk: the prefs record and the three vectors; the static
 * singleton and the data-entry flag live outside the stream.
 */
public class BJSettingsDB implements Serializable
{
	private static final long serialVersionUID = 3L;									// must change if anything in the schema changes

	/**
	 * Null until createdSharedInstance or readFromDisk sets it; readFromDisk clears it first, so a
	 * failed read leaves it null.
	 */
	private static BJSettingsDB	cvThisInstance	= null;										// Singleton instance
	/**
	 * Process-wide flag that is only stored and returned here; being static, it is never
	 * serialized.
	 */
	private static boolean			cvEnteringData	= false;

	/**
	 * Written into the prefs after a restore, replacing whatever sync code the restored file
	 * carried.
	 */
	private static final int		INVALID_SYNCCODE = -10;
	
	private BJdbPrefs					tblPrefsRecord;

	/**
	 * Requires the singleton to be set; with none, calling getPrefs on null throws
	 * NullPointerException.
	 */
	public static BJdbPrefs sharedPrefs()
	{
		return (sharedInstance().getPrefs());
	}

	public static BJSettingsDB sharedInstance()
	{
		return (cvThisInstance);
	}

	/**
	 * Replaces any existing singleton with fresh defaults without touching disk; saveToDisk must
	 * be called to persist it.
	 */
	public static BJSettingsDB createdSharedInstance()
	{
		cvThisInstance = new BJSettingsDB();
		return (cvThisInstance);
	}
	
	/**
	 * Same as setupExistingEncryption with no remote hash.
	 */
	public static boolean setupEncryption(String pPassPhrase, String pHint)
	{
		return (setupExistingEncryption(pPassPhrase, pHint, null));
	}

	/**
	 * Returns false for a null or empty phrase before touching prefs; otherwise it initializes
	 * encryption, sets the key status to 1 and persists through saveToDisk, returning that save's
	 * outcome.
	 */
	public static boolean setupExistingEncryption(String pPassPhrase, String pHint, String remoteHash)
	{
		if(pPassPhrase == null || pPassPhrase.length() == 0)
		{
			return (false);
		}
		BJdbPrefs lvPrefsRec = sharedPrefs();
		if(lvPrefsRec == null)
		{
			BJLogger.addLine("setupEncryption() could not obtain Prefs record.");
			return (false);
		}
		
		try
		{
			lvPrefsRec.initEncryption(pPassPhrase, pHint, remoteHash);
			lvPrefsRec.setStatusEncryptKey((short)1);
			if(BJSettingsDB.saveToDisk())
				{ return(true); }
			// A failed save leaves the new encryption state in memory; only an exception strips
			// the secrets.
			BJLogger.addLine("Preferences could not be saved to disk in setupEncryption().");
			return (false);
		}
		catch(Exception e)
		{
			BJLogger.addLine("Exception during encryption setup: " + e.getMessage());
			// Clears whatever initEncryption may have partly set, so no half-built key state stays
			// in the prefs.
			lvPrefsRec.stripAllSecrets();
			return (false);
		}
	}
	

	/**
	 * Validates the file, deserializes it into the singleton and, on failure, swaps in
	 * Settings(old).bjset from the same folder and tries once more. Write access is required even
	 * for reading because the recovery and known-good steps rename and rewrite files in place.
	 * Returns true only when a settings object was loaded and then written back out.
	 */
	public static boolean readFromDisk(File pSettingsFile)
	{
		// Cleared first so every early return below leaves no stale singleton behind.
		cvThisInstance = null;
		boolean lvReadError = false;

		if(pSettingsFile == null)
		{
			BJLogger.addLine("BJSettingsDB.readFromDisk() was passed a null File.");
			return (false);
		}
		if(!pSettingsFile.exists())
		{
			BJLogger.addLine("BJSettingsDB.readFromDisk() was passed a file to open that wasn't on disk.");
			return (false);
		}
		if(pSettingsFile.isDirectory())
		{
			BJLogger.addLine("BJSettingsDB.readFromDisk() was passed a folder but it needs a file.");
			return (false);
		}
		if(!pSettingsFile.canRead())
		{
			BJLogger.addLine("BJSettingsDB.readFromDisk() doesn't have Read access to the Settings file:  " + pSettingsFile.getAbsolutePath());
			return (false);
		}
		if(!pSettingsFile.canWrite())
		{
			BJLogger.addLine("BJSettingsDB.readFromDisk() doesn't have Write access to the Settings file:  " + pSettingsFile.getAbsolutePath());
			return (false);
		}

		try
		{
			cvThisInstance = settingsRead(pSettingsFile);
		}		
		catch(IOException ioe)
		{
			BJLogger.addLine("Could not read " + pSettingsFile.getAbsolutePath() + " from disk (ioe): " + ioe.getMessage());
			lvReadError = true;
		}
		catch(ClassNotFoundException cnfe)
		{
			BJLogger.addLine("Could not read " + pSettingsFile.getAbsolutePath() + " from disk (cnfe): " + cnfe.getMessage());
			lvReadError = true;
		}
		catch(Exception e)
		{
			BJLogger.addLine("Could not read " + pSettingsFile.getAbsolutePath() + " from disk(e): " + e.getMessage());
			lvReadError = true;
		}
		// A file that deserializes to null is handled the same way as one that throws.
		if(lvReadError || cvThisInstance == null)
		{
			if(lvReadError)
				{ BJLogger.addLine("The Settings.bjset file appears to be corrupted."); }
			else
				{ BJLogger.addLine("The Settings.bjset file was successfully read from disk but appears to be corrupted."); }
			
			// Look to see if the old backup file is good.  If so, use it as our current file.
			// IMPORTANT:  If we got here, we KNOW the current file is bad.  Do NOT leave this
			// bad file active for user data.
			File lvOldSettingsFile = new File(pSettingsFile.getParent(), "Settings(old).bjset");
			if(!lvOldSettingsFile.exists())
			{
				BJLogger.addLine("BJSettingsDB.readFromDisk() couldn't find a backup Settings file:  Settings(old).bjset");
				return (false);
			}
			if(!lvOldSettingsFile.canRead())
			{
				BJLogger.addLine("BJSettingsDB.readFromDisk() doesn't have Read access the backup Settings file:  " + lvOldSettingsFile.getAbsolutePath());
				return (false);
			}

			try
			{
				// The bad file is kept under this name rather than deleted; any previous one is
				// removed first so the rename below has a free target.
				File lvCruptCopy = new File(pSettingsFile.getParent(), "Settings(corrupt).bjset");
				if(lvCruptCopy.exists())
				{
					if(!lvCruptCopy.canWrite())
					{
						BJLogger.addLine("BJSettingsDB.readFromDisk() doesn't have Write access the existing corrupted Settings file:  " + lvCruptCopy.getCanonicalPath());
						return (false);
					}
					if(!lvCruptCopy.delete())
					{
						BJLogger.addLine("BJSettingsDB.readFromDisk() could not delete a previous corrupted Settings file:  " + lvCruptCopy.getCanonicalPath());
						return (false);
					}
				}
				File lvCurrSettings = new File(pSettingsFile.getCanonicalPath());
				if(!lvCurrSettings.renameTo(lvCruptCopy))
				{
					BJLogger.addLine("BJSettingsDB.readFromDisk() could not rename existing Settings file:  " + pSettingsFile.getCanonicalPath());
					return (false);
				}
				// Copies rather than renames, so Settings(old).bjset stays available as a fallback
				// for later reads.
				BJFileUtil.fileCopyOver(lvOldSettingsFile, pSettingsFile.getCanonicalFile());
			}
			catch(Exception e)
			{
				BJLogger.addLine("BJSettingsDB.readFromDisk() serialization file exists exception: " + e.getMessage());
				return (false);
			}
			
			BJLogger.addLine("The old backup Settings File is now being used.");
			lvReadError = false;
			// Try again with the old backup file.
			try
			{
				cvThisInstance = settingsRead(pSettingsFile);
			}		
			catch(IOException ioe)
			{
				BJLogger.addLine("Could not read " + pSettingsFile.getAbsolutePath() + " from disk (ioe2): " + ioe.getMessage());
				lvReadError = true;
			}
			catch(ClassNotFoundException cnfe)
			{
				BJLogger.addLine("Could not read " + pSettingsFile.getAbsolutePath() + " from disk (cnfe2): " + cnfe.getMessage());
				lvReadError = true;
			}
			catch(Exception e)
			{
				BJLogger.addLine("Could not read " + pSettingsFile.getAbsolutePath() + " from disk(e2): " + e.getMessage());
				lvReadError = true;
			}
			// There is no further fallback: control reaches the null check below, which reports
			// failure.
			if(lvReadError || cvThisInstance == null)
			{
				BJLogger.addLine("The backup Settings File also appears to be corrupted.");
			}
		}

		if(cvThisInstance == null)
		{
			BJLogger.addLine("Finish Deserialization -- FAILURE.");
			return (false);
		}
		
		//
		// It was a big success!  Let's save this out to disk as a known good.
		//
		File lvSettingsFile = BJUserDataDirs.sharedInstance().getSettingsFile();
		if(lvSettingsFile.isDirectory())
		{
			BJLogger.addLine("BJSettingsDB.saveKnownGood() was passed a folder but it needs a file.");
			return (false);
		}
		if(!lvSettingsFile.exists())
		{
			BJLogger.addLine("BJSettingsDB.saveKnownGood() determined the settings file does NOT exist.");
			return (false);
		}
		try
		{
			if(!lvSettingsFile.canRead())
			{
				BJLogger.addLine("BJSettingsDB.saveKnownGood() doesn't have Read access to the Settings file:  " + lvSettingsFile.getCanonicalPath());
				return (false);
			}
			if(!lvSettingsFile.canWrite())
			{
				BJLogger.addLine("BJSettingsDB.saveKnownGood() doesn't have Write access to the Settings file:  " + lvSettingsFile.getCanonicalPath());
				return (false);
			}
			// The file just loaded is renamed to this name, then settingsWrite recreates the
			// settings file from the in-memory object, so the on-disk copy is a fresh write of
			// what was read.
			File lvBUCopy = new File(lvSettingsFile.getParent(), "Settings_KnownGood.bjset");
			if(lvBUCopy.exists())
			{
				if(!lvBUCopy.canWrite())
				{
					BJLogger.addLine("BJSettingsDB.saveKnownGood() doesn't have Write access the backup Settings file:  " + lvBUCopy.getCanonicalPath());
					return (false);
				}
				if(!lvBUCopy.delete())
				{
					BJLogger.addLine("BJSettingsDB.saveKnownGood() could not delete the backup Settings file:  " + lvBUCopy.getCanonicalPath());
					return (false);
				}
			}
			File lvCurrSettings = new File(lvSettingsFile.getCanonicalPath());
			if(!lvCurrSettings.renameTo(lvBUCopy))
			{
				BJLogger.addLine("BJSettingsDB.saveKnownGood() could not rename existing Settings file before saving new settings:  " + lvSettingsFile.getCanonicalPath());
				return (false);
			}
		}
		catch(Exception e)
		{
			BJLogger.addLine("BJSettingsDB.saveKnownGood() serialization file exists exception: " + e.getMessage());
			return (false);
		}
		try
		{
			settingsWrite(cvThisInstance, lvSettingsFile);
			return (true);
		}
		catch(Exception e)
		{
			BJLogger.addLine("BJSettingsDB.saveKnownGood() serialization exception: " + e.getMessage());
			return (false);
		}
	}
	
	/**
	 * Rotates the existing settings file to Settings(old).bjset, replacing any earlier one, then
	 * writes the singleton to the settings path. With no file yet, it writes directly and leaves
	 * no backup. If the write fails after the rename, Settings(old).bjset holds the previous
	 * state, which readFromDisk falls back to.
	 */
	public static boolean saveToDisk()
	{
		if(cvThisInstance == null)
		{
			BJLogger.addLine("BJSettingsDB.saveToDisk() was called but cvThisInstance is null.");
			return (false);
		}

		File lvSettingsFile = BJUserDataDirs.sharedInstance().getSettingsFile();
		if(lvSettingsFile == null)
		{
			BJLogger.addLine("BJSettingsDB.saveToDisk() was passed a null File.");
			return (false);
		}
		if(lvSettingsFile.isDirectory())
		{
			BJLogger.addLine("BJSettingsDB.saveToDisk() was passed a folder but it needs a file.");
			return (false);
		}
		if(lvSettingsFile.exists())
		{
			try
			{
				if(!lvSettingsFile.canRead())
				{
					BJLogger.addLine("BJSettingsDB.saveToDisk() doesn't have Read access to the Settings file:  " + lvSettingsFile.getCanonicalPath());
					return (false);
				}
				if(!lvSettingsFile.canWrite())
				{
					BJLogger.addLine("BJSettingsDB.saveToDisk() doesn't have Write access to the Settings file:  " + lvSettingsFile.getCanonicalPath());
					return (false);
				}
				File lvBUCopy = new File(lvSettingsFile.getParent(), "Settings(old).bjset");
				if(lvBUCopy == null)
				{
					BJLogger.addLine("BJSettingsDB.saveToDisk() reported an error setting up the backup Settings file:  Settings(old).bjset");
					return (false);
				}
				if(lvBUCopy.exists())
				{
					if(!lvBUCopy.canWrite())
					{
						BJLogger.addLine("BJSettingsDB.saveToDisk() doesn't have Write access the backup Settings file:  " + lvBUCopy.getCanonicalPath());
						return (false);
					}
					if(!lvBUCopy.delete())
					{
						BJLogger.addLine("BJSettingsDB.saveToDisk() could not delete the backup Settings file:  " + lvBUCopy.getCanonicalPath());
						return (false);
					}
				}
				File lvCurrSettings = new File(lvSettingsFile.getCanonicalPath());
				if(!lvCurrSettings.renameTo(lvBUCopy))
				{
					BJLogger.addLine("BJSettingsDB.saveToDisk() could not rename existing Settings file before saving new settings:  " + lvSettingsFile.getCanonicalPath());
					return (false);
				}
			}
			catch(Exception e)
			{
				BJLogger.addLine("BJSettingsDB.saveToDisk() serialization file exists exception: " + e.getMessage());
				return (false);
			}
		}
		try
		{
			settingsWrite(cvThisInstance, lvSettingsFile);
			return (true);
		}
		catch(Exception e)
		{
			BJLogger.addLine("BJSettingsDB.saveToDisk() serialization exception: " + e.getMessage());
			return (false);
		}
	} 

	/**
	 * Exports the active settings file to pDest without credentials: copy the file as stored,
	 * deserialize the copy, blank the key, hint, phrase, test string and account fields, strip aux
	 * data, then overwrite pDest. The singleton is not modified because the stripped object is a
	 * separate instance read from disk. Unsaved in-memory changes are not included, since the
	 * source is the file.
	 */
	public static boolean doMakeBackupFile(File pDest)
	{
		if(cvThisInstance == null)
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() was called but cvThisInstance is null.");
			return (false);
		}

		File lvActiveSettingsFile = BJUserDataDirs.sharedInstance().getSettingsFile();
		if(lvActiveSettingsFile == null)
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() was passed a null File.");
			return (false);
		}
		if(!lvActiveSettingsFile.exists())
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() File doesn't exist.");
			return (false);
		}
		if(lvActiveSettingsFile.isDirectory())
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() was passed a folder but it needs a file.");
			return (false);
		}
		if(!lvActiveSettingsFile.canRead())
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() doesn't have Read access to the Settings file:  " + lvActiveSettingsFile.getAbsolutePath());
			return (false);
		}
		if(!lvActiveSettingsFile.canWrite())
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() doesn't have Write access to the Settings file:  " + lvActiveSettingsFile.getAbsolutePath());
			return (false);
		}

		BJSettingsDB lvSettingsToBU = null;
		boolean lvReadError = false;
		try
		{
			// Copying first and then reading the copy also confirms that the export deserializes
			// before it is rewritten.
			BJFileUtil.fileCopyOver(lvActiveSettingsFile, pDest.getCanonicalFile());
		}
		catch(Exception e)
		{
			BJLogger.addException(e, "BJSettingsDB.doMakeBackupFile() failed");
			return (false);
		}
		try
		{
			lvSettingsToBU = settingsRead(pDest);
		}		
		catch(IOException ioe)
		{
			BJLogger.addLine("Could not read " + pDest.getAbsolutePath() + " from disk (ioe): " + ioe.getMessage());
			lvReadError = true;
		}
		catch(ClassNotFoundException cnfe)
		{
			BJLogger.addLine("Could not read " + pDest.getAbsolutePath() + " from disk (cnfe): " + cnfe.getMessage());
			lvReadError = true;
		}
		catch(Exception e)
		{
			BJLogger.addLine("Could not read " + pDest.getAbsolutePath() + " from disk(e): " + e.getMessage());
			lvReadError = true;
		}
		if(lvReadError)
		{
			return (false);
		}
		// Blank out some stuff that the file shouldn't divulge.
		BJdbPrefs lvBUPrefs = lvSettingsToBU.getPrefs();
		lvBUPrefs.setEncKey("");
		lvBUPrefs.setEncKeyHint("");
		lvBUPrefs.setEncRawPhrs("");
		lvBUPrefs.setEncTestString("");
		lvBUPrefs.auxStripForUpload();
		lvBUPrefs.setAccAcctID("");
		lvBUPrefs.setAccPswd("");
		lvBUPrefs.setAccCompID("");
		lvBUPrefs.setAccCompIDPswd("");
		try
		{
			settingsWrite(lvSettingsToBU, pDest);
			return (true);
		}
		catch(Exception e)
		{
			BJLogger.addLine("BJSettingsDB.doMakeBackupFile() serialization exception: " + e.getMessage());
			return (false);
		}
	}

	/**
	 * Replaces the active settings with pSource while keeping the running encryption and account
	 * values, which an exported file carries blanked.
	 */
	public static boolean restoreFromBackupFile(File pSource)
	{
		if(cvThisInstance == null)
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() was called but cvThisInstance is null.");
			return (false);
		}

		File lvActiveSettingsFile = BJUserDataDirs.sharedInstance().getSettingsFile();
		if(lvActiveSettingsFile == null)
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() was passed a null File.");
			return (false);
		}
		if(!lvActiveSettingsFile.exists())
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() File doesn't exist.");
			return (false);
		}
		if(lvActiveSettingsFile.isDirectory())
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() was passed a folder but it needs a file.");
			return (false);
		}
		if(!lvActiveSettingsFile.canRead())
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() doesn't have Read access to the Settings file:  " + lvActiveSettingsFile.getAbsolutePath());
			return (false);
		}
		if(!lvActiveSettingsFile.canWrite())
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() doesn't have Write access to the Settings file:  " + lvActiveSettingsFile.getAbsolutePath());
			return (false);
		}

		// Keep the current keys and account info; the restored file has them blanked out.
		BJdbPrefs lvBUPrefs = cvThisInstance.getPrefs();
		String lvEncKey        = lvBUPrefs.getEncKey();
		String lvEncKeyHint    = lvBUPrefs.getEncKeyHint();
		String lvEncRawPhrs    = lvBUPrefs.getEncRawPhrs();
		String lvEncTestString = lvBUPrefs.getEncTestString();
		String lvAccAcctID		 = lvBUPrefs.getAccAcctID();
		String lvAccPswd			 = lvBUPrefs.getAccPswd();
		String lvAccCompID	   = lvBUPrefs.getAccCompID();
		String lvAccCompIDPswd = lvBUPrefs.getAccCompIDPswd();

		short lvAcctPrefStatus = lvBUPrefs.getStatusAcctInfo();
		short lvCompPrefStatus = lvBUPrefs.getStatusCompIdInfo();
		// Captured before the singleton is replaced, since readFromDisk below swaps in a new
		// object.
		Map<String, Object> auxTransfer = lvBUPrefs.auxSelectTransferred();
		// Saving first rotates the current state into Settings(old).bjset, so if the copied-in
		// file cannot be read, readFromDisk falls back to the settings as they were just before
		// the restore.
		if(!saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in restoreFromBackupFile().");
			return (false);
		}
		try
		{
			BJFileUtil.fileCopyOver(pSource, lvActiveSettingsFile.getCanonicalFile());
		}
		catch(Exception e)
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() serialization file exists exception: " + e.getMessage());
			return (false);
		}
		// Replaces cvThisInstance; on failure the singleton is left null.
		if(!BJSettingsDB.readFromDisk(lvActiveSettingsFile))
		{
			BJLogger.addLine("BJSettingsDB.restoreFromBackupFile() could not read restored settings file.");
			return (false);
		}

		// The captured values are re-applied to the new object, including when readFromDisk fell
		// back to the pre-restore file.
		lvBUPrefs = cvThisInstance.getPrefs();
		lvBUPrefs.setEncKey(lvEncKey);
		lvBUPrefs.setEncKeyHint(lvEncKeyHint);
		lvBUPrefs.setEncRawPhrs(lvEncRawPhrs);
		lvBUPrefs.setEncTestString(lvEncTestString);
		lvBUPrefs.setAccAcctID(lvAccAcctID);
		lvBUPrefs.setAccPswd(lvAccPswd);
		lvBUPrefs.setAccCompID(lvAccCompID);
		lvBUPrefs.setAccCompIDPswd(lvAccCompIDPswd);

		lvBUPrefs.setStatusAcctInfo(lvAcctPrefStatus);
		lvBUPrefs.setStatusCompIdInfo(lvCompPrefStatus);
		lvBUPrefs.auxPutAll(auxTransfer);

		final int origSyncCode = lvBUPrefs.getSyncCode();
		if (origSyncCode < 0)
		{
			BJLogger.addLine("restoreFromBackupFile(): sync code " + origSyncCode);
		}
		// The restored file's own sync code is only logged when negative, then overwritten.
		lvBUPrefs.setSyncCode(INVALID_SYNCCODE);
		// This second save rotates the restored file to Settings(old).bjset and writes the merged
		// result.
		if(!saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in restoreFromBackupFile(2).");
			return (false);
		}
		
		return (true);
	}
	
	// Flag set while the user is entering data.
	public static boolean enteringData()
		{ return (cvEnteringData); }
	
	public static void setEnteringData(boolean pBool)
		{ cvEnteringData = pBool; }

	/**
	 * Writes crypto state to trace output under the crypto.dump tag; any exception, including a
	 * NullPointerException from sharedPrefs when no singleton exists, is logged and swallowed.
	 */
	public static void x_dumpDiagnostic()
	{
		try
		{
			BJdbPrefs prefs = sharedPrefs();
			if (null == prefs)
			{
				BJLogger.addLine("x_dumpDiagnostic() could not obtain Prefs record.");
				return;
			}
			BJLogger.addTrace("crypto.dump", "internalKey: " + BJMD5CAST.ikx());
			String rawPhrase = prefs.getEncRawPhrs();
			BJLogger.addTrace("crypto.dump", "  rawPhrase: " + rawPhrase);
			String decrypted = BJMD5CAST.oldUnmasked(rawPhrase);
			BJLogger.addTrace("crypto.dump", "  decrypted: " + decrypted);
		}
		catch (Exception e)
		{
			BJLogger.addLine("Exception during x_dumpDiagnostic: " + e.getMessage());
		}
	}

	/**
	 * Opens the file through settingsReadable, so plain and gzip-compressed files both load. A
	 * class outside the filter's allow list makes readObject throw InvalidClassException. A top
	 * object of another type fails the cast with ClassCastException, and callers catch both as
	 * generic exceptions.
	 */
	private static BJSettingsDB settingsRead(final File settingsFile)
		throws Exception
	{
		final InputStream in = settingsReadable(settingsFile);
		try
		{
			final ObjectInputStream objIn = new ObjectInputStream(in);
			// Only the settings' own classes and the Java ones they hold, calendars' time zones included.
			objIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
				"com.bj5.localsettings.*;java.lang.*;java.util.*;sun.util.calendar.ZoneInfo;!*"));
			return (BJSettingsDB) objIn.readObject();
		}
		finally
		{
			// Closing the outer stream closes the file, including when the ObjectInputStream
			// constructor fails on a bad stream header.
			in.close();
		}
	}

	/**
	 * Serializes the object into the file, truncating any existing content, with gzip applied when
	 * configured.
	 */
	private static void settingsWrite(final BJSettingsDB theSettings, final File settingsFile)
		throws Exception
	{
		final OutputStream out = settingsWritable(settingsFile);
		ObjectOutputStream objOut = null;
		try
		{
			objOut = new ObjectOutputStream(out);
			objOut.writeObject(theSettings);
			objOut.flush();
		}
		finally
		{
			// Closing objOut also closes the wrapped streams, which for gzip writes the trailer;
			// if the ObjectOutputStream constructor threw, only the raw stream exists to close.
			if (null!=objOut) { objOut.close(); }
			else             {       out.close(); }
		}
	}

	/**
	 * Wraps the file stream so the gzip check can peek at its first bytes; the file is closed if
	 * that check throws.
	 */
	private static InputStream settingsReadable(final File settingsFile)
	throws Exception
	{
		InputStream in = new FileInputStream(settingsFile);
		try { in = autoExpanding(in); }
		catch (final IOException e)
		{
			in.close();
			throw e;
		}
		return (in);
	}

	/**
	 * Compression is chosen on each write from the opt.settings.compress option, and readers
	 * detect it from the header, so files written either way remain readable after the option
	 * changes.
	 */
	private static OutputStream settingsWritable(final File settingsFile)
	throws IOException
	{
		OutputStream out = new FileOutputStream(settingsFile);
		if (BJConfig.getBoolean("opt.settings.compress"))
		{
			try { out = new GZIPOutputStream(out); }
			catch (final IOException e)
			{
				out.close();
				throw e;
			}
		}
		return (out);
	}

	/**
	 * Returns a markable stream positioned at the first byte, wrapped in a gzip decoder only when
	 * the header matches.
	 */
	private static InputStream autoExpanding(InputStream stream)
		throws IOException
	{
		stream = markable(stream);
		// 559903 is the gzip header bytes 1F 8B 08, little-endian.
		if (begins(stream, 559903, 3))
		{
			stream = new GZIPInputStream(stream);
		}
		return (stream);
	}

	/**
	 * FileInputStream does not support mark, so streams from settingsReadable always get a
	 * BufferedInputStream.
	 */
	private static InputStream markable(InputStream in)
	{
		if (!in.markSupported())
		{
			in = new BufferedInputStream(in);
		}
		return (in);
	}

	/**
	 * Compares the next count bytes with matchLE's bytes, lowest first, then resets so the caller
	 * still reads from the start. For example, matchLE 0x0201 with count 2 matches only the bytes
	 * 01 then 02. End of stream yields -1, which never equals a masked byte, so a short stream
	 * returns false.
	 */
	private static boolean begins(InputStream in, int matchLE, int count)
		throws IOException
	{
		// The read limit covers all count bytes read, so the reset stays valid.
		in.mark(count+2);
		while (count != 0)
		{
			final int value = in.read();
			if (value != (matchLE & 0xFF))
			{
				in.reset();
				return (false);
			}
			// The unsigned shift brings the next expected byte into the low eight bits.
			matchLE >>>= 8;
			--count;
		}
		in.reset();
		return (true);
	}



	
	
	
	/**
	 * These initializers run only for new instances; a deserialized instance takes its vectors
	 * from the stream.
	 */
	private Vector<BJdbBackupSet>			ivBUSets		= new Vector<BJdbBackupSet>();
	private Vector<Object>						ivRCVRSets	= new Vector<Object>();
	private Vector<BJdbFilter>				ivFilters		= new Vector<BJdbFilter>();



	/**
	 * Runs only for new instances, never during deserialization, so a loaded file keeps its stored
	 * host; MISSING-CGI-HOST is passed as the fallback value.
	 */
	private BJSettingsDB()						// private constructor for singleton.
	{
		 tblPrefsRecord		= new BJdbPrefs();
		 tblPrefsRecord.setAccHost(BJConfig.config().findUserOrConfigString("cgiHost", "MISSING-CGI-HOST"));
	}

	public BJdbPrefs getPrefs()
		{ return(tblPrefsRecord); }


	/**
	 * Returns the live vector, so edits by callers change what the next save writes.
	 */
	public Vector<BJdbBackupSet> getAllBUSets()
		{ return(ivBUSets); }
	/**
	 * The index goes straight to Vector, which throws ArrayIndexOutOfBoundsException outside 0 to
	 * size-1.
	 */
	public BJdbBackupSet selectSingleBUSet(int pLine)
		{ return(ivBUSets.elementAt(pLine)); }
	public void deleteSingleBUSet(int pLine)
		{ ivBUSets.removeElementAt(pLine); }
	public boolean insertSingleBUSet(BJdbBackupSet pSet)
	{ return(ivBUSets.add(pSet)); }

	public Vector<BJdbFilter> getFilters()
		{ return(ivFilters); }
	/**
	 * Stores the caller's vector itself, so later changes to it show up in saved settings.
	 */
	public void setFilters(Vector<BJdbFilter> pVect)
		{ ivFilters = pVect; }

}	/* End Class BJSettingsDB */
