package com.bj5.sess.backend.dotmac;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.PublicRemoteFile;

// keeps remote file items with size and folder flag, not just names
class MyBuilderExtra extends MyBuilder
{
  protected MyBuilderExtra(String stripPrefix) { super(stripPrefix); }
  
  protected void addHref(String href, long len)
  {
    BJLogger.addTrace("builder.href", "" + href);
    
    // behead is stripped before decoding, so it must match the raw href.
    String name = Path.stripTrailingSlashes(unprefixed(href, behead));
    name = urlDecode(name);
    // Empty names, the listed directory itself or a failed decode, are skipped.
    if (name.length() == 0) return;
    // A negative length marks a folder, which is stored with size 0.
    boolean isDir = len < 0;
    if (isDir) len = 0;
    keep(new PublicRemoteFile(name, "", len, isDir));
  }
}
