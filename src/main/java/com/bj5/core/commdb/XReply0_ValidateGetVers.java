package com.bj5.core.commdb;

class XReply0_ValidateGetVers extends Reply
  {
  /**
   * Only the constructor is defined, so the reply values are fixed.
   */
  protected XReply0_ValidateGetVers()
    {
    /* Fake CGI reply that is "Not OK". */
    reply = new String[] {"Not OK, dude", "4", "4", "0" };
    }
  }
