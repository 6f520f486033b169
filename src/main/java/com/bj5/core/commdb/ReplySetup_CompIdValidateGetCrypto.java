package com.bj5.core.commdb;

import java.util.Properties;

class ReplySetup_CompIdValidateGetCrypto extends Reply
  {
  protected ReplySetup_CompIdValidateGetCrypto(Properties props)
    {
    // reply.allocGB is set only when the storage limit passes BJConfig.inRange(1, 1024). Otherwise
    // USR_ALLOC_GB is reported.
    String allocGB = props.getProperty("reply.allocGB", USR_ALLOC_GB);
    reply = new String[] {"OK", USR_EMAIL, allocGB, "0", USR_CRYPT_REALM, "Unique Encryption ", "1",
        "null", "0"};
    }

  /* SETUP XLone entry for validating compound ID and password. */
  @Override
  protected String[] fakeReply(String pCGIName, String[][] params, String[][] authArray)
    {
    if (paramLog)
      logParams(" authArray: ", authArray);
    return fabricateTimestamp(reply);
    }

  }
