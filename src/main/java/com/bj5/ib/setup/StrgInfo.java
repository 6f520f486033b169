package com.bj5.ib.setup;

/**
 * StrgInfo packages together the essential storage service account information.
 */
class StrgInfo {
  /**
   * Every field starts as an empty string, so errTitle shows no "null" unless strgType is set to
   * null.
   */
  String strgAcct = "";
  String strgPass = "";
  String strgPath = "";
  String strgType = "";
  String strgBucket = "";

  String errTitle() {
    return (strgType + " Account Information problem.");
  }
}
