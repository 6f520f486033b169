package com.bj5.sess.rcvr;

import com.bj5.bridge.ProgressIndicator;
import com.bj5.bridge.Restoring;
import com.bj5.catalog.BJTempDir;
import com.bj5.core.BJLogger;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**  This is the workhorse that 'manages' the BJRCVRFilePrep instance that does the
 * actual all the work in getting the files.
 */
public class BJRcvrFileTrans extends BJPauseStopper implements BJNetThreadObserver {
	
	/**
	 * Producer side of the restore. It pulls records from the temp DB and transfers each encrypted
	 * file into the temp folder. It then queues the record in ivFilePrepQ for the BJRcvrFilePrep
	 * thread, which takes records through getNextTempItem().
	 */
	private Restoring.Stager ivMaster;

	private short ivCurAttempt=1;
	private short ivMaxAttempts=1;
	private int ivMaxFilePreps;                   // how many files can be 'prepped' at a time.
	private Vector<BJRcvrToRcvrRec> ivFilePrepQ; // this is our 'queue' for the files in process
	private BJRcvrFilePrep ivFilePrepThrd;
	
	private boolean ivNoMoreFiles;     // used to quickly indicate
	                                   //  when mainThread should stop.

	private File ivTempFolder = BJTempDir.getTempFolder();  // these files are put into here by the Net process
	
	private ProgressIndicator ivTransferBar  = null;
	private ProgressIndicator ivPrepBar      = null;
	
	private BJBackEndController ivBackEnd = null;



	
	
	/**
	 * prmQDepth is the most records ivFilePrepQ may hold before prepAFile() blocks to wait for the
	 * prep thread.
	 */
	BJRcvrFileTrans(Restoring.Stager prmMaster, int prmQDepth, ProgressIndicator transferProgress, ProgressIndicator prepProgress, BJBackEndController pBackEnd) {
		super("RcvrFileTrans");
		this.ivMaster = prmMaster;
		this.ivMaxFilePreps = prmQDepth;
		this.ivFilePrepQ = new Vector<BJRcvrToRcvrRec>(this.ivMaxFilePreps);
		this.ivTransferBar = transferProgress;
		this.ivPrepBar     = prepProgress;
		this.ivBackEnd = pBackEnd;
	}

	
	

	public void customRunner() {
		this.startFilePrepThread();
		
		try {
		while((!this.shouldStopThread()) && (!this.ivNoMoreFiles)) {
			try{
				this.prepAFile();
			} catch (InterruptedException ie){
				BJLogger.addLine("RCVRFileTrans run() caught an InterruptedException.");
			}
		}
		} catch (RuntimeException e) {
			BJLogger.addLine("Caught unhandled exception in BJRcvrFileTrans.customRunner(): " + e.getMessage());
			synchronized(this) {
				this.ivNoMoreFiles = true;
				this.notifyAll();
			}
		}

		// Must finish before setProcessingFinished(), so the master is never told processing is
		// done while the prep thread still works. cleanupInstance() nulls the fields, so it has to
		// come last.
		this.waitForWorkersToStop();  // this will block until the workers have stopped
		
		this.ivMaster.setProcessingFinished();

		this.cleanupInstance();
	} // end run
	
	private void prepAFile() throws InterruptedException {

		// Wait until there is room in the queue (or a pause/stop is requested).
		synchronized(this) {
			// Woken by the notifyAll() in getNextTempItem() after the consumer removes a record.
			while((ivFilePrepQ.size() >= this.ivMaxFilePreps) && (this.getIvPauseStop()==NORMAL)) {
				this.wait();
			}
		}

		if ((this.getIvPauseStop()==NORMAL)) {      
			BJRcvrToRcvrRec lvWaitingTempItem;
			synchronized (this){
				lvWaitingTempItem = this.lookupNextTempDB();
			}
			if( lvWaitingTempItem != null) {
				try {
					if( this.processAFile(lvWaitingTempItem) ) {
						// now, notify all
						synchronized(this) {
							this.notifyAll();
						}
					}
				} catch(IOException ioe) {
					BJLogger.addLine("BJRCVRFileTrans.prepAFile() caught an IOException in processAFile(): " + ioe.getMessage());
				}
			} else {
				// Once the gather phase of restore is complete, setting
				// ivNoMoreFiles=true would end this transfer loop.  But
				// we need to consider the list of failures.  Problems
				// might have occurred during the gather and all the
				// items might still not have been obtained.
				//
				// Therefore, if this code gets here, and the gather is
				// complete, check for failures.  If we still have some
				// and the attempt number is less than the max, start
				// another attempt.
				synchronized(this) {
					// try to avoid race conditn by waitin here until all vec emptied
					while((ivFilePrepQ.size() > 0) && (this.getIvPauseStop()==NORMAL)) {  // test for stop-pause too
						// The consumer's notifyAll() after each removal wakes this wait, so the
						// remaining count is only read once every queued record has been taken.
						this.wait();
					}
					// Check current attempt and max here...
					// This code should move to master...
					if(this.ivMaster.isGatherFinished()) {
						// Records left over start another pass, with ivCurAttempt passed to the
						// temp DB lookup. Both counters start at 1 and ivMaxAttempts is never
						// raised here, so leftovers end the run.
						if (this.ivMaster.getRemainingToProcess() > 0) {
							if(ivCurAttempt < ivMaxAttempts) {
								ivCurAttempt++;
							} else {
								ivNoMoreFiles = true;               // this will get things to end...
								// This thread already holds the monitor, so re-entering it is
								// allowed.
								synchronized(this) {
									this.notifyAll();               // again, wake everyone up
								}
							}
						} else {
							ivNoMoreFiles = true;               // this will get things to end...
							synchronized(this) {
								this.notifyAll();               // again, wake everyone up
							}
						}
					} else {
						// if we get here, then wait until this thread is notified.
						this.wait();
					}
				}
			}
		}
	}

	private boolean processAFile(BJRcvrToRcvrRec pItemToRcvr) throws InterruptedException, IOException{
		boolean lvResults = false;
		
		// Links are not transferred and need no temp file.
		if(pItemToRcvr.isSymLink()) {
			// Links are queued directly; if queuing fails, fall through to
			// the regular file transfer.
			synchronized(this){
				if(!this.ivFilePrepQ.add(pItemToRcvr)){
					BJLogger.addLine("Error:  BJRCVRFileTrans.processAFile() couldn't add SymLink to Queue.");
				} else {
					lvResults = true;
				}
			}
			if(lvResults){
				return lvResults;
			}
		}

		// Check if the file exists, first, and don't proceed if it does.
		int lvCatID = pItemToRcvr.catID();
		// The temp name is the catalog ID plus ".bjezc", e.g. 42 gives "42.bjezc". An existing
		// file makes this return false, so the record is neither queued nor announced.
		File lvEncryptedFile = new File(this.ivTempFolder,lvCatID + ".bjezc");
		File lvEncryptedFileBasis = null;
		if( lvEncryptedFile.exists() ){
			BJLogger.addLine("BJRCVRFileTrans.processAFile() detected " + lvEncryptedFile.getName() + " already exists.  Aborting transfer.");
			return false;
		}

this.ivMaster.setMainStatus("Transferring " + pItemToRcvr.fileName());
// Set progress bar for File Transfer.
if(this.ivTransferBar != null){
	this.ivTransferBar.setIndeterminate(false);
	this.ivTransferBar.setDoubleValue(0.0);
}


		boolean lvAborted = true;
		// A null result means the transfer failed and the record is not queued. "ABORT" ends the
		// whole run. Any other string counts as success and its value is not otherwise used.
		String lvRemoteDir = this.ivBackEnd.fsRcvrFileControl( 
			this, pItemToRcvr.ivServerPath(), lvEncryptedFile, pItemToRcvr.bytesFinal() );

		if( lvRemoteDir == null ){
			lvAborted = true;
		} else if (lvRemoteDir.equals("ABORT")){
			BJLogger.addLine("Aborting File Transfer process.");
			lvAborted = true;
			// The flag plus notifyAll() lets getNextTempItem() return null and lets the loop in
			// customRunner() end.
			this.ivNoMoreFiles = true;     // this will get think to end...
			synchronized(this){
				this.notifyAll();                                 // again, wake everyone up
			}
			return false;
		} else {
			lvAborted = false;
		}
		
		// Here goes...a check for diff basis.
		if( !lvAborted && (pItemToRcvr.getDiffBasisRef() != null)){
			int diffCatID = lvCatID;
			// From here on lvCatID holds the basis ID. The diff's own ID is read again from
			// pItemToRcvr where it is needed.
			lvCatID = pItemToRcvr.getDiffBasisRef().catID();
			lvEncryptedFileBasis = new File(this.ivTempFolder,lvCatID + ".bjezc");
			BJLogger.addTrace("recover.diffs", "diffCatID: " + diffCatID + ", basis:" + lvCatID);
			if( lvEncryptedFileBasis.exists() ){
				BJLogger.addLine("BJRCVRFileTrans.processAFile() basis " + lvEncryptedFileBasis.getName() + " already exists.  Skipping transfer and aborting.");
				lvEncryptedFile.delete();
				return false;
			}

			// Set progress bar for File Transfer.
			if(this.ivTransferBar != null){
				this.ivTransferBar.setIndeterminate(false);
				this.ivTransferBar.setDoubleValue(0.0);
			}

			lvAborted = true; 
			lvRemoteDir = this.ivBackEnd.fsRcvrFileControl( 
				this, pItemToRcvr.getDiffBasisRef().ivServerPath(), lvEncryptedFileBasis, pItemToRcvr.getDiffBasisRef().bytesFinal() );

			if( lvRemoteDir == null ){
				lvAborted = true;
			} else if (lvRemoteDir.equals("ABORT")){
				BJLogger.addLine("Aborting File Transfer process.");
				lvAborted = true;
				this.ivNoMoreFiles = true;     // this will get think to end...
				synchronized(this){
					this.notifyAll();                                 // again, wake everyone up
				}
				return false;
			} else {
				lvAborted = false;
			}
			
		}

		if( !lvAborted ){
			pItemToRcvr.setIvEncryptedFile(lvEncryptedFile);
			if( pItemToRcvr.getDiffBasisRef() != null ){
				File lvRenamedBasis = null;
				try{
					// The basis is renamed to "<diff ID>_<basis name>", e.g. diff 42 with basis 17
					// gives "42_17.bjezc". This frees the plain basis name, so a later item using
					// the same basis does not find it already present.
					lvRenamedBasis = new File(this.ivTempFolder,pItemToRcvr.catID()+"_"+lvEncryptedFileBasis.getName());
					if( !lvEncryptedFileBasis.renameTo(lvRenamedBasis) ){
						BJLogger.addLine("Basis file could not be renamed.");
						return false;
					}
				} catch(Exception e){
					BJLogger.addLine("Exception renaming basis file: " + e.getMessage());
					return false;
				}
				pItemToRcvr.getDiffBasisRef().setIvEncryptedFile(lvRenamedBasis);
			}
			synchronized(this){
				if(!this.ivFilePrepQ.add(pItemToRcvr)){
					BJLogger.addLine("Error:  BJRCVRFileTrans.processAFile() couldn't add File to Vector.");
				} else {
					lvResults = true;
				}
			}
		}
		
		pItemToRcvr = null;
		lvEncryptedFile = null;
		lvEncryptedFileBasis = null;
		
		// Reset the progress bar.
		if(this.ivTransferBar != null){
			this.ivTransferBar.setDoubleValue(0.0);
		}

		
		return lvResults;
	}


	

	/**
	 * Only one prep worker is started; waitForWorkersToStop() and everythingPaused() look at this
	 * one thread.
	 */
	private synchronized void startFilePrepThread(){
		
		this.ivFilePrepThrd = new BJRcvrFilePrep(this.ivMaster, this, this.ivPrepBar);
		this.ivFilePrepThrd.start();
	}
	
	/**
	 * Polls once a second until the prep thread reports its run finished. An interrupt is only
	 * logged and the polling goes on.
	 */
	private void waitForWorkersToStop(){
		// assume at least one worker.
		boolean lvKeepWaiting = true;
		
		// loop here until all statuses indicate finished signal...
		while(lvKeepWaiting){
			lvKeepWaiting = false; 
			
			if(this.ivFilePrepThrd != null){
				if(this.ivFilePrepThrd.getIvAmFinishedRun()) {
					this.ivFilePrepThrd = null;
				} else {
					lvKeepWaiting = true;
				}
			}

			
			if(lvKeepWaiting){
				try{
					this.sleep(1000);                                    // sleep for a sec before checking again
				} catch (InterruptedException ie){
					BJLogger.addLine("stopWorkerThread() in Dispatcher caught an InterruptedException.");
				}
			}
		}
	}

	// this call 'seems' sort of okay...
	//   race cond involving the database managing multiple items
	private BJRcvrToRcvrRec lookupNextTempDB(){
		BJRcvrToRcvrRec lvToReturn = null;
		// The attempt number lets the temp DB choose which records belong to the current pass.
		lvToReturn = BJRcvrTempDB.sharedInstance().findNextItem( (short)ivCurAttempt);
		
		return lvToReturn;
	}

	
	// This getNextTempItem is modified so that the FilePrep thread can
	// BOTH 'ask' for another item and BLOCK until one is available.
	public synchronized BJRcvrToRcvrRec getNextTempItem() throws InterruptedException{
		
		// You don't want to reverse these two conditions because if
		// getIvPauseStop() is true, then ivFilePrepQ might be empty, thereby
		// making the compound 'true'.
		while( (ivFilePrepQ.size() == 0) && (this.getIvPauseStop()==NORMAL) && !ivNoMoreFiles) {
			this.wait();
		}

		// Trick here is must also check for ivNoMoreFiles because ivFilePrepQ
		// may be empty in that case.
		if(( this.getIvPauseStop()==NORMAL) && !ivNoMoreFiles) {
			BJRcvrToRcvrRec aTempItem = ivFilePrepQ.remove(ivFilePrepQ.size()-1);
			this.notifyAll();
			return aTempItem;
		} else {
			return null;
		}
	}


	public synchronized boolean ivNoMoreFiles(){
		// Every poll of this flag also wakes all threads waiting on this monitor.
		this.notifyAll();
		return this.ivNoMoreFiles;
	}


	

	
	// pause/stop methods.
	
	/*
	 * We're not going to try to preempt a Network active action.
	 * 
	 * */
	public void didInitiatePauseStop( int prmNewValue ){
		
		if(ivFilePrepThrd != null){
			ivFilePrepThrd.performPauseStop(prmNewValue);
		}

		// then wait for things to settle down a bit.
		// if one of the workers is in the middle of something and not blocking,
		// then the runner will need to call testForPauseOrStop() to get the
		// workers 'right'

		if( prmNewValue == PAUSE){  // just paused
			while( !this.everythingPaused() ){
				try{
					this.wait(500);  // will be released by three guys...or a timeout
				} catch (InterruptedException ie){}
			}
		}

		if( prmNewValue > PAUSE){  // just stopped
			while( !this.getIvAmFinishedRun() ){
				try{
					this.wait(500);  // will be released by three guys...or a timeout
				} catch (InterruptedException ie){}
			}
		}
		
		
	}
	
	private boolean everythingPaused(){
		
		if(this.ivFilePrepThrd != null){
			// A prep thread blocked on its aux object counts as paused.
			if(!this.ivFilePrepThrd.blockedOnAuxObj()){
				if(!this.ivFilePrepThrd.getIvAmPaused()) return false;
			} else {
				BJLogger.addLine("ivFilePrepThrd is blocked on Aux.");
			}
		}
		if(!this.getIvAmPaused()) return false;
		
		return true;
	}


	// this may be useful when resuming...
	// after the actual resume action is invoked, we want
	// to make sure FileTrans thread resumed from the wait()
	// it was in.
	public synchronized void doWakeUpFromMaster(){
		this.notifyAll();
	}
	
	/** This method is needed because we're putting a progress indicator
	 * on each 'side' of this new Design.  It's now required to implement
	 * NetObserver.
	 */
	public boolean setStatus(String pText, double pPercent){
		if( this.ivTransferBar != null){
			this.ivTransferBar.setDoubleValue(pPercent);
		}
		return this.shouldStopThread();
	}

	/** temporary kludge.
	 */
	public boolean prepareForProgress(boolean pIndtrmnt, String pText){
		// In the determinate case the bar spans 0 to 1, so the percent given to setStatus() runs
		// from 0.0 to 1.0.
		if( this.ivTransferBar != null){
			if(pIndtrmnt){
				this.ivTransferBar.setIndeterminate(true);
				this.ivTransferBar.setUsesThreadedAnimation(true);
			} else {
				this.ivTransferBar.setIndeterminate(false);
				this.ivTransferBar.setUsesThreadedAnimation(false);
				this.ivTransferBar.setDoubleValue(0.0);
				this.ivTransferBar.setMaxValue(1);
				this.ivTransferBar.setMinValue(0);
			}
		}
		return this.shouldStopThread();
	}

	

	
	

	/**
	 * Runs only after the prep thread has finished. Any later use of these fields would hit null.
	 */
	private void cleanupInstance(){
		this.ivMaster = null;
		this.ivFilePrepQ = null;
		this.ivFilePrepThrd = null;
		this.ivTempFolder = null;
		this.ivTransferBar = null;
		this.ivBackEnd = null;
	}
	

}
