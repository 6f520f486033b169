package com.tornetia.dal.journaling;

import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;
import com.tornetia.dal.db.DB;
import com.tornetia.syncing.ObserverAbortException;
import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.StepObserving;
import com.tornetia.syncing.SyncService;

import java.io.File;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.SQLException;

/**
 * Implements journaling: captures a monitored database locally and sends
 * the captures to a sync-server, following a JournalSequence.
 */
public class Journaler implements Stages
{
    // Capture file names are <journal-name>_<item-name>
    private static final String BETWEEN = "_";

    /**
     * The grabber owns the active state; isJournaling() reports its isActive(), so starting and
     * halting it switches journaling on and off.
     */
    private Grabber grabber = new Grabber();

    // Sequence handling.
    private JournalSequence journSequence;
    private SyncService syncService;
    private File captureDir;


    // Settings
    private int chunkSize;
    private int uploadAttempts;
    /**
     * Counts full captures, checkpoints and appended captures; internalHalt() resets it to 0.
     */
    private int capturesSinceStart; // stats
    private boolean isSelfCorrecting; // fix journaling details on start (default: true)

    /**
     * Constructor.
     */
    public Journaler()
    {
        this.journSequence = makeJournalSequence();

        // Stored in bytes; handed to every SyncService made in syncWith() and to the current one
        // by setUploadChunkKB().
        this.chunkSize = 0;
        this.uploadAttempts = 1;
        this.capturesSinceStart = 0;

        this.isSelfCorrecting = true;
    }

    private JournalSequence makeJournalSequence()
    {
        return new JournalSequence();
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        if (this.syncService != null)
            return this.syncService.toString() +
                   " - monitoring: " + this.grabber.toString();
        else
            return "grabber: " + this.grabber.toString();
    }

    /**
     * Returns the current journaling name.
     *
     * @return Journal and item name of the current sequence position.
     */
    public String currentName()
    {
        return this.journSequence.combinedName(BETWEEN);
    }

    /**
     * Report whether journaling can start (was configured properly)
     *
     * @return true if it can begin
     */
    public boolean canJournal()
    {
        return this.captureDir != null;
    }

    /**
     * Sets the directory in which to capture files locally -- before upload.
     * Creates it, if needed.
     *
     * @param captureDir Desired directory.
     * @throws IOException if journaling is already on
     */
    public void setLocalCaptureDir(File captureDir)
        throws IOException
    {
        // The directory can't change while journaling, because every capture file name is built
        // under it.
        if (isJournaling())
            throw new IOException("Journaling must be inactive");

        // A null directory is accepted and makes canJournal() false; the mkdirs() result is not
        // checked.
        if (captureDir != null)
            captureDir.mkdirs();

        this.captureDir = captureDir;
    }


    /**
     * Controls self-correcting behavior when journaling starts.
     * <p>
     * When on (the default), a misnumbered trailing item is dropped, and a
     * journal that was still becoming active gets its activation finished.
     * </p>
     *
     * @param flag true for self-correcting start
     */
    public void setSelfCorrectingStart(boolean flag)
    {
        this.isSelfCorrecting = flag;
    }

    public void setCompressionThreshold(int threshold)
    {
        this.grabber.setCompressionThreshold(threshold);
    }

    /**
     * Sets upload request size in KB.
     *
     * @param chunkSize in KB
     */
    public void setUploadChunkKB(int chunkSize)
    {
        // KB to bytes, e.g. 64 gives 65536; values above 2097151 overflow int.
        this.chunkSize = (chunkSize * 1024);
        if (this.syncService != null)
            this.syncService.setChunkSize(this.chunkSize);
    }

    /**
     * Sets number of upload attempts to do internally:
     * specify at least 1, at most 10.
     *
     * @param attempts [1..10], 1=default
     */
    public void setUploadAttempts(int attempts)
    {
        // Out-of-range values are ignored silently and the previous count stays.
        if (attempts < 1 || attempts > 10)
            return;

        this.uploadAttempts = attempts;
    }

    public void setWriteDelay(int writeSeconds)
    {
        this.grabber.setWriteDelay(writeSeconds);
    }

    public void setLogsize(int maxLogsize)
    {
        this.grabber.setLogsize(maxLogsize);
    }

    /**
     * Report whether we are journaling.
     *
     * @return true means under active monitoring.
     */
    public boolean isJournaling()
    {
        return this.grabber.isActive();
    }


    /**
     * Returns the entry sequence number.
     *
     * @return Item number of the current sequence position
     */
    public int journalEntryNumber()
    {
        return this.journSequence.itemNum();
    }

    /**
     * Reports the number of captures (includes checkpoints)
     * taken since journal started.
     *
     * @return Number of captures
     */
    public int capturesSinceStart()
    {
        return this.capturesSinceStart;
    }

    private StepObserving observing(BJNetThreadObserver bjObserver)
    {
        return new StepObserving(bjObserver);
    }

    /**
     * An abort reported on completion halts journaling before it is rethrown, so a caller never
     * sees an abort with journaling still on.
     */
    private void completeSafely(StepObserving observing)
        throws ObserverAbortException
    {
        try
        {
            observing.complete();
        }
        catch (ObserverAbortException abort)
        {
            // an abort stops journaling altogether
            internalHalt();
            throw abort;
        }
    }

    /**
     * Throws once the sequence is invalid, e.g. after internalHalt() has run.
     */
    private File captureFile()
        throws ServiceIOException
    {
        if (!this.journSequence.isValid())
            throw new ServiceIOException("Bad sequence state: " + this.journSequence);

        return new File(this.captureDir,
                        this.journSequence.combinedName(BETWEEN));
    }

    /**
     * The item advances before the name is built, so each capture gets a new item, even when that
     * capture then fails.
     */
    private File nextCaptureFile()
        throws ServiceIOException
    {
        this.journSequence.nextItem();
        return captureFile();
    }

    /**
     * Accesses current sequence info for journaling: enables custom decisions
     * about journal folder and position when just starting out.
     *
     * @param syncServer non-null connectivity info
     * @param remoteJournalDir Backend journal folder
     * @param bjObserver Optional
     * @return Sequence as found on the backend.
     * @throws ServiceIOException if backend not accessible
     * @throws SyncFailedException if it could not access journaling folders at all
     */
    public JournalSequence infoForJournaling(BJProtocolInterface syncServer,
                                             String remoteJournalDir,
                                             BJNetThreadObserver bjObserver)
        throws ServiceIOException, SyncFailedException
    {
        // Works on a new SyncService and sequence, with no self-correction; this Journaler's own
        // state is left untouched.
        SyncService syncService = new SyncService(syncServer, remoteJournalDir);

        JournalSequence sequence = makeJournalSequence();
        sequence.setup(syncService, false, false);

        return sequence;
    }

    /**
     * Start journaling to a particular directory on a SyncService.
     *
     * @param toMonitor Active DB
     * @param syncServer Where to store.
     * @param remoteJournalDir Folder name on SyncService.
     * @param bjObserver Optional.
     * @throws IOException if missing captureDir, or capture/send failed
     * @throws SQLException if the database could not be captured
     */
    public void startJournaling(DB toMonitor,
                                BJProtocolInterface syncServer,
                                String remoteJournalDir,
                                BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        // Already journaling: returns at once, and all arguments are ignored.
        if (isJournaling()) // already
            return;

        if (this.captureDir == null)
            throw new IOException("Can't start journaling: neglected setLocalCaptureDir()");

        BJLogger.addTrace("Journaler", "startJournaling() remoteJournalDir = " + remoteJournalDir);
        BJLogger.addTrace("Journaler", "startJournaling() isSelfCorrecting = " +
                          this.isSelfCorrecting);

        // Clears any leftover sequence position, grabber and service before positioning again from
        // the backend.
        internalHalt();

        StepObserving observing = observing(bjObserver);
        // Step count 3 must match the at() and step() calls made during start.
        observing.prepare(3L, PREP_START);

        boolean worked = false;
        // Here the property only adds a log line showing the sequence before a new journal is
        // begun.
        boolean skipPropertySet = Boolean.getBoolean("opt.catdb.jrnl.skip.early.changeover");

        try
        {
            observing.at(IN_SYNC);

            syncWith(syncServer, remoteJournalDir);
            BJLogger.addTrace("Journaler", "startJournaling() at: " + this.journSequence);

            // Without a valid position, start a new journal with a full capture.
            File captureFile = null;
            if (!this.journSequence.isValid())
            {
                if (skipPropertySet)
                {
                    BJLogger.addLine("Journaler.startJournaling(): before capture, sequence is: " +
                                     this.journSequence);
                }

                this.journSequence.nextJournal();
                captureFile = captureFile();
            }

            // Started before the full capture, so isJournaling() is true from here on; a failure
            // below halts it again in the finally block.
            this.grabber.start(toMonitor);

            if (captureFile != null)
            {
                observing.step(IN_SYNC);
                journalFirst(captureFile, observing);
            }

            worked = true;
        }
        finally
        {
            // Any exception, including from syncWith or the first capture, leaves journaling
            // halted; completeSafely still runs afterwards.
            if (!worked)
                internalHalt(); // force
            completeSafely(observing);
        }
    } // startJournaling()

    /**
     * Positions the journal sequence relative to syncServer/journalHome.
     *
     * @param syncServer
     * @param journalHome
     */
    private void syncWith(BJProtocolInterface syncServer, String journalHome)
    {
        SyncService sync = new SyncService(syncServer, journalHome);
        sync.setChunkSize(this.chunkSize);

        try
        {
            this.journSequence.setup(sync, false, false);

            // Self-correction applies only to a valid position found on the backend.
            if (this.isSelfCorrecting && this.journSequence.isValid())
            {
                if (this.journSequence.isMisnumbered)
                {
                    this.journSequence.invalidateItem();
                }
                else if (this.journSequence.isBecoming)
                {
                    this.journSequence.finishActivation(sync);
                }
            }
        }
        catch (IOException failed)
        {
            // A backend failure during setup leaves the sequence invalid, so startJournaling
            // begins a new journal with a full capture.
            this.journSequence.invalidate();
        }

        // Set even when setup failed, because the first capture is sent through it.
        this.syncService = sync;
    } // syncWith()

    /**
     * Stop journaling without a final capture.
     */
    public void haltWithoutCapture()
    {
        // Does nothing when not journaling.
        if (isJournaling())
            internalHalt();
    }

    /**
     * Performs a final journal capture and stops journaling,
     * optionally changing over to a new journal first.
     *
     * @param doChangeover true means to do a changeover
     * @param bjObserver Optional
     * @throws IOException if capture or transfer had a problem
     * @throws SQLException if the local database could not be captured
     */
    public void stopJournaling(boolean doChangeover,
                               BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        if (isJournaling())
        {
            BJLogger.addTrace("Journaler", "stopJournaling() doChangeover = " + doChangeover);

            try
            {
                if (doChangeover)
                    internalChangeover(PREP_HALT, bjObserver);
                else
                    internalCaptureAndSend(false, PREP_HALT, bjObserver);
            }
            finally
            {
                // Halts even when the final capture or changeover failed.
                internalHalt();
            }
        }
    } // stopJournaling()


    /**
     * Perform a checkpoint on the journal: captures and sends.
     *
     * @param bjObserver Optional.
     * @throws IOException if capture or send failed
     */
    public void journalCheckpoint(BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        // Silently does nothing when not journaling, whereas captureAndSend throws in that case.
        if (isJournaling())
            internalCaptureAndSend(true, PREP_CHECKPOINT, bjObserver);
    }


    /**
     * Not supported.
     */
    public void journalChangeover(BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        if (isJournaling())
        {
            // Both paths throw; a changeover happens only through stopJournaling(true, ...).
            throw new IOException("NOT SUPPORTED");
        }

        throw new IOException("NOT JOURNALING - CAN'T CHANGEOVER");
    }

    /**
     * Estimates the size of a capture if done now.
     *
     * @param elapsedMillis passed on to the grabber
     * @return Grabber's estimate, or 0 if not journaling
     * @throws IOException
     */
    public int estimateCaptureSize(int elapsedMillis)
        throws IOException
    {
        if (isJournaling())
            return this.grabber.estimate(elapsedMillis);

        return 0;
    }

    /**
     * Performs a capture.
     *
     * @param forceCheckpoint passed on to the grabber's capture
     * @param bjObserver Optional.
     * @throws IOException if not journaling, or capture/send failed
     */
    public void captureAndSend(boolean forceCheckpoint,
                               BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        if (isJournaling())
            internalCaptureAndSend(forceCheckpoint, PREP_CAPTURE, bjObserver);
        else
            throw new IOException("NOT JOURNALING - CAN'T CAPTURE");
    }

    /**
     * Safe to call when not journaling; every start path and abort path relies on it to reset all
     * session state.
     */
    private void internalHalt()
    {
        this.journSequence.invalidate();

        this.grabber.halt();
        this.syncService = null;
        this.capturesSinceStart = 0;
    }

    private void internalChangeover(String prepString, BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        StepObserving observing = observing(bjObserver);
        // Step count 5 must match the steps of an append, a first capture and the clear.
        observing.prepare(5L, prepString);

        boolean worked = false;
        try
        {
            File captureFile = nextCaptureFile();

            // final capture into the old journal
            String oldJournal = this.journSequence.journalName();
            // The old name is kept before nextJournal() changes it, because it is needed to clear
            // that folder afterwards.
            journalAppend(captureFile, true, observing);

            // start the next journal with a full capture
            this.journSequence.nextJournal();
            captureFile = captureFile();

            // The new journal is sent and activated before the old one is cleared, so a failure
            // before the clear still leaves the old journal on the server.
            journalFirst(captureFile, observing);

            // Then clear the old journal
            observing.at(IN_SYNC);
            // On failure the finally block halts journaling.
            this.syncService.clearDir(oldJournal, observing);

            worked = true;
        }
        finally
        {
            if (!worked)
                internalHalt();

            completeSafely(observing);
        }
    } // internalChangeover()

    private void internalCaptureAndSend(boolean forceCheckpoint, String prepString, BJNetThreadObserver bjObserver)
                  throws IOException, SQLException
    {
        StepObserving observing = observing(bjObserver);
        // A failure here leaves journaling running; complete() is called directly rather than
        // through completeSafely, so an abort does not halt.
        observing.prepare(2L, prepString);

        File captureFile = nextCaptureFile();
        try
        {
            journalAppend(captureFile, forceCheckpoint, observing);
        }
        finally
        {
            observing.complete();
        }
    } // internalCaptureAndSend()

    private void journalFirst(File captureFile,
                              StepObserving observing)
        throws IOException, SQLException
    {
        BJLogger.addTrace("Journaler", "journalFirst() captureFile = " + captureFile);

        // Empties the journal's server folder so a new journal holds nothing but its full capture.
        this.syncService.clearDir(this.journSequence.journalName(), observing);

        observing.at(IN_CAPTURE);
        this.grabber.captureAll(captureFile);

        sendCaptured(captureFile, observing);

        // Activated only after the full capture has been sent.
        this.journSequence.activateJournal(this.syncService);
        this.capturesSinceStart++;

        observing.step("");
    }

    private void journalAppend(File captureFile,
                               boolean forceCheckpoint,
                               StepObserving observing)
        throws IOException, SQLException
    {
        this.grabber.estimate(-1);

        observing.at(IN_CAPTURE);
        this.grabber.capture(captureFile, forceCheckpoint);

        sendCaptured(captureFile, observing);
        this.capturesSinceStart++;

        observing.step("");
    }

    private void sendCaptured(File captureFile,
                              StepObserving observing)
        throws IOException
    {
        // split <journal-name>_<item-name> back into its parts
        String captureName = captureFile.getName();
        // The split happens at the first "_", so a journal name must not contain it, e.g. "A_B_C"
        // gives "A" and "B_C". Names from combinedName(BETWEEN) always hold one.
        int splitAt = captureName.indexOf(BETWEEN);

        String srcDirName = captureName.substring(0, splitAt);
        String srcBaseName = captureName.substring(splitAt + BETWEEN.length());

        String sendDescription = IN_SEND + " " +
                                 srcDirName + "/" + srcBaseName;
        observing.step(sendDescription);

        int introduceErrors = BJConstants.getTestInteger("test.jrnl.introduceErrors", 0);
        // The test setting defaults to 0 and is applied before every send.
        this.syncService.insertErrors(introduceErrors);

        sendWithRetries(this.uploadAttempts, captureFile, srcDirName, srcBaseName, sendDescription, observing);

        // Reached only after a successful send; on failure the local capture file stays in place.
        // The delete() result is not checked.
        captureFile.delete();
    } // sendCaptured

    private void sendWithRetries(int maxAttempts,
                                 File captureFile,
                                 String srcDirName,
                                 String srcBaseName,
                                 String sendDescription,
                                 StepObserving observing)
        throws IOException
    {
        // Runs at least once, so maxAttempts of 1 or less gives a single try. The last failure
        // becomes the cause, e.g. 3 failed tries throw "Exhausted 3 ...".
        Throwable cause = null;
        int attempt = 0;

        do
        {
            try
            {
                attempt++;
                this.syncService.send(captureFile, srcDirName, srcBaseName, observing, sendDescription);
                if (attempt > 1)
                    BJLogger.addLine("Journal upload attempt " + attempt + " succeeded.");

                return;
            }
            catch (ObserverAbortException abort)
            {
                // Aborts are never retried.
                throw abort;
            }
            catch (ServiceIOException why)
            {
                cause = why;
            }
            catch (IOException why)
            {
                cause = why;
            }
            // Each failed attempt is logged before the next one.
            BJLogger.addException(cause, "Journal upload attempt " + attempt);
        }
        while (attempt < maxAttempts);

        String msg = "Exhausted " + attempt + " journal upload attempts: ";
        ServiceIOException failed = new ServiceIOException(msg, srcDirName, srcBaseName);
        failed.initCause(cause);
        throw failed;
    }
}
