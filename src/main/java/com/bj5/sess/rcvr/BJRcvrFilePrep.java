package com.bj5.sess.rcvr;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.bridge.Restoring;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.BJThrdCompress;
import com.bj5.sess.BJThrdEncryptBOUNCEY;
import com.bj5.sess.BJxCryptBOUNCEY;
import com.tornetia.diffengine.api.RecoveryDirector;
import com.tornetia.diffengine.base.SnarkiveRecoveryDirector;

import ixmeza.io.FileAccess;
import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

public class BJRcvrFilePrep extends BJPauseStopper
{
	private Restoring.Stager ivMaster;
	private BJRcvrFileTrans ivTheDispatcher;
	private BJThrdCompress ivDeCmprssThrd;	//  <<<<<  For diagnostics only...
	private BJThrdEncryptBOUNCEY ivDecryptThrd;	//  <<<<<  For diagnostics only...
	private RecoveryDirector ivRcvrDirector;
	ProgressIndicator ivProgBar;

//=======  INSTANCE METHODS  ====================================================

BJRcvrFilePrep ( Restoring.Stager prmMaster, BJRcvrFileTrans prmDispatcher, ProgressIndicator prmProgBar )
	{
	super("RcvrFilePrep");
	ivMaster = prmMaster;
	ivTheDispatcher = prmDispatcher;
	ivProgBar = prmProgBar;
	}

@Override
public void customRunner()
{
	// The pool is popped in finally so every exit path, including the early return, releases it.
	int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
	try {
		if ( !prepareForFilePrep() )
		{
			return;
		}

		// Per-file failures return from processAFile without throwing, so one bad file does not
		// end the run; only a stop, no more files, or an exception thrown out of processAFile
		// does.
		while ( !shouldStopThread() && !ivTheDispatcher.ivNoMoreFiles() )
		{
			processAFile();
		}
	}
	catch (InterruptedException e) {
		BJLogger.addLine(getName() + " BJRCVRFilePrep customRunner() caught InterruptedException.");
	}
	catch (IOException e) {
		BJLogger.addLine(getName() + " BJRCVRFilePrep customRunner() caught IOException.");
	}
	catch (Exception e) {
		BJLogger.addLine("Caught unhandled exception in BJRCVRFilePrep.customRunner(): " + e.getMessage());
		System.out.println("Caught unhandled exception in BJRCVRFilePrep.customRunner(): " + e.getMessage());
		e.printStackTrace(System.out);
	} finally {
        CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
    }
}		// public void customRunner()


//=============================================================================
//	prepareForFilePrep()
//=============================================================================
private boolean prepareForFilePrep ()
{

	try {
		BJFileUtil.setupForkerFactory();

	    // Any setup exception leaves the director null and stops the thread before any file is
	    // read.
	    ivRcvrDirector = new SnarkiveRecoveryDirector();
	    boolean ignored = true;
		boolean unique = false;
	    ivRcvrDirector.configureNameRecovery(ignored, unique);
	    Boolean isVerbose = new Boolean(BJConfig.getBoolean("test.recover.verbose"));
	    ivRcvrDirector.configure("verbose", isVerbose);
    }
    catch (Exception fatal) {
		fatal.printStackTrace(System.out);
	    ivRcvrDirector = null;
        return false;
    }

	BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
	if ( lvPrefsRec == null )
	{
		BJLogger.addLine("prepareForFilePrep() could not obtain Prefs record.");
		return false;
	}

	byte[] lvUserKeyByteArray =  lvPrefsRec.plainKeyBytes("prepareForFilePrep");

    if ( lvUserKeyByteArray == null )
    {
    	// A missing key ends preparation without a log line of its own.
    	return false;
    }

    // The shared decryption instance must be set up with the user key before any decryptor below
    // is created; without it the thread processes nothing.
    if ( !BJxCryptBOUNCEY.setupInstance( false, lvUserKeyByteArray ) )
    {
		BJLogger.addLine("prepareForFilePrep couldn't set up decryption (2).");
    	return false;
    }

    return true;
}		// private boolean prepareForFilePrep ()

//=============================================================================
//	processAFile()
//=============================================================================
private void processAFile() throws InterruptedException, IOException
{
	if ( ivProgBar != null ) ivProgBar.setDoubleValue( 0.0 );

	BJRcvrToRcvrRec lvATempItem = ivTheDispatcher.getNextTempItem();
	// A null item only ends this pass; the outer loop checks for more files again.
	if ( lvATempItem == null ) return;

	// Symlinks carry no content; when creating the link or setting its attributes fails, the item
	// is not marked finished.
	if ( lvATempItem.isSymLink() )
	{
		//  Process the symlink
		if ( handleSymLink(lvATempItem) )
		{
			//  Done with the item
			finishedWithItem(lvATempItem);
		}
		return;
	}// if(lvATempItem.isSymLink())

    File lvEncryptedFileBasis = null;	//  No basis by default
    // A basis reference means the item is stored relative to that basis, which must be decrypted
    // and fed to the decoder first.
    if ( lvATempItem.getDiffBasisRef() != null )
    {
    	lvEncryptedFileBasis = lvATempItem.getDiffBasisRef().ivEncryptedFile();
		if ( !lvEncryptedFileBasis.exists() )
		{
			BJLogger.addLine("Error.  Transferred basis file no longer exists: " + lvEncryptedFileBasis.getAbsolutePath());
			return;
		}
    }	//  if ( lvATempItem.getDiffBasisRef() != null )

	File lvEncryptedFile = lvATempItem.ivEncryptedFile();
	if ( !lvEncryptedFile.exists() )
	{
		BJLogger.addLine("Error.  Transferred file no longer exists: " + lvEncryptedFile.getAbsolutePath());
		return;
	}
//  Check for file to be Recovered over
	File lvRcvryDest = new File(lvATempItem.fullPath());
    // An existing destination is never overwritten; the item is left unfinished.
    if ( lvRcvryDest.exists() )
    {
		BJLogger.addLine("Error.  Attempted to Recover a file but it already exists: " + lvATempItem.fullPath());
		return;
    }
    if ( !lvRcvryDest.getParentFile().exists() )
    {
    	// mkdir creates only the immediate parent; if a higher directory is missing this fails and
    	// the item is skipped.
    	boolean lvMade = lvRcvryDest.getParentFile().mkdir();
    	if( !lvMade )
	    {
			BJLogger.addLine("Error.  The enclosing directory does not exist and could not be created: " + lvRcvryDest.getParent());
			return;
    	}

    }		// if ( !lvRcvryDest.getParentFile().exists() )

	//  Display the current filename being prepped
	ivMaster.setPrepStatus("Preparing " + lvATempItem.fileName());
	if ( ivProgBar != null )
    {
    	ivProgBar.setIndeterminate( false );
    	ivProgBar.setDoubleValue( 0.0 );
    }	//  if ( ivProgBar != null )

//  PREP NOTE:   Decryption rolls the decrypted/compressed file into
//  a new file in the encrypted directory with .gz extension... must be deleted
//  when done.
//  DECOMP NOTE:   After decrypting, each file is still compressed.
//  The .gz files are decompressed and passed to the Director's decoding stream,
//  which writes the recovery file.

	InputStream[] lvCmprsdFiles = null;
	File lvCompressedFileBasis = null;
	if ( lvEncryptedFileBasis != null )
	{
	//  Decrypt the basis first
		lvCmprsdFiles = new InputStream[2];	//  Reserve slots for basis and file
		boolean lvResult = false;
		try {
			FileInputStream lvEncInStrm = new FileInputStream( lvEncryptedFileBasis );	//  The basis
			// The .gz copy sits beside the encrypted file and is named by catalog ID, so an
			// existing file of that name is overwritten.
			lvCompressedFileBasis = new File ( lvEncryptedFileBasis.getParentFile(), lvATempItem.getDiffBasisRef().catID()+".gz" );
			FileOutputStream lvOutCmpr = new FileOutputStream( lvCompressedFileBasis );	//  Doesn't exist yet
			BJxCryptBOUNCEY lvDecryptor = new BJxCryptBOUNCEY( false, lvEncInStrm, lvOutCmpr, this );	//  Passing "this" again as the Abort monitor
			lvResult = lvDecryptor.runIt();
		}
	    catch ( Exception cryptexc ) {
			BJLogger.addLine("Decryption basis error for " + lvATempItem.getDiffBasisRef().fileName() + ": " + cryptexc.getMessage());
			lvResult = false;
	    }
	    finally
	    {
	    	// The encrypted basis is deleted whether or not decryption succeeded, so a failed item
	    	// cannot be retried from these files.
	    	if ( lvEncryptedFileBasis.exists() )  lvEncryptedFileBasis.delete();	//  Always delete the encrypted basis... not needed further
	    }

	    if ( !lvResult )
	    {
	    	BJLogger.addLine("Decryption basis did not complete: " + lvATempItem.getDiffBasisRef().fileName());
	    	if ( lvCompressedFileBasis != null && lvCompressedFileBasis.exists() )  lvCompressedFileBasis.delete();
	    	return;
	    }

	    //  Ready a stream to the decrypted file...
		lvCmprsdFiles[0] = new FileInputStream( lvCompressedFileBasis );
	}	//  if ( lvEncryptedFileBasis != null )
	else lvCmprsdFiles = new InputStream[1];	//  No basis... one item to be sent to decompressor

//  Now decrypt the file and then send it to the decompressor...

	boolean lvResult = false;
	File lvCompressedFile = null;
	try {
		FileInputStream lvEncInStrm = new FileInputStream( lvEncryptedFile );	//  The encrypted file
		lvCompressedFile = new File ( lvEncryptedFile.getParentFile(), lvATempItem.catID()+".gz" );
		FileOutputStream lvOutCmpr = new FileOutputStream( lvCompressedFile );	//  Doesn't exist yet
		BJxCryptBOUNCEY lvDecryptor = new BJxCryptBOUNCEY( false, lvEncInStrm, lvOutCmpr, this );	//  Passing "this" again as the Abort monitor
		lvResult = lvDecryptor.runIt();
	}
    catch ( Exception cryptexc ) {
		BJLogger.addLine("Decryption error for " + lvATempItem.fileName() + ": " + cryptexc.getMessage());
		lvResult = false;
    }

    finally
    {
    	//  Always delete the encrypted file copy... not needed further
    	if ( lvEncryptedFile.exists() )  lvEncryptedFile.delete();
    }

    if ( !lvResult )
    {
    	BJLogger.addLine("Decryption did not complete: " + lvATempItem.fileName());
    	if ( lvCmprsdFiles[0] != null )  lvCmprsdFiles[0].close();
    	if ( lvCompressedFileBasis != null && lvCompressedFileBasis.exists() )  lvCompressedFileBasis.delete();
    	if ( lvCompressedFile != null && lvCompressedFile.exists() )  lvCompressedFile.delete();
    	return;
    }

    //  Ready a stream to the decrypted file...
	if ( lvEncryptedFileBasis != null )  lvCmprsdFiles[1] = new FileInputStream( lvCompressedFile );
    else lvCmprsdFiles[0] = new FileInputStream( lvCompressedFile );

    OutputStream decoder = ivRcvrDirector.getDecodingStream(lvRcvryDest);

	try
	{

		boolean lvAborted = false;
		// 32 KiB (32768 bytes) serves both as the GZIP input buffer size and as the read chunk.
		byte[] buf = new byte[32*1024];
		int lvCrntVarStrm = 0;
		// Slot 0 holds the basis when there is one, so it is decompressed into the decoder before
		// the changed file; a null slot ends the loop early.
		while ( lvCrntVarStrm < lvCmprsdFiles.length  &&  lvCmprsdFiles[lvCrntVarStrm] != null )
		{
			InputStream in  = new GZIPInputStream( lvCmprsdFiles[lvCrntVarStrm], buf.length );
			try {
			while ( true )
			{
		        int count = in.read( buf );
		        if (count < 0) break;
		        decoder.write( buf, 0, count );
		        // Stop is checked after each chunk, so an abort lands within one buffer of output.
		        if ( shouldStopThread() )
			    {
		    		lvAborted = true;  break;
			    }
		    }	// while ( true )
			} finally { in.close(); }

			if (lvAborted) break;
			lvCrntVarStrm++;
		}	//	while ( lvCrntVarStrm < lvCmprsdFiles.length )

    	// The finisher is written even after an abort, and the decoder is nulled once closed; an
    	// aborted partial recovery file is deleted before returning.
    	decoder.write( ivRcvrDirector.getFinisher() );
	    decoder.close();  decoder = null;

	    if ( lvAborted  ) { lvRcvryDest.delete(); return; }

		if ( setFileAttributes(lvATempItem) )
        {
        	//  Done with the item
        	finishedWithItem(lvATempItem);
        }

        // The path change is reported even when setting attributes failed.
        CoreBridge.coreWorkspace().noteFileSystemChangedAtPath(lvATempItem.fullPath());

	}	//  try
	catch ( Exception decompexc )
	{
		BJLogger.addLine("Decompress error for " + lvATempItem.fileName() + ": " + decompexc.getMessage());
		lvResult = false;
	}
	finally
	{

	    //  Always close the input streams...
    	if ( lvCmprsdFiles[0] != null )
    	{
    		lvCmprsdFiles[0].close(); lvCmprsdFiles[0] = null;
    	}
    	if ( lvCmprsdFiles.length > 1  &&  lvCmprsdFiles[1] != null )
    	{
    		lvCmprsdFiles[1].close(); lvCmprsdFiles[1] = null;
    	}

		// A non-null decoder here means an exception came before the close above, so the partial
		// recovery file is removed.
		if ( decoder != null )
		{
	    	try { decoder.close();
			}
			catch (IOException ignored)
			{
			}
			finally
			{
				//  Make sure recovery file is deleted... may be an incomplete or corrupt file
				lvRcvryDest.delete();
			}
		}

		//  Always delete the compressed file copy... not needed further
    	if ( lvCompressedFile.exists() )  lvCompressedFile.delete();
    	if ( lvCompressedFileBasis != null && lvCompressedFileBasis.exists() )  lvCompressedFileBasis.delete();
	}	//  finally
}		// private void processAFile() throws InterruptedException, IOException


//=============================================================================
//	handleSymLink()
//=============================================================================
private boolean handleSymLink(BJRcvrToRcvrRec pTempRec)
{
	//  Get the symlink info from the Catalog
	String lvLinkDest = BJdbCatalogDB.sharedInstance().getSymLinkDest(pTempRec.catID());
	if ( lvLinkDest == null )
	{
		BJLogger.addLine("Could not get SymLink info: " + pTempRec.fullPath());
		return false;
	}

	//  Create the SymLink via core...
	try {
		String newPathname = pTempRec.fullPath();
		CoreBridge.coreWorkspace().symlinkCreate(newPathname, lvLinkDest);
	}
	catch (IOException e) {
		BJLogger.addException(e, "FAILED adding SymLink: " + pTempRec.fullPath());
		return false;
	}

	//  Set the rights and ownership
	if ( !setFileAttributes(pTempRec) ) return false;

	return true;
}		// private boolean handleSymLink(BJRcvrToRcvrRec pTempRec)



//=============================================================================
//	setFileAttributes()
//=============================================================================
private boolean setFileAttributes(BJRcvrToRcvrRec pTempRec)
{
	PreparedStatement lvPrepdStmnt = null;
	ResultSet lvRslts;
//	First get the remaining values from the catalog database
	try {
		String lvInsrt = "SELECT " +
						 "IRV_Privileges,IRV_OwnerID,IRV_GroupID," +
						 "IRV_Creator,IRV_Type,IRV_FinderFlags," +
						 "IRV_CreatedSeconds,IRV_ModifiedSeconds,IRV_HideExt " +
						 "FROM ItemRevision WHERE IRV_UniqueID = ?";

		lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);
		lvRslts = null;
    } catch (SQLException e) {
        BJLogger.addLine("An error occured creating statement in setFileAttributes(1)\n" +
                         "The SQLException message is: " + e.getMessage());
        return false;
    }

	try {
		lvPrepdStmnt.setInt(1, pTempRec.catID());
		lvRslts = lvPrepdStmnt.executeQuery();
		// Only the first matching row is used; column numbers below follow the SELECT order, and
		// IRV_HideExt (9) is not read.
		if ( !lvRslts.next() )
		{
			BJLogger.addLine("Could not locate item in ItemRevision in setFileAttributes(): " + pTempRec.fullPath());
			closeQuery(lvPrepdStmnt, lvRslts);
			return false;
		}
	}
    catch (SQLException e) {
        BJLogger.addLine("An error occured creating statement in setFileAttributes(2)\n" +
                         "The SQLException message is: " + e.getMessage());
        closeQuery(lvPrepdStmnt, lvRslts);
        return false;
    }

	boolean lvToReturn = true;
	try {
//
//  FILE ATTRIBUTE RECOVERY NOTE:  The recovered file may not yet exist on disk,
//  so wait a limited time for it to appear.
//

		FileForker lvThisForker = FileForker.MakeOne();
		Pathname lvAPathObj = new Pathname();
        lvAPathObj.setPath( pTempRec.fullPath() );
		lvThisForker.usePathname(lvAPathObj);

		int lvAttempt = 0;
		// Waits at most 10 times for one second each, about 10 seconds in all; an interrupted wait
		// still counts. If the file never appears, the calls below still run and may throw, which
		// returns false.
		while ( !lvThisForker.exists() && lvAttempt<10 )
    	{
    		BJLogger.addLine("File doesn't exist yet: " + pTempRec.fullPath());
    		//  Sleep for one second.
			synchronized (this) {
	    		try { wait(1000); } catch ( InterruptedException ignored ) {	}
	            lvAttempt += 1;
			}
    	}

        // 511 is octal 0777, full access for owner, group and others.
        FileAccess access = new FileAccess(511);

        //  Start with read, write and execute privileges for owner, group and others.
        setForkerAccess(lvThisForker, access);

        FileInfo myFileInfo = lvThisForker.getFileInfo(false);

		myFileInfo.setFileCreator( lvRslts.getInt( 4 ) );
		myFileInfo.setFileType( lvRslts.getInt( 5 ) );
		myFileInfo.setFinderFlags( lvRslts.getInt( 6 ) );
		myFileInfo.setTimeCreated( lvRslts.getLong( 7 ) );
		myFileInfo.setTimeModified( lvRslts.getLong( 8 ) );

		access.setPrivileges( lvRslts.getInt( 1 ) );
		access.setOwnerID( lvRslts.getInt( 2 ) );
		access.setGroupID( lvRslts.getInt( 3 ) );
		// Applied after the wide access above, so the catalog's privileges, owner and group are
		// what the file ends up with.
		setForkerAccess(lvThisForker, access);


        //
        //  SANITY CHECKS
        //


		if ( !pTempRec.isSymLink() )
		{
			// Both forks are summed and compared with the original size; on a mismatch the file is
			// deleted and false keeps the item from being marked finished.
			long lvCurBytes = lvThisForker.length(true) + lvThisForker.length(false);
			if ( lvCurBytes != pTempRec.bytesOrig() )
			{
				lvToReturn = false;
				BJLogger.addLine("Error:  The recovered file size (" + lvCurBytes + ") does not match the original (" + pTempRec.bytesOrig() + ") for  " + pTempRec.fullPath());
				if ( ivDeCmprssThrd != null ) BJLogger.addLine("ivDeCmprssThrd wrote: " + ivDeCmprssThrd.getBytesWritten());
				if ( ivDecryptThrd != null ) BJLogger.addLine("ivDecryptThrd wrote: " + ivDecryptThrd.getBytesWritten());
				if ( !lvThisForker.delete() )
				{
					BJLogger.addLine("Error:  Could not delete the recovered file:  " + pTempRec.fullPath());
				}
			}
		}
	}
	catch (IOException e)
	{
		BJLogger.addException(e, "Error setting file attributes for: " + pTempRec.fullPath());
		lvToReturn = false;
	}
    catch (SQLException e) {
        BJLogger.addLine("An error occured creating statement in setFileAttributes(3)\n" +
                         "The SQLException message is: " + e.getMessage());
        lvToReturn = false;
    }
    finally {
        closeQuery(lvPrepdStmnt, lvRslts);
    }

    return lvToReturn;
}		// private boolean setFileAttributes ()


private void closeQuery(PreparedStatement prmStmnt, ResultSet prmRslts)
{
	try { if ( prmRslts != null ) prmRslts.close(); } catch (SQLException ignored) { }
	try { if ( prmStmnt != null ) prmStmnt.close(); } catch (SQLException ignored) { }
}

private void setForkerAccess(FileForker forker, FileAccess access) throws IOException
{
    try {
      forker.setFileAccess(access, false);
    } catch (Exception e) {
      // Privileges appear in hex, e.g. 511 shows as 0x1ff.
      String detailMsg =
        "Can't set file access for: " + forker +
        " to perm/owner/group of " +
        "(0x" + Integer.toHexString(access.getPrivileges()) +
                "/" + access.getOwnerID() +
                "/" + access.getGroupID() + ")";
      IOException e2 = new IOException(detailMsg);
      e2.initCause(e);
      throw e2;
    }
  }


//=============================================================================
//	finishedWithItem()
//=============================================================================
private void finishedWithItem ( BJRcvrToRcvrRec pRcvrRec )
{
	// When the status update fails, progress totals are not incremented and no "Recovered" line is
	// logged.
	if ( !BJRcvrTempDB.sharedInstance().updateAttempt(pRcvrRec.uniqueID(), (short) 9) )
	{
		BJLogger.addLine("Dispatcher.finishedWithItem.updateAttempt() failed for: " + pRcvrRec.fullPath());
		return;
	}

	ivMaster.incrementProcessedItem(pRcvrRec.bytesOrig(), pRcvrRec.bytesFinal());
	BJLogger.addLine("Recovered: " + pRcvrRec.fullPath());

}		// private void finishedWithItem ( BJRcvrToRcvrRec pRcvrRec )


/**
 * Nothing to do here; the stop request is polled through shouldStopThread().
 */
@Override
public void didInitiatePauseStop(int prmNewValue) {
	// empty method
}
 
} //  CLASS BJRcvrFilePrep
