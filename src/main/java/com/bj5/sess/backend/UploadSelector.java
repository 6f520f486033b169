package com.bj5.sess.backend;

import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.io.IOException;
import java.util.Map;

class UploadSelector
{
   /**
      The maximum segment size this app will ever allow,
      about 2 GB, below the declared limit of 2^31-1.
   */
   private static final long MAX_SEGSIZE = Integer.MAX_VALUE - 16l;
   /** Config property key to SEGMENT size in MB. */
   private static final String OPT_SEGSIZE_KEY = "opt.upload.segment.size";
   /** Config property key to the filename ending of files to segment. */
   private static final String OPT_ENDING_KEY = "opt.upload.segment.ending";

   /** Maximum segment size allowed, in bytes. */
   private long segSize;
   /**
      Lower-cased filename ending: only files with this ending
      are uploaded as segments.
   */
   private String segEnding;

   protected UploadSelector ()
   {
      // The configured value is in MB, from 0 to 2048. For example, 100 gives 104857600 bytes.
      long segSizeValue = BJConfig.getUserOrConfigNumber(
         OPT_SEGSIZE_KEY, 0, 0, 2048).intValue();  // allow up to 2 GB
      // segment size is implemented in units of MB's.
      // BUT: size can be changed to KB units for testing by setting 
      // "test.upload.segment.kb" to "true".
      long unitValue = (1024l * 1024l);  // 1,048,576
      if (BJConstants.getTestBoolean("test.upload.segment.kb"))
      {
         unitValue = 1024l;
      }
      segSizeValue *= unitValue;
      // 0 or 2048 MB (2147483648 bytes) falls back to MAX_SEGSIZE.
      if (segSizeValue <= 0 || segSizeValue > MAX_SEGSIZE)
      {
         segSizeValue = MAX_SEGSIZE;
      }
      segSize = segSizeValue;
      String ending = System.getProperty(OPT_ENDING_KEY, "").trim();
      // An empty ending matches every file name, because endsWith("") is always true.
      segEnding = ending.toLowerCase();
      BJLogger.addTrace("SEGUP", "ending: '" + segEnding
         + "'  segSize: " + segSize + " bytes");
   }

   /**
      Return a Metadata instance for a NEW upload specified.
      Depending on the length and name of this item,
      it may return null instead of a metadata instance.
   */
   protected Metadata getMetadataForUpload (
         String bucket,
         String s3Dir,
         String remoteFile,
         long fileLength,
         Map<String, String> attrMap
      )
      throws IOException
   {
      return sizeSegMetadata(bucket, s3Dir, remoteFile, fileLength, attrMap);
   }

   /**
      Attempt to set up starter meta-data for upload,
      for segmented streams.
      If using this segmented upload is not appropriate,
      null is returned.
   */
   private Metadata sizeSegMetadata (
         String bucket,
         String s3Dir,
         String remoteFile,
         long fileLength,
         Map<String, String> attrMap
      )
      throws IOException
   {
      // Files shorter than one segment never use segments.
      if (fileLength >= segSize)
      {  // size to consider
         BJLogger.addTrace("SEGUP",
            "  seg by size: " + segSize + ", len: " + fileLength + ", " + remoteFile);
         // Matched case-insensitively, since segEnding is already lower-cased.
         if (remoteFile.toLowerCase().endsWith(segEnding))
         {
            SegMetadata segs = new SegMetadata(s3Dir, remoteFile);
            // reset just sets up fields needed for uploader to work.
            segs.resetForUploading(fileLength, segSize);
            // Set after sizing, and stored with the proxy file by SegUploader.
            segs.attributes = attrMap;
            BJLogger.addTrace("SEGUP",
               " next segSize: " + segs.nextUploadSegSize() + ", " + remoteFile);
            return segs;
         }
      }
      return null;
   }

}  // end of UploadSelector class
