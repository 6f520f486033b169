package com.bj5.core.commdb;

import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.Downloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/* Fake version-check reply, optionally loaded from a configured URL. */
class XReply0_VrsnCheck extends Reply
  {

  protected XReply0_VrsnCheck(Properties fakeProps)
    {
    super(BJLogger.willTrace("xlone.vers"));
    // At most three letters are kept, e.g. "abcd" becomes "ABC". A missing protocol gives "Z".
    this.protocol = XLoneUtil.clip(fakeProps.getProperty("protocol", "Z"), 3).toUpperCase();
    /* reply[0] is replaced below when a version URL is configured. */
    reply = new String[] {"No URL for version info.", "1", "Old.0.1", "No-old-file", "1", "New.0.1",
        "No-new-file", "FAIL", "-1", "no-host-1.com", "no/path1", "0", "FAIL", "-1",
        "no-host-2.com", "no/path2", "0"};
    // urlString stays null unless xlone.version.url is non-blank. That null selects the offline
    // reply paths.
    String urlStr = BJConfig.getString("xlone.version.url", "").trim();
    if (urlStr.length() > 0)
      {
      String tail = BJConfig.getUserOrConfigString("xlone.version.url.tail", "");
      urlString = urlStr + tail.trim();
      reply[0] = "Could not read version info from " + urlString;
      }
    }

  /* Fake CGI replies "normally"; expiry overrides it. */
  @Override
  protected String[] fakeReply(String cgiName, String[][] params, String[][] authArray)
    {
    mayLogParams(cgiName, params, authArray);
    // bjkEnd is in seconds since the epoch, and 0 means no expiry.
    long expirySeconds = BJConfig.config().numberFor("bjkEnd", /* default */0,
        true).longValue();
    // Expiry takes precedence over both the configured URL and the offline reply.
    String[] reply = pseudoExpired(expirySeconds);
    if (reply == null)
      reply = pseudoPost(cgiName, params);
    return fabricateTimestamp(reply);
    }

  /** Returns reply string array when code has expired or no version URL is
   * configured, else returns null.
   * @param expirySeconds "code end of life" from config, or 0 */
  private String[] pseudoExpired(long expirySeconds)
    {
    // Work on a clone so the constructor values remain the template for later calls.
    String[] reply = (String[]) this.reply.clone(); /* Raw values set in constructor. */
    // For example, bjkEnd 86400 gives 86400000 ms.
    long expireMillis = expirySeconds * 1000;
    if ((expireMillis != 0) && System.currentTimeMillis() > expireMillis)
      {
      // Past expiry, the reply is OK, marks the file slots expired and offers version code plus
      // one. Indices 2, 3, 8 and 12-16 keep their constructor values.
      reply[0] = "OK";
      /* Report a newer version than this one. */
      reply[1] = "" + (BJConstants.bjkVersCode() + 1);
      reply[4] = "" + (BJConstants.bjkVersCode() + 1);
      reply[5] = "Expired: Not upgradeable";
      reply[6] = "Expired";
      reply[7] = "EXPIRED";
      reply[9] = "Expired";
      reply[10] = "Expired-on/" + expiryYMD(expireMillis);
      reply[11] = "0";
      return reply; /* Return reply for expired code. */
      }
    // With a URL configured and no expiry, null tells fakeReply to fetch instead.
    if (urlString != null)
      return null;
    reply[0] = "OK";
    reply[1] = "1";
    reply[4] = "" + BJConstants.bjkVersCode(); /* Current version #, so no update is offered. */
    // expireMillis is 0 or a future time here, so this gives "expires/never" or a date.
    reply[10] = "expires/" + expiryYMD(expireMillis);
    return reply; /* Return normal reply when no version URL is configured. */
    }

  /** Returns date of given millisecs as year-month-day string, or "never" for 0. */
  private String expiryYMD(long expireMillis)
    {
    if (expireMillis == 0)
      return "never";
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeInMillis(expireMillis);
    int year = cal.get(Calendar.YEAR);
    // Calendar months are zero-based, so March is 3. The fields use the default time zone and are
    // not padded to two digits.
    int month = 1 + cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DATE);
    String ymd = "" + year + '-' + month + '-' + day;
    return ymd;
    }

  /** Returns reply data, loaded from the version URL when one is configured. */
  private String[] pseudoPost(String cgiName, String[][] cgiParams)
    {
    String[] reply = (String[]) this.reply.clone();
    if (urlString == null)
      return reply; // Return fake data when no version URL is configured.
    // A missing VcType param gives "X" in the status path.
    String checkType = findParamValue("VcType", cgiParams, /* default */"X");
    String status = makeStatusString(checkType);
    // Up to three download attempts are made. On failure, the defaults stay and reply[0] records
    // the cause.
    loadResultFromURLWithRetry(status, reply, urlString, 3);
    return reply;
    }

  private String findParamValue(String key, String[][] params, String fallback)
    {
    if (key == null || params == null)
      return fallback;
    for (String[] pair : params)
      {
      // Only two-element pairs are checked, and the first match wins.
      if (pair != null && (pair.length == 2))
        {
        String pName = (String) pair[0];
        if (key.equals(pName))
          {
          return pair[1];
          }
        }
      }
    return fallback;
    }

  private String makeStatusString(String checkType)
    {
    /* Status string that a server can log or otherwise use. */
    int dbUserID = fakeDbUserID();
    /* URL arguments are encoded so they cannot add path separators. */
    String osVers = XLoneUtil.encode(System.getProperty("os.version"), /* on exception */"Z");
    String osArch = XLoneUtil.encode(BJConstants.bjkArchCode(), /* on exception */"Z");
    String appVers = XLoneUtil.encode(BJConstants.bjkVersFrmtString(), /* on exception */"Z");
    // For example, VcType "X", protocol "ABC" and user 7 give "/vX/ABC/u7/./", followed by the
    // encoded OS version, arch and app version.
    String relURI = "/v" + checkType + '/' + protocol + "/u" + dbUserID + "/./" +
        osVers + '/' + osArch + '/' + appVers;
    return relURI;
    }

  /** Update the given reply strings from properties loaded from the URL, keyed
   * 'a', 'b', ... by index. Strings without a property keep their values. Any
   * exception is logged and reported in reply[0]. */
  private void loadResultFromURLWithRetry(String status, String[] reply, String urlStr, int attempts)
    {
    try
      {
      String sentinel = "##az";
      Properties props = loadPropsFromURLWithRetry(status, urlStr, attempts, /* sentinel */"##az");
      // Closing-key updates apply before the reply slots are read.
      extractExtras(props);
      for (int i = 0; i < reply.length; ++i)
        {
        // Index i is keyed by the letter 'a'+i, so the 17 default slots use a through q.
        String key = String.valueOf((char) ('a' + i));
        reply[i] = props.getProperty(key, reply[i]); // Missing property
        // leaves the old default
        }
      }
    catch (Exception e)
      {
      // The other slots keep whatever values they had when the exception occurred.
      reply[0] = "Failed with exception: " + e;
      BJLogger.addException(e, "Failed with exception");
      }
    }

  /** Applies optional closing status keys from the properties: "xcsk" replaces the
   * key set, "xdsk" adds keys, or removes those given with a leading '-'. */
  private void extractExtras(Properties props)
    {
    String value = props.getProperty(XLonePOSTer.CLOSING_STATUS_KEY_PROP);
    if (value != null)
      {
      Set<String> csKeys = XLoneUtil.csvAsSet(value);
      if (csKeys != null)
        {
        // The new set is what XReply8_SessClose reads on its next close.
        XLonePOSTer.closingStatusKeys = csKeys;
        BJLogger.addTrace("xlone.close", "REASSIGN csKeys: " + csKeys);
        }
      }
    value = props.getProperty(XLonePOSTer.DELTA_STATUS_KEY_PROP);
    if (value == null)
      return;
    Set<String> deltaKeys = XLoneUtil.csvAsSet(value);
    if (deltaKeys == null || deltaKeys.size() == 0)
      return;
    BJLogger.addTrace("xlone.close", "DELTA csKeys: " + deltaKeys);
    // Deltas edit whatever set is current, including one just assigned from xcsk above.
    Set<String> csKeys = XLonePOSTer.closingStatusKeys;
    /* csKeys MUST be mutable; modify it in place. */
    for (String item : deltaKeys)
      {
      if (item == null)
        continue; // Shouldn't happen.
      // For example, "-foo,bar" removes foo and adds bar.
      if (item.startsWith("-"))
        csKeys.remove(item.substring(1)); // Remove closing keys.
      else
        csKeys.add(item); // Add closing keys.
      }
    BJLogger.addTrace("xlone.close", "RESULTING csKeys: " + csKeys);
    }

  /* Following exceptions propagate back to caller. */
  private Properties loadPropsFromURLWithRetry(String status, String urlStr, int attempts,
      String sentinel) throws IOException
    {
    BJLogger.addTrace("xlone.vers", "loadPropsFromURLWithRetry: " + urlStr);
    BJLogger.addTrace("xlone.vers", "  status: " + status);
    /* Status goes to the server in the Referer header. */
    Map<String, String> headerMap = XLoneUtil.pairAsMap("Referer", status);
    Downloader loader = new Downloader(new URL(urlStr), headerMap);
    int httpStatus = loader.downloadWithRetry("Getting props from XReply0_VrsnCheck", attempts);
    // Anything but HTTP 200 after the retries fails the whole load.
    if (httpStatus != HttpURLConnection.HTTP_OK)
      {
      throw new IOException("Unexpected HTTP status code: " + httpStatus + " from " + urlStr);
      }
    byte[] bytes = loader.getBytes();
    // The body must start with the sentinel, read as ISO-8859-1, so other content is rejected
    // before parsing.
    if (bytes.length < sentinel.length())
      {
      throw new IOException("Insufficient reply data from " + urlStr);
      }
    String starting = new String(bytes, /* offset */0, sentinel.length(), "8859_1");
    if (!sentinel.equals(starting))
      {
      throw new IOException("Reply doesn't start with '" + sentinel + "' from " + urlStr);
      }
    Properties props = new Properties();
    // The sentinel line begins with '#', so Properties.load skips it as a comment.
    props.load(new ByteArrayInputStream(bytes));
    return props;
    }

  /* Version info URL, or null when none is configured. */
  private String urlString = null;
  /* Used in the status string sent with version checks. */
  private String protocol;

  }
