package com.bj5.sess.backend;

import com.amazon.s3.ListBucketResponse;
import com.amazon.s3.ListEntry;
import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
   Metadata information for large files represented
   as sequences of 'segment' objects.
*/
final class SegMetadata extends Metadata
{
   /** Prefix for segmented stream files. */
   protected static final String SEGMENT_PREFIX = "*SEG*";

   /**
    * Strips the prefix and everything from the last "*". For example, "*SEG*a*b*2of3" gives "a*b".
    * Returns "" for null, for non-segment names and for names with no closing "*".
    */
   protected static String unsegmentedName (String segName)
   {
      if (segName == null)
         return "";
      if (!segName.startsWith(SEGMENT_PREFIX))
         return "";
      segName = segName.substring(SEGMENT_PREFIX.length());
      int lastMeta = segName.lastIndexOf("*");
      if (lastMeta >= 0)
         return segName.substring(0, lastMeta);
      return "";
   }
   
   /** Suffix of segment indicating 'of' in path. */
   private static final String OF = "of";

   /** Number of segments for this file. */
   private int segCount;
   /** Last segment number completed. */
   private int segLast;
   /** Total length of stored sequence. */
   private long lenStored;

   /**
      Segment number being processed/next to be processed.
      NB: This will be ONE-based value.
   */
   private int segNumber;

   /** Modifier for segment filename. */
   private String ofSegs;

   // For segmented uploading only:

   /** Minimum segment size: shouldn't be smaller than 1 KB. */
   private static final int MIN_SEGSIZE = 1024;
   /** Maximum number of segments able to be uploaded. */
   private static final int MAX_SEGCOUNT = 990;

   /** Maximum size each segmented stream may be. */
   private long segSize;
   /** Total length of file yet to be uploaded. */
   private long fileLength;
   /** Attributes stored with the proxy file of an upload. */
   Map<String, String> attributes;

   /**
      Constructor when initially uploading file.
   */
   SegMetadata (String s3Dir, String baseName)
   {
      super(s3Dir, baseName);
      // segCount is still 0 here, so ofSegs is "of0" until finishSetup recomputes it after
      // resetForUploading.
      ofSegs = OF + segCount;
   }

   /**
      Constructor from stored metadata text: segment count,
      last segment completed and stored length.
   */
   SegMetadata (String s3Dir, String baseName, StringTokenizer parser)
      throws IOException, NoSuchElementException, NumberFormatException
   {
      super(s3Dir, baseName);
      
      // Token order is segment count, last segment completed, stored length.
      segCount = Integer.valueOf(parser.nextToken().trim()); 
      segLast = Integer.valueOf(parser.nextToken().trim()); 
      lenStored = Long.valueOf(parser.nextToken().trim()); 
      finishSetup();
   }

   /**
      Checks for consistency plus, setup up filename specific values.
   */
   private void finishSetup()
      throws S3Exception
   {
      // A sequence needs at least 2 segments. A smaller file is stored as a single object.
      if (segCount < 2)
         throw new S3Exception("Bad seg count: " + segCount);
      if (segLast < 0 || segLast > segCount)
         throw new S3Exception("Bad segLast: " + segLast);
      if (lenStored < 0)
         throw new S3Exception("Bad length: " + lenStored);
      ofSegs = OF + segCount;
      segNumber = 0;  // no segments in progress
   }

   /**
      Return the metadata as a simple ASCII string for storing alongside the
      main part of segmented files.
      Format:
         Seg,ssss,xxx,yyy
            ssss number of segments
            xxx last segment number completed
            yyy length stored
   */
   protected String metadataText ()
   {
      // For example, "Seg,5,3,7500" is 5 segments, 3 completed, 7500 bytes stored.
      return "Seg," +
         segCount + "," +
         segLast() + "," +
         lenStored;
   }

   protected int segCount ()
   {
      return segCount;
   }

   protected int segLast ()
   {
      return segLast;
   }

   protected boolean isComplete ()
   {
      return segLast == segCount;
   }

   /**
      Return the segment number currently being uploaded/downloaded.
      Will be ZERO before first segment will be processed.
      After last segment of sequence, will be one higher than segment count.
   */
   protected int segNumber ()
   {
      return segNumber;
   }

   /** Flip over to the next segment in the sequence. */
   protected void segNext ()
   {
      segNumber++;
   }

   /** Reset segment number for fresh sequence. */
   protected void segReset ()
   {
      segNumber = 0;
   }

   /** Validate segment number is within current segment range. */
   protected boolean segNumberIsValid ()
   {
      // Segment numbers are one-based: valid from 1 through segCount.
      return segNumber > 0 && segNumber <= segCount;
   }

   /** Return appropriate filename for segment currently being processed. */
   protected String segFilename ()
   {
      return segFilename(segNumber());
   }

   /** Return appropriate filename for segment specified. */
   private String segFilename (int segNum)
   {
      StringBuffer build = new StringBuffer();
      // Segment 2 of 5 for "big.dat" is "*SEG*big.dat*2of5". Any out-of-range number gives
      // "*SEG*big.dat*", used as a listing prefix.
      build.append(SEGMENT_PREFIX).append(baseName()).append("*");
      if (segNum > 0 && segNum <= segCount)
      {
         build.append(segNum).append(ofSegs);
      }
      return build.toString();
   }
   
   /**
      Delete the target file and its metadata file, including ALL segment files.

      @return true if any file that was deleted
   */
   protected boolean metaDeleteFile (BJProtocolS3 protocol)
   {
      boolean deleted = false;
      // Runs segments 1 through segCount and leaves segNumber at segCount + 1.
      segReset();
      segNext();
      try
      {  for (; segNumberIsValid(); segNext())
         {
            String segName = segFilename();
            deleted |= metaDelete(protocol, segName);
         }
      }
      finally
      {  deleted |= super.metaDeleteFile(protocol);
      }
      return deleted;
   }

   /**
      Create a stream for download.
      @param protocol used for send/receipt (not a member)
   */
   protected InputStream metaDownloadStream (BJProtocolS3 protocol)
      throws IOException
   {
      // Sets segNumber to 1, which SegDownloader requires.
      segReset();
      segNext();
      return new SegDownloader(protocol, this);
   }

   int metaFileSegs (BJProtocolS3 protocol)
      throws IOException
   {
      BJLogger.addTrace("SEG", " metaFileSegs: " + segCount + ", baseName: " + baseName());
      return segCount;
   }

   /**
      Return the total length the complete file.
      @param protocol used for send/receipt (not a member)
   */
   protected long metaFileSize (BJProtocolS3 protocol)
      throws IOException
   {
      BJLogger.addTrace("SEG", " metaFileSize: " + lenStored + ", baseName: " + baseName());

      // segCount is 0 only on an upload-constructed instance that was never sized.
      if (segCount == 0)
         throw new S3Exception("Invalid segCount: " + segCount);
   
      String markerName = this.segFilename(0);  // returns "*SEG*NAME*"
      String markerPath = keyPath(markerName);

      BJLogger.addTrace("SEGSUM", " markerName " + markerName);

      ListBucketResponse response = protocol.listWithRetries(
         s3Dir(), markerPath, new Integer(segLast() + 2), "/");
      if (response == null)
         throw new S3Exception("Can't get listing from: " + markerPath);
      List<ListEntry> entries = response.entries;
      if (entries == null)
         throw new S3Exception("No listing entries from: " + markerPath);

      BJLogger.addTrace("SEGSUM",
         " " + entries.size() + " entries, truncated " + response.isTruncated);
      long sum = 0l;
      for (Iterator<ListEntry> items = entries.iterator(); items.hasNext();)
      {
         ListEntry entry = items.next();
         String key = entry.key;
         if (key == null)
            continue;
            
         String what = " skip";
         // Counts only keys under the marker path that end in this count's suffix. Segments
         // written for a different count are skipped.
         if (key.startsWith(markerPath) && key.endsWith(ofSegs))
         {
            sum += entry.size;
            what = " keep";
         }
         BJLogger.addTrace("SEGSUM",
            what + ": " + S3Common.leafPart(key) + ", size: " + entry.size);
      }
      
      BJLogger.addTrace("SEGSUM", " sum: " + sum + ", stored: " + lenStored);

      // The listed sum is returned. lenStored is only traced.
      return sum;
   }

   /**
      Create a stream for upload.
      @param protocol used for send/receipt (not a member)
   */
   protected OutputStream metaUploadStream (BJProtocolS3 protocol)
      throws IOException
   {
      // Throws unless resetForUploading set a count of at least 2.
      finishSetup();
      if (segCount > MAX_SEGCOUNT)
         throw new S3Exception("Can't start upload"
            + ": too many segments: " + segCount);
      // Segment lengths must fit an int, because SegUploader splits writes using int counts.
      if (   segSize < MIN_SEGSIZE
         || segSize > Integer.MAX_VALUE)
      {
         throw new S3Exception("Can't start upload"
            + ": segSize is " + segSize);
      }
      if (fileLength <= segSize)
         throw new S3Exception("Can't start upload"
            + ": fileLength is " + fileLength);

      // Progress restarts from zero for a fresh upload.
      segLast = 0;
      lenStored = 0L;
      return new SegUploader(protocol, this);
   }

   /**
      Setup SegMetadata native fields for an upload (only), to know the total length
      and segment size this file requires, and the resulting segment count.
   */
   void resetForUploading (long fileLength, long segSize)
      throws S3Exception
   {
      // Do nothing if metadata already set up
      if (segCount != 0)
         return;

      // set up native fields for an upload (only)
      this.fileLength = 0L;
      // Left zero when bailing, so metaUploadStream later refuses the upload.
      this.segSize = 0L;
      
      // Just bail on invalid stats, leaving native values zero
      if (segSize < MIN_SEGSIZE || segSize > Integer.MAX_VALUE)
         return;
      if (fileLength <= segSize)
         return;  // this is not a seg upload

      // Ceiling division. fileLength 10001 with segSize 3000 gives 4 segments.
      long segs = (fileLength + segSize - 1) / segSize;
      // Spreads bytes evenly instead of full segments plus a small tail: 10001 / 4 = 2500.
      segSize = fileLength / segs;
      // Integer division lost bytes: 4 * 2500 = 10000 < 10001, so segSize becomes 2501.
      if ((segs * segSize < fileLength))
         segSize++;
      if ((segs * segSize < fileLength))
         throw new S3Exception("Miscalculation: "
            + segs + " * " + segSize + " < " + fileLength);
      if (segs >= Integer.MAX_VALUE)
         throw new S3Exception("Too many segments: " + segs);
      segCount = (int)segs;         
      this.fileLength = fileLength;
      this.segSize = segSize;
   }

   /**
      Return the size of the next segment size, ZERO if done.
   */
   long nextUploadSegSize ()
   {
      // With 10001 bytes split as 2501, the segments are 2501, 2501, 2501, then 2498.
      long remainingToUpload = fileLength - lenStored;
      if (remainingToUpload <= 0)
         return 0;
      if (remainingToUpload > segSize)  // this is not yet the last stream
         return segSize;
      return remainingToUpload;  // or less on last
   }

   /**
      Update metadata, given the updated result of an upload.
      @param segLen the length of the segment just uploaded
   */
   void reviseAfterUpload (long segLen)
   {
      // The first call comes with segNumber 0 and length 0, which records segLast 0 before any
      // segment exists.
      if (segLen >= 0 && segNumber <= segCount)
      {  lenStored += segLen;
         segLast = segNumber;
      }
   }

}  // end of SegMetadata class
