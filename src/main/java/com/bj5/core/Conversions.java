package com.bj5.core;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.bouncycastle.util.encoders.Hex;

/********************************************************************************************************************** 
 * Conversions container class some self-descibing conversion methods.
 */ 
public class Conversions {

  /**
  Given one value containing tokens delimited by any of the characters in delims, return a sorted Set<String> of the values.
  Returns null if delimitedValues is null.
  */
  public static Set<String> asSet(String delimitedValues, String delims) { 
    // A null input gives null, but an empty string or one holding only delimiters gives an empty
    // set.
    if(delimitedValues == null) return null;
    StringTokenizer parser = new StringTokenizer(delimitedValues, delims);
    // TreeSet drops duplicates and keeps natural string order, so "b,a,b" with delims "," yields
    // [a, b].
    Set<String> valueSet = new TreeSet<String>();
    while(parser.hasMoreTokens()) { String value = parser.nextToken();
      if(value != null) valueSet.add(value); }
    
    return valueSet;
  }

  
  /**
  decode object expected to be Boolean 
  */
  public static boolean decodeBooleanValue(Object value, boolean fallback) {
    if(value == null) return fallback;
    if(value instanceof Boolean) return (Boolean)value;
    // Other types go through toString(), so Integer 5 and the text "5" both decode as true.
    Boolean asBoolean = decodeBoolean(value.toString());
    if(asBoolean == null) return fallback;
    return asBoolean.booleanValue();
  }

  public static Boolean decodeBoolean(String str) {
    if(str == null || str.length() == 0) return null;
    // Numeric text is tried before the words, so any nonzero integer is true and "0" is false;
    // "0.5" is neither a number nor a word here and gives null.
    Number num = decodeNumberOrString(str);
    if(num != null) return (num.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
    return decodeSimpleBoolean(str);
  }
  
  private static Boolean decodeSimpleBoolean(String str) {
    if("true".equalsIgnoreCase(str)) return Boolean.TRUE;
    if("false".equalsIgnoreCase(str)) return Boolean.FALSE;
    return null; // unknown value.
    }
  


  /**
  Given an Number Object, or any available String value, bifurcate along numeric/non-numeric lines yield Number representing numeric or null for non-numeric value.
  */
  public static Number decodeNumberOrString(Object value) {
    if(value == null) return null;
    if(value instanceof Number) return (Number)value;
    try {
      // Trimmed so " 42 " parses; only int-range integers decode, so "3.0" or "99999999999" give
      // null.
      return Integer.valueOf(value.toString().trim());
      }
    catch(Exception failure) {
      return null;
      }
    }


  /* ------------------------------------------------------------------------------------------------------------------------ 
  Given a number made of three parts in the given base, encode it as the parts joined by delim (most significant first).
  */
  public static String encodeDelimitedVersion(long num, int multiplier, String delim) {
    // Example: num 100502 with multiplier 100 and delim "." gives low 2, mid 5, top 10, so
    // "10.5.2". The top part is not reduced and may exceed the multiplier.
    int low = (int)(num % multiplier);
    num /= multiplier;
    int mid = (int)(num % multiplier);
    num /= multiplier;
    return "" + num + delim + mid + delim + low;
    }


  /* ------------------------------------------------------------------------------------------------------------------------ 
  Given delimited version-digits and a base they use, return their collective value as a long.
  Missing or non-numeric parts count as 0.
  */
  public static long decodeDelimitedVersion(String version, int digitCount, int base) {
    int nextDigit;
    String delims="._-";
    // Parts may be separated by any of '.', '_' or '-'.
    StringTokenizer parser = new StringTokenizer(version, delims);
    long num = 0;
    while(digitCount > 0) {
      nextDigit = 0;
      if(parser.hasMoreTokens())
        try { nextDigit = Integer.parseInt(parser.nextToken()); } catch(Exception ignore) { }
      digitCount--;
      // Example: "10.5.2" with digitCount 3 and base 100 gives (10*100 + 5)*100 + 2 = 100502;
      // "10.5" gives 100500. Tokens past digitCount are ignored, and a non-numeric token still
      // uses up its position as 0.
      num = num*base + nextDigit;
      }
    return num;
    }

  



  
  /* ------------------------------------------------------------------------------------------------------------------------ 
  Convert the given string into an external form as text containing only 7-bit-ascii characters.
  Return result
  */
  public static String visible(String text) { return visible(text, false); }
  
  public static String visible(String text, boolean showSpecialTokens) {
    StringBuilder build = new StringBuilder(text.length());
    for(int i=0; i<text.length(); i++) {
      int each = text.charAt(i);
      if(showSpecialTokens && each == ' ') { build.append("_"); }
      else if (each < 32 || each >= 127) {
        build.append("\\u").append(hex(each, 4));
        }
      else {
        build.append((char)each);
        if(each == '\\') build.append((char)each);
        }
      }
    return build.toString();
    }
    
  
  /**
  @return the hex-digits (4-bits-per-char) of the the given value, in big-endian (most significant digits first).
    A prefix of "0x" is not prepended.
  */
  public static char[] hex(int value, int digitCount) {
    char[] digits = new char[digitCount];
    int digit = digits.length;
    // Digits fill from the right and bits beyond digitCount are dropped: hex(0x1F, 4) is "001F",
    // hex(0x12345, 4) is "2345".
    while(--digit >= 0) { digits[digit] = "0123456789ABCDEF".charAt(value & 0x0F); value >>>= 4; }
    return digits;
    }
  

  public static byte[] hexDecode(String hexStr) {
    return Hex.decode(hexStr);
  }

  
  public static String hexEncode(byte[] bytes) {
    try {
      // Hex.encode emits only ASCII hex digits, so the UTF-8 decode maps one byte to one char; any
      // failure gives null.
      return new String(Hex.encode(bytes), "UTF-8");
    } catch (Exception ignore) {
      return null;
    }
  }

  

  /* ============================================================================================================================= 
  * dict-format helpers. */

  public static short extractShortFromDictObj(Object pObj) {
    // -1 marks a missing or non-Number value (null included), which cannot be told apart from a
    // stored -1.
    short value = -1;
    if (pObj instanceof Number) {
      Number tNum = (Number)pObj;
      // shortValue() narrows by truncation, e.g. 70000 becomes 4464.
      value = tNum.shortValue();
    }
    return value;
  }
  
  public static int extractIntFromDictObj(Object pObj) {
    int value = -1;
    if (pObj instanceof Number) {
      Number tNum = (Number)pObj;
      value = tNum.intValue();
    }
    return value;
  }
  
  public static long extractLongFromDictObj(Object pObj) {
    long value = -1;
    if (pObj instanceof Number) {
      Number tNum = (Number)pObj;
      value = tNum.longValue();
    }
    return value;
  }
  
  public static boolean extractBoolFromDictObj(Object pObj) {
    boolean value = false;
    if (pObj instanceof Number) {
      Number tNum = (Number)pObj;
      // Only a value whose intValue() is exactly 1 counts as true, so 2 is false here, unlike
      // decodeBoolean.
      value = (tNum.intValue() == 1);
    }else if (pObj instanceof Boolean) {
      value = ((Boolean)pObj).booleanValue();
    }
    return value;
  }
  

}
