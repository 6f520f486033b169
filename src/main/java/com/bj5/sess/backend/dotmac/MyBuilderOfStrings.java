/*
 * Collects listing entries as plain name strings, kept in arrival order and copied out by
 * getStrings.
 */
package com.bj5.sess.backend.dotmac;

import java.util.Iterator;

class MyBuilderOfStrings extends MyBuilder
{
  protected MyBuilderOfStrings(String stripPrefix) { super(stripPrefix); }
  protected String[] getStrings()
  {
    String[] strings = new String[size()];
    Iterator items = items();
    for (int i=0; i < strings.length; i++)
      strings[i] = items.next().toString();
    return strings;
  }
  protected void addHref(String href, long legacyLen)
  {
    String str = Path.stripTrailingSlashes(unprefixed(href, behead));
    str = urlDecode(str);
    // An href equal to the prefix ends up empty and is skipped.
    if (str.length() != 0) keep(str);
  }
}
