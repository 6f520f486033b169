package com.bj5.sess.backend;

import com.amazon.s3.CommonPrefixEntry;
import com.amazon.s3.ListEntry;

import java.util.StringTokenizer;

// Static fields and various convenience functions -- no translation of wildcards
// or other advanced globbing.
class S3Common
{
   public static final String DELIM = "/";

   // Adjusts the entry into a remote file with current remote-dir name extracted.
   static BJBERemoteFile makeRemoteFile
      (  ListEntry   item
      ,  String      prefix
      )
   {
      // Protect against list bugs:
      if (null == item || item.key == null)
         return null;

      // Strip prefix from the key we get:
      String name = nameForKey(item.key, prefix);

      // parent is the dir prefix portion, name only contains leaf/true file portion.
      String parent = prefixPart(name);

      // Strip the parent part from name as well.
      if (parent.length() > 0)
         name = name.substring(parent.length());

      // Key "a/b/c.txt" with prefix "a/" gives name "b/c.txt" and parent "b/". The result is
      // ("a/b/", "c.txt", "b", size, false).
      return new BJBERemoteFile(
         prefixPart(item.key),
         name,
         undelimited(parent),
         item.size,
         false);
   }

   // Adjusts a common-prefix entry into a remote directory. Requires both a prefix
   // for the dir and and an s3Dir context for the item.
   static BJBERemoteFile makeRemoteDir
      (  CommonPrefixEntry    item
      ,  String               prefix
      )
   {
      // A null entry or prefix gives null instead of an item.
      if (null == item || item.prefix == null)
         return null;

      String name = nameForKey(item.prefix, prefix);
      String parent  = prefixPart(name);

      if (parent.length() > 0)
         name = name.substring(parent.length());

      // Directories always have size 0 and the folder flag set.
      return new BJBERemoteFile(
         prefixPart(undelimited(item.prefix)),
         name,
         undelimited(parent),
         0,
         true);
   }

   // Unprefix and zap any trailing delim:
   static String nameForKey(String key, String prefix)
   {
      // A null or empty key is returned unchanged.
      if (key == null || key.length() <= 0)
         return key;

      // Strip prefix from the key we get:
      return undelimited(unprefixed(key, prefix));
   }

   // Leaves the remote-file name with no leading remote-dir name;
   // a key ending in DELIM gives an empty string.
   static String leafPart(String key)
   {
      if (key == null || key.length() <= 0)
         return key;

      int ix = key.lastIndexOf(DELIM);

      if (ix >= 0)
         return key.substring(ix + DELIM.length());
      else
         return key;
   }

   // Trims down to the last two parts, for shorter logging:
   static String keyTail2(String key)
   {
      if (key == null || key.length() <= 0)
         return key;

      StringTokenizer split = new StringTokenizer(key, DELIM);
      // Only the last two non-empty segments are kept, e.g. "x/y/z/f.cap" gives "z/f.cap".
      // StringTokenizer skips empty segments, so "/a" gives "a".
      while (split.countTokens() > 2)
         split.nextToken();

      StringBuffer rebuild = new StringBuffer();
      while (split.hasMoreTokens()) {
         rebuild.append(split.nextToken());
         if (split.hasMoreTokens())
            rebuild.append(DELIM);
      }

      return rebuild.toString();
   }

   private static String unprefixed(String key, String prefix)
   {
      // The key is stripped only when it starts with the prefix; an empty prefix leaves it as is.
      if (prefix.length() > 0 && key.startsWith(prefix))
         return key.substring(prefix.length());
      else
         return key;
   }

   private static String undelimited(String key)
   {
      // Only one trailing delimiter is removed: "a//" becomes "a/".
      if (key.endsWith(DELIM))
         return key.substring(0, key.length() - DELIM.length());
      else
         return key;
   }

   // Returns just the prefix part of the passed-in, including the last
   // slash; empty string if no slash.
   private static String prefixPart(String key)
   {
      if (key.length() > 0) {
         int ix = key.lastIndexOf(DELIM);
         if (ix < 0)
            return "";
         else
            return key.substring(0, ix + DELIM.length());
      }
      else
         return key;
   }

   // Convenience gateway to avoid call-everywhere appending.
   // A null is passed back as null.
   static String delimited(String str)
   {
      if (str == null)
         return str;

      if (str.endsWith(DELIM))
         return str;
      else
         return str + DELIM;
   }

   // One way, creating a key path from a well-formed s3Dir
   // and a well-formed remoteFile name.
   static String keyPath(String s3Dir, String remoteFile)
   {
      return s3Dir + remoteFile;
   }


   // Check must be configurable:
   private static String closeUploadOK =
      "/" + System.getProperty("opt.s3.http.upload.success", "201/204") + "/";

   // Should uploads with this code be deemed successful ?
   // 200 always is; other codes only if listed in the configured value.
   static boolean isUploadOK(int responseCode)
   {
      // 200 is accepted whatever the property says.
      if (responseCode == 200) return true; // === ...always.
      String codeString = "/" + responseCode + "/";
      // Slashes on both sides make the match exact. With the default "/201/204/", code 20 becomes
      // "/20/" and does not match.
      return !( closeUploadOK.indexOf(codeString) < 0 );
   }
}
