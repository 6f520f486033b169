package com.bj5.core.commdb;

import com.bj5.core.Conversions;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

class XLoneUtil
  {
  /** Same as csvAsSet(); the returned Set is not wrapped as unmodifiable. */
  static Set<String> csvAsImmutableSet(String delimitedValues)
    {
    return csvAsSet(delimitedValues);
    }

  /** Return a Set of the String values in a string delimited by commas and/or spaces. */
  static Set<String> csvAsSet(String delimitedValues)
    {
    return Conversions.asSet(delimitedValues, ", ");
    }

  /** Return at most max leftmost characters of string, or string. A null argument
   * or insufficiently long string is returned unchanged. */
  static String clip(String str, int max)
    {
    // When str is longer than max, max must be non-negative or substring throws.
    if (str == null || str.length() <= max)
      return str;
    return str.substring(0, max);
    }

  /** Return URLEncoder.encode(str, "UTF-8"), or onException if an Exception occurs. */
  static String encode(String value, String onException)
    {
    try
      {
      // Spaces become '+' and '/' becomes "%2F", so encoded values cannot add path segments. A
      // null value also ends in onException.
      return URLEncoder.encode(value, "UTF-8");
      }
    catch (Exception e)
      {
      return onException;
      }
    }

  static Map<String, String> pairAsMap(String key, String value)
    {
    // Callers get null instead of a map when either part is null. The returned map is immutable.
    return ((key == null) || (value == null)) ? null : Collections.singletonMap(key, value);
    }

  }
