package com.bj5.core.commdb;

import com.bj5.core.BJLogger;

import java.util.Properties;

class Reply8_SessClose extends Reply
  {

  protected Reply8_SessClose(Properties props)
    {
    // A fixed three-element OK reply. fakeReply adds only a trace line before stamping it.
    reply = new String[] {"OK", "0", "0" };
    }

  @Override
  protected String[] fakeReply(String pCGIName, String[][] params, String[][] authArray)
    {
    /* Only the length of the encoded params is logged. */
    int len = appendParams(new StringBuffer(), params, "&").length();
    BJLogger.addTrace("cgi.fake", " sessClose CGI: " + pCGIName
        + ", paramsLen: " + len);
    return fabricateTimestamp(reply);
    }

  } // End Reply8_SessClose class.
