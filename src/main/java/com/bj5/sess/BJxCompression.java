/*
 * Gzip-compresses or decompresses one input stream into one output stream in 8192-byte chunks,
 * with the direction fixed by the constructor and chosen in runIt. After each chunk the caller's
 * shouldStopThread is polled, and a true answer ends the run early with false. getBytesWritten
 * reports the uncompressed byte count of the last run, or 0 after most errors. A successful run
 * drops both stream references, so each instance serves a single run.
 */
package com.bj5.sess;

import com.bj5.core.BJLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BJxCompression {
  /**
   * Equals 2147483648 bytes; doDecompress keeps a run that fails after writing at least this much
   * output.
   */
  private final static long SIZE_2GB = 2L * 1024 * 1024 * 1024;

  private InputStream ivIn = null;
  private OutputStream ivOut = null;
  private BJPauseStoppable ivCaller = null;
  private boolean ivAmCompressing;
  private long ivBytesWritten;

  public BJxCompression(boolean pCompress, InputStream pIn, OutputStream pOut,
      BJPauseStoppable pCaller) {
    ivIn = pIn;
    ivOut = pOut;
    ivCaller = pCaller;
    ivAmCompressing = pCompress;
  }

  public boolean runIt() {
    if (ivAmCompressing) {
      return doCompress();
    } else {
      return doDecompress();
    }
  }

  private boolean doCompress() {
    int sChunk = 8192;
    GZIPOutputStream lvZipOut = null;
    try {
      // The GZIPOutputStream constructor writes the gzip header to ivOut at once, which is why it
      // can throw.
      lvZipOut = new GZIPOutputStream(ivOut);
    } catch (IOException e) {
      BJLogger.addLine("Error:  BJThrdCompress.doCompress(1) couldn't create output: "
          + e.getMessage());
      return false;
    }
    byte[] buffer = new byte[sChunk];
    try {
      int length;
      ivBytesWritten = 0;
      while ((length = ivIn.read(buffer, 0, sChunk)) != -1) {
        lvZipOut.write(buffer, 0, length);
        // Counts uncompressed input bytes, not compressed output: a 10000-byte input reports 10000
        // whatever size the gzip data ends up.
        ivBytesWritten += length;
        if (ivCaller.shouldStopThread()) {
          closeQuietly(lvZipOut);
          closeQuietly(ivIn);
          return false;
        }
      }
      ivIn.close();
    } catch (IOException e) {
      BJLogger.addLine("Error:  BJThrdCompress.doCompress(2) couldn't compress: "
          + e.getMessage());
      ivBytesWritten = 0;
      closeQuietly(ivIn);
      closeQuietly(lvZipOut);
      closeQuietly(ivOut);
      return false;
    }
    try {
      // Closing the gzip stream writes its trailer and also closes ivOut, so this is the step that
      // completes the output.
      lvZipOut.close();
    } catch (IOException e) {
      BJLogger.addLine("Error:  BJThrdCompress.doCompress(3) IOException: "
          + e.getMessage());
      ivBytesWritten = 0;
      return false;
    }
    ivIn = null;
    ivOut = null;
    lvZipOut = null;
    buffer = null;
    return true;
  }

  private boolean doDecompress() {
    int sChunk = 8192;
    GZIPInputStream zipin = null;
    try {
      // The gzip header is read here, so input that does not start with one fails at construction.
      zipin = new GZIPInputStream(ivIn);
    } catch (IOException e) {
      BJLogger
          .addLine("Error:  BJThrdCompress.doDecompress(1) couldn't create output: ");
      closeQuietly(ivOut);
      return false;
    }
    byte[] buffer = new byte[sChunk];
    try {
      int length;
      ivBytesWritten = 0;
      while ((length = zipin.read(buffer, 0, sChunk)) != -1) {
        ivOut.write(buffer, 0, length);
        ivBytesWritten += length;
        // Stopping closes zipin, which also closes ivIn; the finally block below still flushes and
        // closes ivOut.
        if (ivCaller.shouldStopThread()) {
          closeQuietly(zipin);
          return false;
        }
      }
    } catch (IOException e) {
      /*
       * An error after at least 2GB of output is tolerated;
       * below that the decompression counts as failed.
       */
      if (ivBytesWritten < SIZE_2GB) {
        // For example, an error after 100 MB of output returns false with a count of 0, while one
        // after 3 GB falls through and can still return true.
        BJLogger.addLine("Error:  BJThrdCompress.doDecompress(2) couldn't decompress: ");
        ivBytesWritten = 0;
        return false;
      }
    } finally {
      // Runs on every path through the read loop, including the early returns, so ivOut is always
      // closed once zipin exists.
      try {
        ivOut.flush();
        ivOut.close();
      } catch (IOException eFlush) {
        BJLogger.addLine("BJDeCompression.doDecompress(2.1) exception on flush: "
            + eFlush.getMessage());
      }
    }
    try {
      zipin.close();
    } catch (IOException e) {
      BJLogger.addLine("Error:  BJThrdCompress.doDecompress(3) IOException");
      ivBytesWritten = 0;
      return false;
    }
    ivIn = null;
    ivOut = null;
    zipin = null;
    buffer = null;
    return true;
  }

  /**
   * Accepts null and logs rather than throws a close failure, so cleanup on error paths cannot
   * mask the original outcome.
   */
  private static void closeQuietly(Closeable pStream) {
    if (pStream == null) {
      return;
    }
    try {
      pStream.close();
    } catch (IOException e) {
      BJLogger.addLine("BJxCompression.closeQuietly exception on close: "
          + e.getMessage());
    }
  }

  public long getBytesWritten() {
    return ivBytesWritten;
  }
}
