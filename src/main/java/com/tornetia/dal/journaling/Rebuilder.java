package com.tornetia.dal.journaling;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;
import com.tornetia.dal.db.DB;
import com.tornetia.syncing.DownloadStream;
import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.StepObserving;
import com.tornetia.syncing.SyncService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Rebuilds a database from the journal items stored on a sync-server.
 */
public class Rebuilder
{
    /**
     * Suffix of the database properties file; in the first item, the entry with this suffix gives
     * the database base name.
     */
    private static final String PROPERTIES_SUFFIX = ".properties";

    // Database file suffixes removed from the rebuild directory before starting
    private static final String[] SUFFS = new String[] {
        ".backup",
        ".data",
        ".log",
        PROPERTIES_SUFFIX,
        ".script"
    };

    // Interface to local database, to be rebuilt.
    private DB rebuildDB;
    /**
     * Empty before any rebuild; startRebuild() sets it to null, which decode() takes to mean the
     * next item is the full capture.
     */
    private String rebuildBase = "";
    private int rebuildSkipped;

    private File rebuildDir;
    private File rebuildLog;
    private File rebuildProps;

    // 16K for temp byte array
    private byte[] buf = new byte[16384];

    // diagnostics
    public boolean DEBUG = false; // verbose

    /**
     * Constructor.
     */
    public Rebuilder()
    {
        this.rebuildDB = new DB();
        this.rebuildDB.reset();
    }

    /**
     * Useful for interim status messages
     *
     * @return Human-readable.
     */
    public String toString()
    {
        return this.rebuildDB.status() +
               ", base: " + this.rebuildBase;
    }

    public String databasePathname()
    {
        return this.rebuildBase;
    }

    /**
     * Check for captures skipped during a rebuild.
     *
     * @return Zero indicates no journal items were missing.
     */
    public int getSkipped()
    {
        return this.rebuildSkipped;
    }

    /**
     * Full rebuild of a database, from server's journal. Can take a while.
     *
     * @param localRebuildDir Where to put the rebuilt database.
     * @param rejectMisnumbering True to fail on misnumbered or missing
     *                           journal items
     * @param syncServer Where to get the files
     * @param journalHome Journal folder on that server.
     * @param bjObserver Optional
     * @throws IOException if the journal can't be retrieved
     * @throws SQLException if the database could not be started
     */
    public void fullRebuild(File localRebuildDir,
                            boolean rejectMisnumbering,
                            BJProtocolInterface syncServer,
                            String journalHome,
                            BJNetThreadObserver bjObserver)
        throws IOException, SQLException
    {
        if (syncServer == null)
            throw new ServiceIOException("Null sync-server in fullRebuild()");

        this.rebuildSkipped = 0;
        SyncService syncService = new SyncService(syncServer, journalHome);

        StepObserving observing = new StepObserving(bjObserver);
        // Prepared with 0 steps now, and again with the real count once the last item is known.
        observing.prepare(0, Stages.PREP_REBUILD); // step count not known yet

        observing.at(Stages.IN_SYNC);

        JournalSequence sequence = rebuildableSequence(syncService, rejectMisnumbering);

        if (!sequence.isValid())
            throw new ServiceIOException("Can't rebuild: invalid JournalSequence: " + sequence);

        // For example, lastItem 7 replays items 0 to 7, which is 8 steps.
        int lastItem = sequence.itemNum();

        try
        {
            startRebuild(localRebuildDir);

            observing.prepare(lastItem + 1,  // plus #0
                               Stages.PREP_REBUILD);

            String journalName = sequence.journalName();

            // replay every item from the first one up to the last
            sequence.zero();

            while (sequence.itemNum() <= lastItem)
            {
                String itemName = sequence.itemName();

                boolean rebuilt = rebuildOne(journalName, itemName, syncService, observing);
                // When item 0 is skipped, the next item present is taken as the full capture and
                // must be a ZIP.
                if (!rebuilt)
                {
                    if (rejectMisnumbering)
                    {
                        throw new SyncFailedException("Journal file could not be retrieved from sync-server: " +
                                                      journalName + "/" + itemName);
                    }
                    else
                    {
                        BJLogger.addLine("CAUTION: Missing journal file not treated as an error: " +
                                         journalName + "/" + itemName);
                    }
                }

                sequence.nextItem();
            }
        }
        finally
        {
            try
            {
                // Always clears rebuildDir, so another rebuild can start; the inner finally
                // completes the observer even if shutdown fails.
                finishRebuild();
            }
            finally
            {
                observing.complete();
            }
        }
    }

    private JournalSequence rebuildableSequence(SyncService syncService,
                                                boolean rejectMisnumbering)
        throws ServiceIOException, SyncFailedException
    {
        // A journal still becoming active is accepted for rebuild.
        boolean rejectBecoming = false;
        JournalSequence seq = new JournalSequence();

        seq.setup(syncService, rejectBecoming, rejectMisnumbering);

        return seq;
    }

    private boolean rebuildOne(String journalName,
                               String itemName,
                               SyncService service,
                               StepObserving observing)
        throws IOException, SQLException
    {
        String fullName = journalName + "/" + itemName;

        // A missing item counts as skipped and moves the observer on by one step.
        if (!service.fileExists(journalName, itemName))
        {
            // skip missing items
            if (this.DEBUG)
                System.err.println("        skip: "+ fullName);

            this.rebuildSkipped++;

            observing.step(1, Stages.IN_SKIP + " " + fullName);

            return false;
        }

        String statusText = Stages.IN_RETRIEVE + " " + fullName;
        DownloadStream download = service.getDownloadStream(journalName,
                                                            itemName,
                                                            statusText,
                                                            observing.subObserver());
        try
        {
            if (this.DEBUG)
                System.err.println("+ rebuilding: " + fullName);
            decode(download);
            // The DB is cycled after each item, because the next log item overwrites the .log
            // file.
            cycleDB();

            observing.step(statusText);
        }
        finally
        {
            download.close();
        }

        return true;
    }


    /**
     * Prepare to rebuild a database.
     *
     * @param rebuildDir Where the rebuilt database goes
     * @throws IOException if already rebuilding
     */
    public void startRebuild(File rebuildDir)
        throws IOException
    {
        // Only one rebuild at a time; finishRebuild() ends it.
        if (this.rebuildDir != null)
            throw new IOException("Already rebuilding: " + this.rebuildBase);

        // rebuildDir must be an existing, readable directory; list() returns null otherwise.
        clean(rebuildDir, SUFFS);
        this.rebuildDir = rebuildDir;

        this.rebuildBase = null; // set by the first decoded item
        this.rebuildLog = null;
        this.rebuildProps = null;

        this.rebuildDB.reset();
    }

    /**
     * Rebuild one more journal item of a database.
     *
     * @param captureData Stream of a journal item: zipped full capture first,
     *                    log data (optionally gzipped) afterwards.
     * @throws IOException (from decode())
     * @throws SQLException if not rebuilding, or the DB could not start
     */
    public void moreRebuild(InputStream captureData)
        throws IOException, SQLException
    {
        // A stream arriving outside a rebuild is rejected with SQLException, not IOException.
        if (this.rebuildDir == null)
            throw new SQLException("Not rebuilding anything");

        decode(captureData);
        cycleDB();
    }

    private void decode(InputStream captureData)
        throws IOException, SQLException
    {
        if (this.rebuildBase == null)
        {
            // first item is a zip holding the full database
            String basename = unzip(captureData);
            // Log and properties paths come from the base path, e.g. base "/r/db" gives
            // "/r/db.log" and "/r/db.properties".
            this.rebuildBase = new File(this.rebuildDir, basename).getPath();

            this.rebuildLog = new File(this.rebuildBase + ".log");
            this.rebuildProps = new File(this.rebuildBase + PROPERTIES_SUFFIX);

            this.rebuildDB.setName(this.rebuildBase);
        }
        else
        {
            // later items are log data
            expand(unwrap(captureData), this.buf, this.rebuildLog);
            // Properties.store rewrites the whole file, so comments and key order are not kept.
            modifyProps(this.rebuildProps);
        }
    }

    /**
     * Finish rebuilding: shuts down the rebuilt DB.
     *
     * @throws IOException
     */
    public void finishRebuild()
        throws IOException, SQLException
    {
        // Cleared before shutdown, so a shutdown failure still ends the rebuild; rebuildBase is
        // kept for databasePathname().
        this.rebuildDir = null;
        this.rebuildLog = null;
        this.rebuildProps = null;

        try
        {
            this.rebuildDB.shutdown("");
        }
        finally
        {
            this.rebuildDB.reset();
        }
    }

    /**
     * Deletes excess files from previously-failed operation
     *
     * @param dir Where to find 'em.
     * @param excesses Suffixes to check for, case-sensitively.
     */
    private void clean(File dir,
                       String[] excesses)
    {
        String[] leftovers = dir.list();
        for (int l = 0; l < leftovers.length; l++)
        {
            String leftover = leftovers[l];
            for (int e = 0; e < excesses.length; e++)
                if (leftover.endsWith(excesses[e]))
                {
                    File excess = new File(dir, leftover);
                    if (this.DEBUG)
                        System.err.println("  + deleting: " + excess);
                    excess.delete();
                    // At most one delete per file, even when more suffixes match.
                    break;
                }
        }
    } // clean()

    // "PK\3\4", little-endian
    private static final int ZIP_FILE_HEADER = 0x04034b50;

    // GZIP magic plus deflate method (1f 8b 08), little-endian
    private static final int GZIP_HEADER = 0x088b1f;

    private String unzip(InputStream captureData)
        throws IOException
    {
        // begins() needs mark and reset support.
        captureData = markable(captureData);

        if (!begins(captureData, ZIP_FILE_HEADER, 4))
            throw new IOException("Must be a ZIP file");

        ZipInputStream zippy = new ZipInputStream(captureData);

        String basename = ""; // result

        // Every entry is written to disk; when several names end in PROPERTIES_SUFFIX, the last one gives the
        // base name.
        for (ZipEntry zipEntry; (zipEntry = zippy.getNextEntry()) != null; )
        {
            String name = zipEntry.getName();

            if (this.DEBUG)
                System.err.println(" + expanding: " + name);
            // entryFile() rejects entry names that resolve outside rebuildDir.
            expand(zippy, this.buf, entryFile(this.rebuildDir, name));

            if (name.endsWith(PROPERTIES_SUFFIX))
            {
                int suff = name.length() - PROPERTIES_SUFFIX.length();
                basename = name.substring(0, suff);
            }
        }

        // Entries are already written by the time this is thrown.
        if (basename.length() == 0)
            throw new IOException("Missing " + PROPERTIES_SUFFIX + " file");

        return basename;
    }

    // Resolves a zip entry name to a file that must lie within dir
    private File entryFile(File dir, String name)
        throws IOException
    {
        File target = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/r/dbx" from passing a prefix check
        // against "/r/db".
        if (!base.endsWith(File.separator))
            base = base + File.separator;

        if (!target.getCanonicalPath().startsWith(base))
            throw new IOException("Zip entry outside rebuild directory: " + name);

        return target;
    }

    // Checks the first bytes against matchLE (lowest byte first), without consuming them
    private boolean begins(InputStream in, int matchLE, int howMany)
        throws IOException
    {
        // The mark limit covers all bytes read below.
        in.mark(howMany + 2);

        for (; howMany != 0; --howMany)
        {
            int val = in.read();
            // End of stream reads -1, which never matches, so a short stream gives false.
            if (val != (matchLE & 0x000000ff))
            {
                in.reset();
                return false;
            }

            // An unsigned shift, so high bits never sign-extend into later bytes.
            matchLE >>>= 8;
        }

        // Reset on success too, so the caller reads from the first byte.
        in.reset();
        return true;
    }

    private void expand(InputStream in, byte[] buf, File outFile)
        throws IOException
    {
        OutputStream out = new FileOutputStream(outFile);
        try
        {
            // Copies until end of stream; the stream is not closed here.
            for (int got; (got = in.read(buf)) >= 0; )
                out.write(buf, 0, got);
        }
        finally
        {
            out.close();
        }
    }

    private InputStream unwrap(InputStream captureData)
        throws IOException
    {
        captureData = markable(captureData);

        if (begins(captureData, GZIP_HEADER, 3))
            captureData = new GZIPInputStream(captureData);

        return captureData;
    }

    private InputStream markable(InputStream in)
    {
        if (!in.markSupported())
            in = new BufferedInputStream(in);

        return in;
    }

    // Starts the DB so it takes in the new data, then shuts it down again
    // (immediately, if starting failed).
    private void cycleDB()
        throws SQLException
    {
        // Shuts down IMMEDIATE unless start succeeded. An exception from shutdown in finally
        // replaces one from start.
        String shutdownMode = "IMMEDIATE";
        try
        {
            this.rebuildDB.start();

            shutdownMode = "";
        }
        catch (SQLException sqlex)
        {
            throw sqlex;
        }
        catch (Exception whatTheeth)
        {
            // Any other exception, runtime ones included, is wrapped as an SQLException with its
            // cause kept.
            SQLException converted = new SQLException("Failed to start");
            converted.initCause(whatTheeth);
            throw converted;
        }
        finally
        {
            this.rebuildDB.shutdown(shutdownMode);
        }
    }

    private void modifyProps(File propFile)
        throws IOException
    {
        Properties props = new Properties();

        InputStream inFile = new FileInputStream(propFile);
        try
        {
            props.load(inFile);
        }
        finally
        {
            inFile.close();
        }

        props.setProperty("modified", "yes");

        OutputStream outFile = new FileOutputStream(propFile);
        try
        {
            props.store(outFile, "Rewritten by " + getClass().getName());
        }
        finally
        {
            outFile.close();
        }
    }
}
