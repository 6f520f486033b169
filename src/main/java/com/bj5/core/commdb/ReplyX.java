package com.bj5.core.commdb;

import java.util.Properties;

class ReplyX extends Reply
  {
  protected ReplyX(Properties props)
    {
    // A minimal OK reply. Only the constructor is defined here.
    reply = new String[] {"OK", "0", "0" };
    }
  }
