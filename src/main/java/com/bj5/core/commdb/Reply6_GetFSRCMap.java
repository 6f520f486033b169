package com.bj5.core.commdb;

import java.util.Properties;

class Reply6_GetFSRCMap extends Reply
  {

  protected Reply6_GetFSRCMap(Properties props)
    {
    String protocolName = props.getProperty("protocol", "XYZZY");
    String username = props.getProperty("reply.username", "no-username");
    String secret = props.getProperty("reply.secret", "no-key");
    String pathname = props.getProperty("reply.pathname.fsrc", "");
    String bucket = props.getProperty("s3.bucket", "");   
    // Index 2 ("lvSessDate") must stay in step with SESSDATE below. fakeReply overwrites it with
    // today's yyyyMMdd date on every call.
    reply = new String[] {"OK", "0", /* fsrcVrsn */
        "lvSessDate", protocolName, secret,"0", /* fsrcVrsnDate */
        pathname, username, bucket, "null", "0" /* credID */ };
    }

  private YMD ymd = new YMD();

  @Override
  protected String[] fakeReply(String pCGIName, String[][] params, String[][] authArray)
    {
    reply[SESSDATE] = ymd.toString();
    return fabricateTimestamp(reply);
    }

  private static final int SESSDATE = 2;    // The "lvSessDate" slot

  } // End Reply6_GetFSRCMap class.
