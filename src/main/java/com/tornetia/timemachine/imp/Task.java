package com.tornetia.timemachine.imp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 *  Runs a subprocess for the purpose of reading it's text output.
 *  As a convenience, a certain delimiter-byte is recognized,
 *  and even skipped as it appears at line ends.
 */
public
class Task {
    protected final int delim;
    protected final String encoding;

    private BufferedReader taskReader;
    private Process taskProcess;

    /**
     *  Records the subprocess delimter as the line-end character.
     *  The rest of the data stream can contain anything.
     */
    public Task(int delim) {
        this(delim, "UTF8");
    }

    /**
     *  Records the subprocess delimter as the line-end character
     *  and character-set (typically UTF-8) in which the data
     *  stream will be decoded.
     */
    public Task(int delim, String enc) {
        this.delim = delim;
        this.encoding = enc;
    }

    /**
     *  Tells whether the latest-started process is still running.
     */
    public boolean isAlive() {
        Process p = taskProcess();
        if (p == null) return false;

        // p is non-null here, so a negative status means exitValue() threw because the process is
        // still running.
        int status = statusOf(p);
        return status < 0;
    }

    /**
     *  Returns the exit status of the latest-started process,
     *  -1 while it runs, or -2 if there is none.
     */
    public int status() {
        return statusOf(taskProcess());
    }

    /**
     *  Remembers the task for the purpose of later
     *  lifecycle acts, such as calling {@link #isAlive()}.
     *  This is typical code:
     *  <code><pre>
     *
     *      okay = true;
     *      try {
     *          task.stop();		// halt the previous one
     *          task.start(cmd);	// run a new one
     *      }
     *      catch (Exception x) {
     *          okay = false;
     *      }
     *
     *  </pre></code>
     */
    public synchronized void start(String[] cmd)
        throws IOException
    {
        // A finished run may be replaced without calling stop(); only a live one is refused.
        if (isAlive()) {
            throw new IllegalStateException("Already active");
        }

        // Cleared before exec, so a failed start leaves no stale process or reader behind.
        if (taskReader != null) taskReader.close();
        if (taskProcess != null) taskProcess.getErrorStream().close();
        taskProcess = null;
        taskReader = null;

        /**
         *  The fields are set only once the process and its
         *  reader are both ready.
         */
        Process p = exec(cmd);
        OutputStream ostr = p.getOutputStream();
        // Closing stdin at once gives the child end-of-input, so a command that reads stdin
        // doesn't wait.
        ostr.close();
        Reader rdr = new InputStreamReader(
            dataStream(p), encoding);

        taskProcess = p;
        taskReader = new BufferedReader(rdr);
    }

    /**
     *  Get the next line of text, from the latest-started task.
     *  Note that this is NOT the standard Java BufferedReader text.
     *  Each <i>sync-line</i> ends with the designated system delimiter;
     *  you receive only what is actually between the syncs.
     *
     *  <p>A null return means the end of input.
     */
    public String next()
        throws IOException
    {
        return next(resultReader(), delim);
    }

    /**
     *  Stops the task, if it is alive, and drains its
     *  error and output streams.
     */
    public synchronized void stop() {
        // A finished or never-started task is left alone, reader included, so its remaining output
        // can still be read with next().
        if (!isAlive()) return;

        taskProcess.destroy();
        discardReader();

        /**
         *  Zap any leftovers, in the streams.
         */
        try {
            // Reads both streams to end-of-stream after destroy. Any failure here is ignored.
            consume(taskProcess.getErrorStream());
            consume(taskProcess.getInputStream());
        }
        catch (Exception x) { /* already dead? */ }
    }

    protected synchronized Process taskProcess() {
        return taskProcess;
    }

    protected int statusOf(Process p) {
        if (p == null) return -2;

        try {
            return p.exitValue();
        }
        catch (IllegalThreadStateException ignored) {
            return -1;
        }
    }

    protected Process exec(String[] cmd)
        throws IOException
    {
        return Runtime.getRuntime().exec(cmd);
    }

    protected InputStream dataStream(Process p)
        throws IOException
    {
        InputStream str = p.getInputStream();
        final InputStream err = p.getErrorStream();
        Thread t = new Thread() {
            public void run() {
                try { consume(err); } catch (IOException x) { }
            }
        };
        t.setDaemon(true);
        t.start();
        return str;
    }

    protected synchronized BufferedReader resultReader() {
        return taskReader;
    }

    /**
     * Returns the text before delim, without delim. At end of input it returns the partial text,
     * or null if nothing was read; an empty line gives "". A carriage return is kept as an
     * ordinary character.
     */
    protected String next(Reader rdr, int delim)
        throws IOException
    {
        if (rdr == null) return null;

        // Locking the reader keeps concurrent next() calls from interleaving characters within a
        // line.
        synchronized (rdr) {
            StringBuffer b = new StringBuffer();
            while (true) {
                int r = rdr.read();
                if (r < 0) {
                    String result = b.length() == 0
                        ? null : b.toString();
                    return result;
                }
                if (r == delim) {
                    return b.toString();
                }
                b.append((char) (r & 0x0000FFFF));
            }
        }
    }

    protected synchronized void discardReader() {
        taskReader = null;
    }

    /**
     * Reads and discards until end of stream, and blocks for as long as the stream stays open.
     */
    protected void consume(InputStream istr)
        throws IOException
    {
        byte[] bytes = new byte[512];
        int count;

        do {
            count = istr.read(bytes);
        }
        while (count >= 0);
    }
}
