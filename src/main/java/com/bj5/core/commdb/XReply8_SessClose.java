package com.bj5.core.commdb;

import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.core.Downloader;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class XReply8_SessClose extends Reply
  {

  protected XReply8_SessClose(Properties props)
    {
    super(BJLogger.willTrace("xlone.close"));
    reply = new String[] {"OK", "0", "0" };
    // A missing protocol gives "NOP". At most three letters are kept, upper-cased.
    this.protocol = XLoneUtil.clip(props.getProperty("protocol", "nop"), 3).toUpperCase();
    }

  @Override
  protected String[] fakeReply(String cgiName, String[][] params, String[][] authArray)
    {
    mayLogParams(cgiName, params, authArray);
    BJLogger.addTrace("xlone.close", "cgi: " + cgiName);
    BJLogger.addTrace("xlone.close", "csKeys: " + XLonePOSTer.closingStatusKeys);
    pseudoPost(closingStatusString(cgiName, params));
    return fabricateTimestamp(reply);
    }

  /** Returns a status path naming the protocol and the params whose keys are
   * closing status keys. */
  private String closingStatusString(String cgiName, String[][] cgiParams)
    {
    StringBuilder build = new StringBuilder("/z");
    // Abort CGIs get "/zab" and others "/z". For example, v5-09sessCloseAftAbort with protocol S3
    // gives "/zab/S3".
    if (cgiName.toLowerCase().indexOf("abort") >= 0)
      build.append("ab");
    build.append("/").append(protocol);
    Set<String> csKeys = XLonePOSTer.closingStatusKeys;
    // Without params or keys, only the prefix and protocol are sent.
    if (cgiParams == null || csKeys == null)
      return build.toString();
    for (String[] pair : cgiParams)
      {
      if (pair == null || (pair.length != 2))
        continue;
      String key = pair[0];
      String value = pair[1];
      if (key == null || value == null)
        continue;
      // Only params named in closingStatusKeys are reported, as "/key=value" with both parts
      // URL-encoded.
      if (csKeys.contains(key))
        {
        build.append("/").append(XLoneUtil.encode(key, /* on exception */"badK"));
        build.append("=").append(XLoneUtil.encode(value, /* on exception */"badV"));
        }
      }
    return build.toString();
    }

  /** Reports the closing status to the configured close URL, if any.
   * @param status */
  private void pseudoPost(String status)
    {
    BJLogger.addTrace("xlone.close", "status: " + status);
    String urlStr = BJConfig.getString("xlone.close.url", "").trim();
    // Reporting is best-effort. Without a URL no request is made, and I/O failures, including a
    // malformed URL, are logged only when tracing.
    if (urlStr.length() == 0)
      return; // No close URL configured.
    try
      {
      String detail = ".";
      if (paramLog)
        detail = " in XReply8_SessClose.";
      Map<String, String> headerMap = XLoneUtil.pairAsMap("Referer", status);
      Downloader dl = new Downloader(new URL(urlStr), headerMap);
      int httpStatus = dl.download("Closing session" + detail);
      // The HTTP status is only traced. The fake reply stays OK whatever the server returns.
      BJLogger.addTrace("xlone.close", "HTTP status: " + httpStatus);
      }
    catch (IOException dontCare)
      {
      if (paramLog)
        BJLogger.addBriefException(dontCare, "in pseudoPost()");
      }
    }

  /* First three letters of the protocol name, upper case. */
  private String protocol;

  }
