package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
   Download an existing stream that is split into segments.
*/
class SegDownloader extends InputStream
{
   private BJProtocolS3 protocol;
   private SegMetadata metadata;
   private InputStream in;

   /**
    * Requires a complete upload whose segment number was already set to 1, as metaDownloadStream
    * does. Opening segment 1 here means a missing first segment fails at construction, not on the
    * first read.
    */
   protected SegDownloader (BJProtocolS3 protocol, SegMetadata metadata)
      throws IOException
   {
      if (!metadata.isComplete())
         throw new S3Exception("Incomplete segmented metadata" +
            ": " + metadata.segLast() + " of " + metadata.segCount());
      if (metadata.segNumber() != 1)
         throw new S3Exception("Incorrect starting segment" +
            ": " + metadata.segNumber() + " of " + metadata.segCount());
      this.protocol = protocol;
      this.metadata = metadata;
      nextStream();
   }

   public String toString()
   {
      return metadata.baseKeyPath();
   }

   /**
      Get the next segmented stream in the sequence.
   */
   private void nextStream ()
      throws IOException
   {
      // The field is cleared before close, so a close that throws still leaves no closed stream
      // behind to read from.
      if (in != null)
      {
         InputStream inWas = in;
         in = null;
         inWas.close();  // and fall into next segment...
      }
      // Past the last segment, in stays null, and read then reports end of stream.
      if (metadata.segNumberIsValid())
      {
         // NB: No attr info is requested for segment files
         String segFile = metadata.segFilename();
         BJLogger.addTrace("SEG", " nextStream(): " + segFile);
         in = protocol.simpleDownloadStream(metadata.s3Dir(), segFile);
         // A null download stream is taken to mean the segment object is absent.
         if (in == null)
            throw new FileNotFoundException(
               "Missing segment: " + segFile + " for: " + metadata.baseKeyPath());
         // Advanced only after the segment opens, so segNumber always names the next segment to
         // fetch.
         metadata.segNext();
      }
   }

   public long skip (long skip) throws IOException
   {
      // Always 0, so callers must read through the data to move forward.
      return 0L;  // skipping is not implemented
   }

   public int available () throws IOException
   {
      // 1 means another segment may still supply data, so callers do not treat a drained segment
      // as the end.
      int moreSegs = metadata.segNumberIsValid() ? 1 : 0;
      if (in == null)
         return moreSegs;  // this might slightly overstate the real availability
      else
      {  // available() for stream may be zero or < real size of segment
         int avail = in.available();
         if (avail > 0)
            return avail;
         return moreSegs;
      }
   }

   // The basic read operations...

   public int read () throws IOException
   {
      // End of one segment only moves on to the next. -1 is returned only after the last segment
      // is drained.
      while (in != null)
      {
         int got = in.read();
         if (got >= 0)
            return got;
         nextStream();
      }
      return -1;
   }

   public int read (byte [] buf) throws IOException
   {
      return read(buf, 0, buf.length);
   }

   public int read (byte [] buf, int offset, int count) throws IOException
   {
      while (in != null)
      {
         int got = in.read(buf, offset, count);
         if (got >= 0)
            return got;
         nextStream();
      }
      return -1;
   }

   // and cleanup in close()...

   public void close () throws IOException
   {
      // Leaves segNumber at zero, so reading again needs a fresh segReset and segNext.
      metadata.segReset();
      if (in != null)
      {
         InputStream inWas = in;
         in = null;
         inWas.close();
      }
   }

}  // end of SegDownloader class
