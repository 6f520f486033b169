package com.bj5.core;

import java.util.BitSet;

/********************************************************************************************************************** 

Utility methods for working with path strings: URL escaping, canonicalizing, and slash handling.

*/
public class PathUtil {
    
  

  /** For URL work: characters you don't need to escape: letters, digits, and "*-._/".
  */
  private static BitSet unescaped; static {
    // Bit indexes are byte values 0..255; every clear bit is percent-encoded.
    BitSet bits = new BitSet(256); // initialized to 0's
    for(int c='0'; c <= '9'; c++) bits.set(c);
    for(int c='A'; c <= 'Z'; c++) bits.set(c);
    for(int c='a'; c <= 'z'; c++) bits.set(c);
    bits.set('*');
    bits.set('-'); bits.set('.'); bits.set('_');
    bits.set('/');
    unescaped = bits;
    }

  
  public static void escapePath(StringBuffer building, String path) {
  // For URL work: append escaped version of path to string.
    if(path == null || path.length() == 0) return;
    
    byte[] bytes = null;
    // Escaping works on UTF-8 bytes, so "a b" becomes "a%20b" and 'é' becomes "%C3%A9".
    try { bytes = path.getBytes("UTF8"); } catch (Exception why) {
      IllegalArgumentException illegal = new IllegalArgumentException("Bad string: " + path);
      illegal.initCause(why); throw illegal;
      }

    String hex = "0123456789ABCDEF";
    for(int i=0; i<bytes.length; i++) {
      int c = 0xFF & bytes[i]; // NOT char cast since it must be zero-extended, not sign-extended.
      if(unescaped.get(c))
        building.append((char)c);
      else {
        building.append('%');
        building.append(hex.charAt(c >>> 4));
        building.append(hex.charAt(c & 0x0F));
        }
      }
    } // escapePath


    
  
  
  // ====================================================================  
  //---------------------------------------------------------------------------------------------------------------------
  // General path helpers:
  // (All of these destroy buf in-place, they do not create a new version.)
  

  /** Only canonicalize path in string representation: removes "/./" segments and collapses "//".*/
  public static void canonicalize(StringBuffer buf) {
    int slash = 0;
    // Deleting two chars leaves the first slash, and the index is not advanced so runs collapse:
    // "/a/././b" becomes "/a/b". A trailing "/." and ".." segments are left alone.
    while((slash = buf.indexOf("/./", slash)) >= 0) {
      buf.deleteCharAt(slash);
      buf.deleteCharAt(slash);
      }
  
    slash = 0;
    // Staying at the same index folds longer runs, "a///b" to "a/b"; a scheme's "//" is folded
    // too.
    while((slash = buf.indexOf("//", slash)) >= 0) {
      buf.deleteCharAt(slash);
      }
    } // canonicalize
  
  
  public static void stripLeadingSlashes(StringBuffer buf) {
  // Chomp leading slashes off resource-path (if any).
    if(buf == null) return;
    while(buf.length() != 0 && buf.charAt(0) == '/')
      buf.deleteCharAt(0);
    } //stripLeadingSlashes
  
  
  public static void stripTrailingSlashes(StringBuffer buf) {
  // Chomp trailing slashes off resource-path (if any), but never the first character.
    if(buf == null || buf.length() == 0) return;
    while(true) {
      int i = buf.length() - 1;
      // i > 0 keeps a lone "/" rather than emptying the buffer.
      if(i > 0 && buf.charAt(i) == '/')
        buf.deleteCharAt(i);
      else
        break;
      }
    } //stripTrailingSlashes
  
  
  /** Returns String version of canonicalize(buf) after trailing slashes have been chomped. */
  public static String canonicalStripped(String str) {
    if(str == null) return str;
    StringBuffer buf = new StringBuffer(str);
    canonicalize(buf);
    stripTrailingSlashes(buf);
    return buf.toString();
    }

    
  public static String canonicalUnslashed(String str) {
  // Canonicalize path, stripped of leading and trailing slashes
    if(str == null || str.length() == 0) return str;
    StringBuffer buf = new StringBuffer(str.length() + 2);
    // Wrapping in slashes lets canonicalize remove a leading "./" or trailing "/.": "./a" becomes
    // "/./a/", then "/a/", then "a".
    buf.append("/").append(str).append("/");
    canonicalize(buf);
    stripLeadingSlashes(buf);
    stripTrailingSlashes(buf);
    return buf.toString();
    }
  
  
  public static String stripTrailingSlashes(String str) {
    // Without a trailing slash the same String is returned unchanged.
    if(str == null || !str.endsWith("/")) return str;
    StringBuffer buf = new StringBuffer(str);
    stripTrailingSlashes(buf);
    return buf.toString();
    }
    
	  
  /** Return parent of given resource-path.*/
  public static String parentPath(String pathname) {
    if(pathname == null || pathname.length() == 0) return pathname;
    pathname = stripTrailingSlashes(pathname);
    int slash = pathname.lastIndexOf('/');
    if(slash < 0) return ""; // parent of "foo" is ""
    // "a/b/" gives "a", while "/foo" and "/" both give "".
    return pathname.substring(0,slash);
    }

  }
