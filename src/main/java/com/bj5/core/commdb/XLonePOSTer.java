package com.bj5.core.commdb;

import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.core.PathUtil;
import com.bj5.localsettings.BJdbPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class XLonePOSTer extends BJHttpPOSTer
  {
  static boolean ENABLED = false; // Master enable switch for XLone POSTer.
  static
    {
    // A non-Boolean or missing config value leaves the switch off, unless the testonly user string
    // turns it on below.
    Object got = BJConfig.config().configValueForKey("bjkXLoneEnabled");
    if (got instanceof Boolean)
      ENABLED = ((Boolean) got).booleanValue();

    got = BJConfig.config().userStringForKey("testonly.bjkXLoneEnabled");
    boolean testonly = Conversions.decodeBooleanValue(got, false);
    
    // This prints before testonly is merged in, so both sources show separately.
    if (ENABLED | testonly)
      System.err.println(" --- XLonePOSTer static init ENABLED: "
          + ENABLED + ", testonly: " + testonly);
    ENABLED |= testonly;
    String statusKeys = BJConfig.config().configStringForKey("xlone.close.keys", /* default */"");
    // XReply0_VrsnCheck may later replace this set or edit it in place from downloaded properties.
    closingStatusKeys = XLoneUtil.csvAsSet(statusKeys);
    }

  private Properties fakeProps;
  private Map<String, Reply> fakeMap;

  public XLonePOSTer(BJdbPrefs prefs)
    {
    super();
    // Fixed placeholder credentials fill ivAuthArray, which doPost passes to every fakeReply.
    setAuthorization("NoAcctId", "NoAcctPass", "NoCompId", "NoCompPass");

    prefs.auxTrace();

    fakeProps = new Properties();
    String protocolName = protocolName(prefs);
    initPropsFromPrefs(fakeProps, protocolName, prefs);
    fakeProps.setProperty("protocol", protocolName);
    // fakeProps must be complete before any Reply below is built, since the constructors read
    // their values from it.
    fakeMap = new HashMap<>();
    // Keys are exact CGI names. doPost throws for any name not listed here.
    fakeMap.put("v5-lwVrsnCheck50301.qry", new XReply0_VrsnCheck(fakeProps));

    fakeMap.put("v5-01validateGetVers.qry", new Reply1_ValidateGetVers());
    fakeMap.put("v5-02getSyncServ434.qry", new Reply2_GetSyncServ(fakeProps));
    fakeMap.put("v5-03sessOpen.qry", new Reply3_OpenSess(fakeProps));
    fakeMap.put("v5-04getStrgPlan.qry", new Reply4_GetStrgPlan(fakeProps));
    fakeMap.put("v5-05getFSRCNew.qry", new Reply5_GetFSRCNew(fakeProps));
    fakeMap.put("v5-06getFSRCMap434.qry", new Reply6_GetFSRCMap(fakeProps));

    fakeMap.put("v5-07delStaging.qry", new Reply0_OK());


    if (BJLogger.willTrace("xlone.close"))
      {
      BJLogger.addLine(" xlone.close props: ");
      Reply.logProps("  ", fakeProps);
      }
    // Both session-close names use the same class, but each gets its own instance.
    fakeMap.put("v5-08sessClose50013.qry", new XReply8_SessClose(fakeProps));
    fakeMap.put("v5-09sessCloseAftAbort.qry", new XReply8_SessClose(fakeProps));

    fakeMap.put("v5-10ConfEmail.qry", new Reply0_OK());
    fakeMap.put("v5-lwCompIdValidateGetCrypto.qry", new ReplySetup_CompIdValidateGetCrypto(fakeProps));
    fakeMap.put("v5-lwSetPassphraseTestSuccess.qry", new Reply0_OK());
    fakeMap.put("v5-lwChangeCompIdPswd.qry", new Reply0_OK(/*ok*/ false));
    }

  private String protocolName(BJdbPrefs prefs)
    {
    // A missing ~strgType gives "NIL". The name is trimmed and upper-cased, e.g. " s3 " becomes
    // "S3".
    String name = prefs.auxGet("~strgType", "NIL");
    name = name.trim().toUpperCase();
    return name;
    }

  private void initPropsFromPrefs(Properties props, String protocolName, BJdbPrefs prefs)
    {
    String strgAcct = prefs.auxGet("~strgAcct", "NO-ACCT");
    String strgPass = prefs.auxGet("~strgPass", "NO-PASS");
    String strgPath = prefs.auxGet("~strgPath", "");
    String strgBucket = prefs.auxGet("~strgBucket", "NO-BUCKET");

    strgPath = PathUtil.canonicalUnslashed(strgPath);
    String fsrcPath = strgPath;
    String syncPath = strgPath;
    // "/Metadata" is appended only to a non-empty path, e.g. "data" gives "data/Metadata". An
    // empty path stays empty.
    if (strgPath.length() > 0)
      syncPath += "/Metadata";

    props.setProperty("reply.username", strgAcct);
    props.setProperty("reply.secret", strgPass);
    props.setProperty("reply.pathname", strgPath);

    props.setProperty("s3.bucket", strgBucket);


    props.setProperty("reply.pathname.fsrc", fsrcPath);
    props.setProperty("reply.pathname.sync", syncPath);
    props.setProperty("bjkK1", strgAcct);
    props.setProperty("bjkK2", "");
    
    Number limit = prefs.auxGetNum("strgUserGB");
    // A missing strgUserGB counts as 10 GB.
    if (limit == null)
      limit = new Integer(10);
    if (BJConfig.inRange(limit, 1, 1024)) // Include limit in props ...
      props.setProperty("reply.allocGB", limit.toString());
    }

  @Override
  public String getProp(String key, String fallback)
    {
    return fakeProps.getProperty(key, fallback);
    }

  @Override
  public String[] doPost(String pCGIName, String[][] pParameters)
    {
    BJLogger.addTrace("cgi.fake", "POST to: " + pCGIName);
    Reply reply = (Reply) fakeMap.get(pCGIName);
    // An unknown CGI name is logged with its params, then thrown as IllegalArgumentException.
    if (reply != null)
      {
      String[] replyValues = reply.fakeReply(pCGIName, pParameters, this.ivAuthArray);
      // Following OPTIONALLY dumps reply data to trace.
      if (BJLogger.willTrace("cgi.fake.replies"))
        {
        BJLogger.addTrace("cgi.fake.replies", "to: " + pCGIName);
        // A null reply is traced as such instead of being indexed.
        if (replyValues == null)
          BJLogger.addLine("  replyValues is " + replyValues);
        else
          for (int i = 0; i < replyValues.length; ++i)
            BJLogger.addLine("  [" + i + "] = " + replyValues[i]);
        }
      return replyValues;
      }
    else
      {
      IllegalArgumentException cause = new IllegalArgumentException("No such fake CGI: "
          + pCGIName);
      String msg = "Unknown fake CGI: " + pCGIName + "\n  params: "
          + prepParameterString(pParameters);
      BJLogger.addFullException(cause, msg);
      throw cause;
      }
    }


  /* XReply0_VrsnCheck uses these constants */
  protected static final String CLOSING_STATUS_KEY_PROP = "xcsk";
  protected static final String DELTA_STATUS_KEY_PROP = "xdsk";

  /**
   * volatile covers only reassignment of the reference. XReply0_VrsnCheck both replaces this set
   * and edits it in place.
   */
  protected static volatile Set<String> closingStatusKeys;

  /** There is no network access, so this always reports a connection. */
  @Override
  public boolean justSocketConnect(int pMillisSecs)
    {
    return true;
    }

  }
