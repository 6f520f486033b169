package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.StringTokenizer;

// Metadata for each base file. Covers all the different
// extended variations.
class Metadata
{
   // The character used so that metadata files appear above the normal
   // files in directory listings:
   protected static final String META          = "*";
   /**
    * A metadata file's name is this prefix plus the base name, e.g. "*-*-*a.cap".
    */
   protected static final String METADATA_PREFIX = "*-*-*";
   private static final int META_PREFIX_LEN = METADATA_PREFIX.length();

   // Delimits values:
   protected static final String META_DELIM    = ",";

   // The current list of types that require segment caches:
   protected static final String TYPE_SEG   = "Seg";

   // True if the passed-in name might be a metadata file.
   protected static boolean isMetaName(String name)
   {
      // The name must be strictly longer than the 5-char prefix, so "*-*-*" alone is not a meta
      // name. Only positions 0 and 4 are compared against '*'.
      if (name != null && name.length() > META_PREFIX_LEN) {
         final char metaChar = META.charAt(0);
         if (name.charAt(0) == metaChar && name.charAt(4) == metaChar)
            return true;
      }

      return false;
   }

   // Converts from a byte-form for metadata to a char-form (7-bit only):
   protected static String metadataAsString(byte [] metadata)
   {
      if (null == metadata)
         return null;

      // The output has one char per byte. Each byte keeps only its low 7 bits, e.g. 0xC1 becomes
      // 'A' (0x41).
      char [] asString = new char[metadata.length]; 

      for (int ix = 0; ix < metadata.length; ix += 1)
         asString[ix] = (char) ( metadata[ix] & 0x7f );
         
      return new String(asString);
   }

   // ...and vice versa:
   protected static byte [] metadataAsBytes(String metadata)
   {
      if (null == metadata)
         return null;

      byte [] asBytes = new byte[metadata.length()]; 

      // Chars above 0x7F lose their high bits, e.g. 'é' (0xE9) becomes 'i' (0x69), so the round
      // trip is exact only for ASCII.
      for (int ix = 0; ix < asBytes.length; ix += 1)
         asBytes[ix] = (byte) ( metadata.charAt(ix) & 0x7f );
         
      return asBytes;
   }

   // Pulls in entire thing as string; null if it can't be read.
   protected static String loadMetadataText
      (  BJProtocolS3         protocol
      ,  String               s3Dir
      ,  String               remoteFile
      )
   {
      final String keyPath = 
         S3Common.keyPath(s3Dir, metadataFilename(remoteFile));

      // Any read failure is reported as null, not only a missing resource.
      try {
         return metadataAsString(protocol.readResource(keyPath));
      }

      // Non-existent resource
      catch (Exception ignored) {
         return null;
      }
   }

   // Factory:
   protected static Metadata makeMetadataFromText
      (  String   metadataText
      ,  String   s3Dir
      ,  String   baseName
      )
   throws IOException
   {
      if (null == metadataText || 0 == metadataText.length())
         throw new S3Exception(
            "Empty metadata for: " + S3Common.keyPath(s3Dir, baseName));

      StringTokenizer parser  = metadataParser(metadataText);
      // The first comma-separated token selects the type. Text made only of commas has no token
      // and makes nextToken throw NoSuchElementException.
      String          type    = parser.nextToken();

      // Segmented files:
      if (type.equals(TYPE_SEG))
         return new SegMetadata(s3Dir, baseName, parser);

      // For non-Seg types the whole text, type token included, is kept as the raw text.
      return new Metadata(s3Dir, baseName, metadataText);
   }

   protected static String metadataFilename(String basename)
   {
      return METADATA_PREFIX + basename;
   }

   private static StringTokenizer metadataParser(String metadata)
   {
      return new StringTokenizer(metadata, META_DELIM);
   }

   // * * Instance Section * *

   private final String s3Dir; // Never empty.
   private final String baseName;
   private String  rawText;

   // The default is to have no metadata for a file:
   protected Metadata
      (  String               s3Dir
      ,  String               baseName
      )
   throws IllegalArgumentException
   {
      // "?" is the raw text for a file with no stored metadata.
      this(s3Dir, baseName, "?");
   }   

   // Keeps the raw metadata text as-is:
   private Metadata
      (  String               s3Dir
      ,  String               baseName
      ,  String               rawMetatext
      )
   throws IllegalArgumentException
   {
      this.s3Dir       = s3Dir;
      this.baseName    = baseName;
      this.rawText     = rawMetatext;

      // Both constructors end here, so no instance exists with a null or empty dir or base name.
      checkNames();
   }

   private void checkNames()
   throws IllegalArgumentException
   {
      if (s3Dir != null && s3Dir.length() != 0) {}
      else throw new IllegalArgumentException("Bad s3Dir: " + s3Dir);

      if (baseName != null && baseName.length() != 0) {}
      else throw new IllegalArgumentException("Bad base name: " + baseName);
   } 

   // Used for debugging -- supplies just the meta-data:
   public String toString()
   { return metadataText(); }
   
   // Derived class override:
   protected byte [] metadataBytes()
   { return metadataAsBytes(metadataText()); }

   // Derived class override:
   protected String metadataText()
   { return rawText; }
      
   // Carrier:
   protected String s3Dir()
   { return s3Dir; }
   protected String baseName()
   { return baseName; }
   protected String metadataName()
   { return metadataFilename(baseName()); }
 
   // Utility to get the full path:
   protected String keyPath(String itemName)
   { return S3Common.keyPath(s3Dir(), itemName); }
   protected String baseKeyPath()
   { return keyPath(baseName()); }

   // File IO sections.
   // Deletes one named item in this dir:
   protected boolean metaDelete(BJProtocolS3 protocol, String name)
   {
      BJLogger.addTrace("SEG", " metaDelete: " + S3Common.keyTail2(keyPath(name)));
      return protocol.simpleDeleteFile(s3Dir(), name);
   }
   protected boolean metaDeleteFile(BJProtocolS3 protocol)
   {
      boolean deleted = false;
      // The finally makes sure the base file delete is attempted even if the metadata delete
      // throws. The result is true if either delete reported true.
      try { deleted = metaDelete(protocol, metadataName()); }
      finally { deleted |= metaDelete(protocol, baseName()); }

      return deleted;
   }

   // By Def, nothing, but with sane semantics:
   protected InputStream metaDownloadStream
      (  BJProtocolS3         protocol
      )
   throws IOException
   {
      // The base class cannot download; a subclass has to override this.
      throw new S3Exception("Unextended Metadata for: " + baseKeyPath());
   }

   int metaFileSegs
      (  BJProtocolS3         protocol
      )
   throws IOException
   {
      // Plain metadata reports zero segments rather than throwing.
      return 0;
   }

   protected long metaFileSize
      (  BJProtocolS3         protocol
      )
   throws IOException
   {
      throw new S3Exception("Unextended Metadata for: " + baseKeyPath());
   }

   protected OutputStream metaUploadStream
      (  BJProtocolS3         protocol
      )
   throws IOException
   {
      throw new S3Exception("Unextended Metadata for: " + baseKeyPath());
   }
}
