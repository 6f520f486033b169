package com.bj5.sess.backend.dotmac;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects entries from PROPFIND hrefs after stripping behead; subclasses choose what each entry
 * holds.
 */
abstract class MyBuilder
{
  // the uriPrefix we'll try to strip off of every pathname
  //
  // WARNING -- MUST BE URLDecoded and CANONICALIZED!!
  protected String behead;
  protected ArrayList kept;

  // subclass adds this ref to kept array
  protected abstract void addHref(String href, long size);
  
  protected MyBuilder(String beheadPrefix)
  {
    behead = beheadPrefix;
    kept = new ArrayList();
  }
    // keep this item unless it's null
  protected void keep(Object toKeep)
  {
    // Null is dropped silently.
    if (toKeep != null) kept.add(toKeep);
  }
  protected int size() { return kept.size(); }
  protected Iterator items() { return kept.iterator(); }

  // return remaining string if it starts with remove otherwise
  // return string unchanged and no throw
  protected String unprefixed(String str, String prefix)
  {
    // A null or empty prefix leaves str unchanged.
    if (prefix == null || prefix.length() == 0)
      return str;
    else if (str.startsWith(prefix))
      return str.substring(prefix.length());
    else
      return str;
  }
  // decode a URL-encoded pathname, empty if the encoding isn't supported
  protected String urlDecode(String str)
  {
    if (str == null || str.length() == 0) return str;
    try {
      // URLDecoder also turns "+" into a space. On failure "" is returned, and callers skip empty
      // names.
      return URLDecoder.decode(str, "UTF8");
    } catch (UnsupportedEncodingException caught) { return ""; }
  }
}
