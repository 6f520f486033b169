package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
   Upload a large input stream as a sequence
   of 'segment' objects, with an empty proxy file
   and a metadata file describing the progress.
*/
class SegUploader extends OutputStream implements BJSegInfo
{
   /** Number of times to try a store action. */
   private static int METADATA_RETRIES = 3;

   /** Use only for storing and uploading actions. */
   private BJProtocolS3 protocol;
   /** Metadata current use refers to. */
   private SegMetadata metadata;
   /** Output stream for current segment being uploaded. */
   private S3XOutputStream out;
   /**
      Keep handy track of whether stream is closed, as if it is, stream operations
      can behave 'idempotently' returning quickly without doing anything else.
   */
   private boolean isClosed;

   /**
      Create a stream for uploading segmented files.
      NOTE THAT this assumes that the total number of segments is KNOWN.
      @param protocol used for send/receipt (not a member)
   */
   protected SegUploader (
      BJProtocolS3 protocol,
      SegMetadata metadata
   ) throws IOException
   {
      // The metadata must already be sized by resetForUploading and not yet complete.
      if (metadata.segCount() == 0)
         throw new S3Exception("Can't start upload"
            + ": segCount is " + metadata.segCount());
      if (metadata.isComplete())
         throw new S3Exception("Can't start upload"
            + ": metadata is already complete");
      
      this.protocol = protocol;
      this.metadata = metadata;
      
      // needStream then stores the proxy and the initial metadata, and opens segment 1.
      metadata.segReset();
      needStream();
   }

   public String toString()
   {
      return metadata.baseKeyPath();
   }

   @Override
   public boolean isSegmented ()
   {
      return true;
   }

   /**
      Store passed byte array under the given name, with retries.
   */
   private void store (byte [] bytes, String name, Map<String, String> attrs)
      throws IOException
   {  // diagnostic trace only
      if (BJLogger.willTrace("SEG"))
      {
         String text = "";
         if (bytes.length > 0 && bytes.length <= 45)
            text = Metadata.metadataAsString(bytes);
         else
            text = "" + bytes.length + " bytes of metadata";
         BJLogger.addTrace("SEG", " store(): "
            + name + " - " + text);
      }
      protocol.storeWithRetries(
         METADATA_RETRIES, bytes, metadata.s3Dir(), name, attrs);
   }

   /**
      Store the current metadata information in its metadata file.
   */
   private void storeMetadata ()
      throws IOException
   {
      store(metadata.metadataBytes(), metadata.metadataName(), null);
   }

   /**
      Only starts a new segment if the previous one was full.

      Create a new segmented stream to the appropriate segment file.
      If this is the first, also stores the initial empty PROXY file.
   */
   private void needStream ()
      throws IOException
   {
      // Don't do anything if stream closed
      if (isClosed)
         return;
      
      // segNumber is 0 only before the first segment, so the empty proxy with the attributes is
      // stored once.
      if (metadata.segNumber() == 0)
      {  // on first call, create the proxy containing attributes
         store(new byte[]{}, metadata.baseName(), metadata.attributes);
      }
      int wasWritten = 0;
      S3XOutputStream curOut = out;
      if (curOut != null)
      {
         // A new segment is opened only after the current one is filled to its declared length.
         if (curOut.remaining() > 0)
            return;
         out = null;
         wasWritten = curOut.written();
         curOut.close();
      }
      // Reached after the last segment is recorded, leaving segNumber past segCount. Later calls
      // do nothing.
      if (wasWritten == 0 && metadata.isComplete())
      {  // Done
         return;
      }
      // Metadata is stored after every segment, so it always records the progress made so far.
      metadata.reviseAfterUpload(wasWritten);
      storeMetadata();
      metadata.segNext();
      if (metadata.segNumberIsValid())
      {
         long segLength = metadata.nextUploadSegSize();
         BJLogger.addTrace("SEG", " needStream() " + "segLen: " + segLength
            + " on: " + metadata.segFilename());
         if (segLength <= 0)
            throw new S3Exception("Unexpected segLength " + segLength
               + " at seg: " + metadata.segNumber()
               + " for: " + metadata.baseKeyPath());
         // No attributes are passed for each segment
         out = protocol.simpleUploadStream(
            metadata.s3Dir(), metadata.segFilename(), segLength, null);
      }
   }

   /**
    * Throws once every segment is written, meaning more bytes arrived than fileLength.
    */
   private S3XOutputStream needValidStream ()
      throws IOException
   {
      needStream();
      if (out != null)
         return out;
      throw new S3Exception("Stream exhausted for: " + metadata.baseKeyPath());
   }

   // The basic write operations...

   public void write (int aByte)
      throws IOException
   {
      needValidStream().write(aByte);
   }

   public void write (byte [] buf)
      throws IOException
   {
      write(buf, 0, buf.length);
   }
      
   public void write (byte [] buf, int offset, int count)
      throws IOException
   {
      if (count == 0)
         return;
      S3XOutputStream stream = needValidStream();
      // Data crossing a segment boundary is split. Each recursion fills one segment and moves to
      // the next.
      if (count <= stream.remaining())
         stream.write(buf, offset, count);
      else
      {  // too much data to fit in current stream: write what we can
         int count1 = stream.remaining();
         stream.write(buf, offset, count1);
         // ... and start recursion to start next segment
         offset += count1;
         count -= count1;
         write(buf, offset, count);
      }
   }

   public void flush ()
      throws IOException
   {
      // May close a just-filled segment and open the next, or complete the upload after the final
      // byte.
      needStream();
      if (out != null)
         out.flush();
   }
   
   public void close ()
      throws IOException
   {  // close output stream - AND FINISH UPLOAD
      if (isClosed)
         return;  // if already closed, don't do anything
      try
      {  flush();
      }
      finally
      {  isClosed = true;
      }
      // An open stream means the last segment was not filled, so fewer than fileLength bytes were
      // written.
      if (out != null)
      {
         String msg = "Stream not finished: " + out;
         try
         {  out.close();
         }
         finally
         {  out = null;
         }
         throw new S3Exception(msg);
      }
      if (!metadata.isComplete())
         throw new S3Exception("Incomplete segmented upload"
            + " on:" + metadata.segLast() + " of " + metadata.segCount());
   }

}  // end of SegUploader class
