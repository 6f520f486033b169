package com.bj5.sess.backend;

import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

// A global store for faking the uploads of the caps and BJezcs, keeping their
// contents in memory instead of on the server -- useful for debugging purposes.
class FakeStorage
{
   // Uniquely accessible.
   private static FakeStorage singleton = new FakeStorage();

   // True if we are fake-s3-ing:
   protected static boolean shouldBeFaked(String s3Dir, String remoteFile)
   {
      // The singleton is built when the class loads, so both test flags are read once and later
      // changes to them are not seen.
      return singleton.shouldAccept(s3Dir, remoteFile);
   }

   // Rewrites the OutputStream semantics for an upload:
   protected static OutputStream fakeUpload
      (  String s3Dir
      ,  String remoteFile
      ,  long   fileLength
      )
   throws IOException
   {
      // The key is the plain concatenation of dir and file name, so the dir must already end with
      // the delimiter.
      return singleton.itemNew(fileLength, S3Common.keyPath(s3Dir, remoteFile));
   }

   // The size is re-routed through a cache of faked items:
   protected static long fakeSize(String s3Dir, String remoteFile)
   {
      return singleton.itemSize(S3Common.keyPath(s3Dir, remoteFile));
   }

   // Fake deletes by removing from the cache.
   protected static boolean fakeDelete(String s3Dir, String remoteFile)
   {
      return singleton.itemDelete(S3Common.keyPath(s3Dir, remoteFile));
   }

   // * * Instance Section  * *

   // True if we actually fake-upload-and-get:
   private final boolean isFaking = 
      BJConstants.getTestBoolean("test.s3.uploads.fake");

   // True if we log everything:
   private final boolean isVerbose = !
      BJConstants.getTestBoolean("test.s3.uploads.fake.silent");

   // Singleton. 
   private FakeStorage() {}

   // True if the named file is to be faked:
   private boolean shouldAccept(String s3Dir, String remoteFile)
   {
      // Nothing if we're not faking.
      if (!isFaking) return false;

      // Metadata files are never faked:
      String name = remoteFile.toLowerCase();
      // The metadata check runs on the lowercased name; '*' is unaffected by lowercasing.
      if (Metadata.isMetaName(name))
         return false;

      // Accept:
      if (name.endsWith(".bjezc"))  return true;
      // Matching is on the lowercased name, so ".CAP" and ".Bjezc" files are faked as well.
      if (name.endsWith(".cap"))    return true;

      return false;
   }

   // We always re-route new names to our "internal filesystem.":
   private synchronized OutputStream itemNew
      ( long   fileLength
      , String keyPath )
   throws IOException
   {
      // Whatever size we nominally say we have:
      log("  FAKED new: " + fileLength + " - " + S3Common.keyTail2(keyPath));

      // Here is where we test the upload of a confine -- fails.
      if (keyPath.endsWith("/c0000.cap"))
         throw new S3Exception("Can't fake or allow upload of: " + keyPath);

      // Introduce a 5sec delay whenever the store is empty:
      if (storage.isEmpty()) {
         // The sleep runs while holding this instance's lock, so every other synchronized call
         // waits out the full delay. An interrupt only cuts the delay short.
         long millis = 5000;
         log("  FAKED delay: " + millis);
         try { Thread.sleep(millis); }
         catch (InterruptedException ignored) {}
      }

      // Sort of a hack: Delete when a confine is being written:
      if (keyPath.endsWith(".cap")) {
         // This line is logged even when the silent flag is set. The clear comes before the put,
         // so after a .cap upload the store holds only that cap.
         BJLogger.addLine(
            "  FAKED clear: " + storage.size() + " items, on " + keyPath);
         storage.clear();
      }

      // A second upload to the same key replaces the earlier entry.
      FakeOutputStream handled = new FakeOutputStream(keyPath);

      // Item goes into map, not into stream, of course: 
      storage.put(keyPath, handled);

      return handled;
   }

   private HashMap<String, FakeOutputStream>
      storage = new HashMap<String, FakeOutputStream>();

   // For file-size queries:
   private long itemSize(String keyPath)
   {
      // Whatever:
      long len = lengthFor(keyPath);
      // Only the lookup is synchronized; logging happens outside the lock.
      log("  FAKED siz: " + len + " - " + S3Common.keyTail2(keyPath));
      return len;
   }

   // Lookup:
   private synchronized long lengthFor(String keyPath)
   {
      FakeOutputStream got = storage.get(keyPath);
      // -1 means nothing has been stored under this key.
      if (got != null)
         return got.length();

      // No such : /
      return -1;
   }

   // For file-deletes: removes the faked item from the map.
   private synchronized boolean itemDelete(String keyPath)
   {
      // Deletions are easy:
      log("  FAKED del: " + S3Common.keyTail2(keyPath));
      // Removing an absent key does nothing, so this always reports true.
      storage.remove(keyPath);

      return true;
   }

   // Logs only when verbose:
   private void log(String lineToLog)
   {
      if (isVerbose) BJLogger.addLine(lineToLog);
   }
}
