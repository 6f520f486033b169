package com.bj5.core.commdb;

import java.util.Properties;

class Reply5_GetFSRCNew extends Reply
  {

  protected Reply5_GetFSRCNew(Properties props)
    {
    String protocolName = props.getProperty("protocol", "XYZZY");
    String username = props.getProperty("reply.username", "no-username");
    String secret = props.getProperty("reply.secret", "no-key");
    String pathname = props.getProperty("reply.pathname.fsrc", "");
    String bucket = props.getProperty("s3.bucket", "");
    // The "sessDate" placeholder at index 6 must stay at SESSDATE. fakeReply overwrites it with
    // today's yyyyMMdd date on every call.
    reply = new String[] {"OK", protocolName, secret, "0", pathname, username, "sessDate", "1014", bucket, "0" };
    }

  private YMD ymd = new YMD();

  @Override
  protected String[] fakeReply(String pCGIName, String[][] params, String[][] authArray)
    {
    reply[SESSDATE] = ymd.toString();
    return fabricateTimestamp(reply);
    }

  private static final int SESSDATE = 6;    // Should be YYYYMMDD

  } // End Reply5_GetFSRCNew class.
