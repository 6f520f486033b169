/*
 * Presents one fork of a file as a single-use StreamComposing whose stream hashes the fork's data
 * as it is read. getCompositeStream resets a fresh Hasher from the fork info and the summary
 * history, opens the fork expecting its recorded length, and then drops forker so a second call
 * fails. The nested Stream accepts only bulk reads of whole blocks. When a read reports end of
 * data it sets a flag, and a later close stores hasher.finish() into the fork info. Closing before
 * the end is reached stores nothing.
 */
package com.tornetia.diffengine.snark;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.base.ForkAid;
import com.tornetia.diffengine.base.Hasher;

import ixmeza.io.FileForker;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies a fork's data while computing its block hashes.
 * When the stream is closed after reaching the end of the data,
 * the resulting differences are stored in the fork's info.
 */
public class HashedFork implements StreamComposing {
    public static class Stream extends FilterInputStream {
        private ForkInfo info;
        private Hasher hasher;
        private boolean eof;

        public Stream(ForkInfo info, Hasher h, InputStream data) {
            super(data);
            this.info = info;
            this.hasher = h;
        } // new
// ------------------------------------------------------------------------------
        public int read() throws IOException {
            throw new IOException("Single-byte read not supported");
        } // override

        public int read(byte[] b, int off, int len)
                throws IOException {
            // For example, with a block size of 4096 a request for 10000 bytes is cut to 8192, and
            // a request for 4000 bytes is refused.
            int z = hasher.blockSize();
            if (len < z)
                throw new IOException(
                        "Must read at least " + z + " bytes at once");
            len = len / z * z; // whole blocks only
            // The wrapped stream may return fewer bytes than asked, and every byte it returns is
            // hashed.
            int got = super.read(b, off, len);
            if (got > 0) {
                hasher.update(b, off, got);
            } // then have some
            else if (got < 0) {
                eof = true; // differences get stored on close
            } // if end of fork
            return got;
        } // override

        /**
         * Refusing skip keeps any byte from bypassing the hasher.
         */
        public long skip(long n) throws IOException {
            throw new IOException("Not allowed");
        } // override

        public boolean markSupported() {
            return false;
        } // override

        public void mark(int limit) {
            // do nothing
        } // override

        public void reset() throws IOException {
            throw new IOException("Not supported");
        } // override

        public void close() throws IOException {
            super.close();
            if (eof) {
                info.setDifferences(hasher.finish());
                // Clearing the flag stops a second close from finishing the hasher again.
                eof = false;
            }
        } // override
// ------------------------------------------------------------------------------
    } // class
// ------------------------------------------------------------------------------
    private FileSummary summary;
    private FileForker forker;
    private int forkID;
    private long len;
// ------------------------------------------------------------------------------
    public HashedFork(
            FileForker forker,
            int id,
            FileSummary summary)
            throws IOException {

        // The fork is validated at construction, so getCompositeLength can later read its info
        // directly.
        if (summary.getForkInfo(id) == null)
            throw new IOException("No such fork: " + id + ", " + forker);
        this.summary = summary;
        this.forker = forker;
        this.forkID = id;
    } // new
// ------------------------------------------------------------------------------
    public long getCompositeLength() {
        // The length is read from the summary on every call rather than captured when the object
        // is built.
        return summary.getForkInfo(forkID).length(); // fork info should have the length
    } // overridden
// ------------------------------------------------------------------------------
    public InputStream getCompositeStream() throws IOException {
        if (forker == null)
            throw new IOException("Already returned");

        ForkInfo fi = summary.getForkInfo(forkID);
        Hasher h = new Hasher(summary.getHistory());
        h.reset(fi, null, null);

        // The fork is opened with the expected length from its info.
        InputStream data = ForkAid.safeStream(forker, forkID, fi.length());
        forker = null;
        return new Stream(fi, h, data);
    } // overridden
// ------------------------------------------------------------------------------
} // class
