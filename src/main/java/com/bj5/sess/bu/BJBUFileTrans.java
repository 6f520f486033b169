/*
 * Runs as a pausable worker that pulls prepared records from the dispatcher, checks their
 * encrypted file and hands each to the backend controller for upload. When the upload succeeds, it
 * records the item in the temp DB and the catalog and then completes or removes its diff summary.
 * The backend calls setStatus and prepareForProgress during the upload; these drive the progress
 * bar and report whether the thread should stop. Once processing gets past the existence check,
 * the encrypted file is deleted whatever the outcome. When the loop ends, all shared references
 * are nulled, so an instance is not reused.
 */
package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJBUToBackupRec;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJLogger;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.tornetia.diffengine.api.BackupAttributes;
import com.tornetia.diffengine.api.FileSummary;

import java.io.File;
import java.io.IOException;

/**
	Backup File Transfer
**/
public class BJBUFileTrans extends BJPauseStopper implements BJNetThreadObserver {

	/**
	 * Temp DB checkpoint threshold; a checkpoint runs once the counter exceeds it, so on the
	 * 2001st finished item since the last one.
	 */
	private static final int MAX_FILES_B4_CHKPNT = 2000;

	private BJBUMaster ivMaster;
	private BJBUFilePrep ivTheDispatcher;

	private int ivSessID;
	
	private BJBackEndController ivBackEnd;

	/**
	 * Reset to zero at each checkpoint, while itemCounter keeps counting for the whole run and
	 * drives memory tracing.
	 */
	private int ivChkPnt_ItemsSinceLastCheckpont;
	
	private int itemCounter;

	private BackupStager ivPrgController;
	private ProgressIndicator ivProgBar;

//--------------------------------------------------------------------------------------------
	BJBUFileTrans(BJBUMaster prmMaster, BJBUFilePrep prmDispatcher, BackupStager pPrgController,
				  int prmSessID, BJBackEndController pBackEnd) {
		super("FileTransfer");
		ivMaster = prmMaster;
		ivTheDispatcher = prmDispatcher;
		ivPrgController = pPrgController;
		// With no progress controller the bar stays null, and every progress update in this class
		// is skipped.
		if (ivPrgController != null) {
			ivProgBar = ivPrgController.transferProgressIndicator();
		}
		ivSessID = prmSessID;
		ivBackEnd = pBackEnd;
	}

//--------------------------------------------------------------------------------------------
	public void customRunner() {

		try {
			if (ivProgBar != null) {
				ivProgBar.setIndeterminate(false);
			}

			// A null from the dispatcher makes processAFile return at once, so the loop just asks
			// again until a stop is requested or the dispatcher reports no more files.
			while (!shouldStopThread() && !ivTheDispatcher.ivNoMoreFiles()) {
				processAFile();
			}
		} catch (InterruptedException ex) {
			BJLogger.addLine(getName() + " BJBUFileTrans run() caught InterruptedException.");
		} catch (IOException ex) {
			BJLogger.addLine(getName() + " BJBUFileTrans run() caught IOException.");
		} catch (Exception ex) {
			BJLogger.addLine("Caught unhandled exception in BJBUFileTrans.customRunner(): "
					+ ex.getMessage());
		} finally {
			// Runs on every exit path, including exceptions, so the references are released
			// however the loop ended.
			cleanUpInstance();
		}
	}

//--------------------------------------------------------------------------------------------
	private void processAFile() throws InterruptedException, IOException {
		BJBUToBackupRec lvATempItem = ivTheDispatcher.getNextTempItem();

		if (lvATempItem == null) {
			// No temp item available right now.
			return;
		}

		long ms = System.currentTimeMillis();
		
		File lvEncryptedFile = lvATempItem.ivEncryptedFile();

		// This return comes before the try, so a vanished file is neither deleted nor timed.
		if (!lvEncryptedFile.exists()) {
			BJLogger.addLine("BJBUFileTrans.processAFile() detected that a file no longer exists for backup.");
			return;
		}
		
		try {
			long localSize = lvEncryptedFile.length();
			// Returning here still runs the finally block, which deletes the empty file.
			if (localSize == 0) {
				BJLogger.addLine("The File Transfer detected a zero byte file created by the "
						+ "Encryption process that was not detected properly.  Skipping:  "
						+ lvATempItem.fullPath());
				return;
			}
	
			// The on-disk size must equal the size the prep stage recorded, e.g. 4096 on disk
			// against 4100 recorded skips the file.
			if (localSize != lvATempItem.bytesFinal()) {
				BJLogger.addLine("Size of encrypted file on disk (" + localSize
						+ ") doesn't match final bytes as set by the FilePrep ("
						+ lvATempItem.bytesFinal() + " bytes).  Skipping:  "
						+ lvATempItem.fullPath());
				return;
			}

			// Files over the plan's storage limit are counted in the stats and skipped rather than
			// ending the transfer.
			if (!BJBEPricePlan.getInstance().uploadCanStore(localSize)) {
				BJBEPricePlan.getStats().filesOverStrgLimit++;
				BJLogger.addLine("This backup would exceed the storage limit. Upload size: "
						+ localSize + "\n" + "   Skipping file: " + lvATempItem.fullPath());
				return;
			}

			if (ivPrgController != null) {
				ivPrgController.setMainStatus("Transferring " + lvATempItem.fileName());
			}
			if (ivProgBar != null) {
				ivProgBar.setDoubleValue(0);
			}

			// Only a non-null reply other than "ABORT" clears this, so a null remote directory
			// skips finishing without any log line.
			boolean lvAborted = true;
			String lvRemoteDir = ivBackEnd.fsFSRCNEWBckpFileControl(this, lvATempItem);
			if (lvRemoteDir == null) {
	
				lvAborted = true;
			} else {
	
				// An abort stops this thread and tells the dispatcher; the return still passes
				// through finally, so the file is deleted.
				if (lvRemoteDir.equals("ABORT")) {
					BJLogger.addLine("Aborting File Transfer process but continuing with remaining backup processes.");
					lvAborted = true;
					performPauseStop(ABORTSTOP);
					ivTheDispatcher.setTransferAborted();
					return;
				} else {
					lvATempItem.setServerPath(lvRemoteDir);
					lvAborted = false;
				}
	
			}

			if (!lvAborted) {
				finishedWithItem(lvATempItem);
			}
			lvATempItem = null;
	
		} finally {
			// Deleting here removes the encrypted copy after success, skip, abort or exception
			// alike.
			lvEncryptedFile.delete();
			lvEncryptedFile = null;
			elapsedIn("processAFile", ms);
		}
	}
	
	/**
	 * msStart is reused to hold the elapsed time, e.g. a start of 1000 and a current time of 1250
	 * trace "in processAFile: 250 ms".
	 */
	private void elapsedIn(String label, long msStart) {
		msStart = System.currentTimeMillis() - msStart;
		BJLogger.addTrace("FileTrans.time", "in " + label + ": " + msStart + " ms");
	}

//--------------------------------------------------------------------------------------------
	private void finishedWithItem(BJBUToBackupRec pBackedUpRec) {
		/* Update the temp DB.
		*/
		if (!BJBUTempDB.sharedInstance().finish(pBackedUpRec)) {
			BJLogger.addLine("Dispatcher.finishedWithItem.finish() failed for: "
					+ pBackedUpRec.fullPath());
			return;
		}
		
		// The steps run in order: temp DB finish, catalog add, then completion of the summary. A
		// failure at any step returns before the GUI counters and checkpoint are touched.
		FileSummary toComplete = pBackedUpRec.diffFileSummary();
		// The summary is detached from the record before the catalog add, and only the local
		// variable keeps it afterwards.
		pBackedUpRec.setDiffFileSummary(null);
		
		try {
			
			// The basis ID is 0 when there is no summary or the summary has no basis.
			pBackedUpRec.setDiffBasisID(getBasisID(toComplete));
			
			// Add the record to the catalog DB.
			// if true: addFile added the file to the local catalog
			if (!BJdbCatalogDB.sharedInstance().addFile(this, pBackedUpRec, ivSessID)) {
				BJLogger.addLine("Dispatcher.finishedWithItem.addFile() failed for: "
						+ pBackedUpRec.fullPath());
				
				// If the catalog add fails, the persisted summary is removed instead of completed,
				// and a failure to remove is only logged.
				if (toComplete != null) {
					try {
						toComplete.remove();
					} catch (Exception exx) {
						BJLogger.addFullException(exx, "Can't remove: " + toComplete);
						System.out.println("-- Can't remove: " + toComplete);
						exx.printStackTrace(System.out);
					}
				}
				
				return;
			}
			
			// Complete the upload on the server
			if (toComplete != null) {
				// The summary is completed only after the catalog accepted the record.
				toComplete.complete();
			}
		} catch (Exception ex) {
			// Remove the already persisted diff file summary.
			BJLogger.addLine("finishedWithItem() -- ASYNC FAILED: removing summary: " + toComplete);
			if (toComplete != null) {
				try {
					toComplete.remove();
				} catch (Exception e) {
					BJLogger.addLine("finishedWithItem() -- Can't remove: " + toComplete);
				}
			}
			return;
		}

		
		//The _final_ thing in here --> Update the GUI. Once we get here the backup for this specific
		//item is deemed to be 100 percent successful.
		ivMaster.incrementItemFinished(pBackedUpRec.bytesOrig(), pBackedUpRec.bytesFinal());
		
		// Only fully successful items reach the checkpoint counting.
		doTempCheckpointIfReqd();
	}

//---------------------------------------------------------------
	private void doTempCheckpointIfReqd() {
		itemCounter++;
		ivChkPnt_ItemsSinceLastCheckpont++;
		// For example, after the 2001st item the counter is 2001 > 2000, so it resets to 0 and the
		// temp DB checkpoints.
		if (ivChkPnt_ItemsSinceLastCheckpont
				> MAX_FILES_B4_CHKPNT) {
			ivChkPnt_ItemsSinceLastCheckpont = 0;
			BJBUTempDB.sharedInstance().doCheckpoint();
		}
		
		// This traces memory at items 500, 1000, 1500 and so on.
		if ((itemCounter % 500) == 0) {
			BJLogger.traceMemoryUsage();
		}

	}

	/**
	 * Returns the ID of the summary's basis, cast to int, or 0 when either the summary or its
	 * basis is absent.
	 */
	private int getBasisID(FileSummary summary) throws IOException {

		if (summary == null) {
			return 0;
		}

		summary = summary.basisSummary();

		if (summary == null) {
			return 0;
		}
		
		return (int) summary.getID();
	}

	/**
	 * Reads the "persisted" attribute as a Number and returns its int value, or 0 when there is no
	 * summary.
	 */
	private int getDiffID(FileSummary summary) throws Exception {
		if (summary == null) {
			return 0;
		}

		BackupAttributes attrs = summary.getAttributes();
		Number persisted = (Number) attrs.getAttr("persisted");
		return persisted.intValue();
	}

//--------------------------------------------------------
	public boolean setStatus(String pText, double pPercent) {

		if (ivProgBar != null) {
			ivProgBar.setDoubleValue(pPercent);
		}

		// The backend gets the stop state back, so progress callbacks double as cancellation
		// checks.
		return shouldStopThread();
	}

//--------------------------------------------
	public boolean prepareForProgress(boolean pIndtrmnt, String pText) {
		// Determinate mode resets the bar to 0 on a 0-to-1 range, and indeterminate mode turns on
		// threaded animation.
		if (ivProgBar != null) {
			if (pIndtrmnt) {
				ivProgBar.setIndeterminate(true);
				ivProgBar.setUsesThreadedAnimation(true);
			} else {
				ivProgBar.setIndeterminate(false);
				ivProgBar.setUsesThreadedAnimation(false);
				ivProgBar.setDoubleValue(0);
				ivProgBar.setMaxValue(1);
				ivProgBar.setMinValue(0);
			}
		}
		return shouldStopThread();
	}

//---------------------------------------------------------------
	private void cleanUpInstance() {
		ivMaster = null;
		ivTheDispatcher = null;
		ivBackEnd = null;
		ivPrgController = null;
		ivProgBar = null;

	}
	
	/**
	 * Pause and stop requests need no extra handling here; the loop polls shouldStopThread itself.
	 */
	public void didInitiatePauseStop(int prmNewValue) {}

}
