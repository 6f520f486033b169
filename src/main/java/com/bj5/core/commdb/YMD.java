package com.bj5.core.commdb;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/* Today's date as yyyyMMdd, for fake date stamps. */
class YMD
  {
  /**
   * SimpleDateFormat is not thread-safe, so each YMD keeps its own instance.
   */
  private DateFormat yymmdd = new SimpleDateFormat("yyyyMMdd");

  @Override
  public String toString()
    {
    return yymmdd.format(System.currentTimeMillis());
    }
  }
