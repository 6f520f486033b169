/*
 * Turns portal response codes into user-facing text. Registration and activation each get a map
 * from code to message, built once at class load, and a null or unmapped code falls back to
 * echoing the raw response. Activation adds one extra mapped code, plus a special
 * ACTIVATION_CODE_ERR message that names the email address.
 */
package com.bj5.ib.setup;

import com.bj5.core.BJConstants;

import java.util.HashMap;

/*
  Alerting
  Builds user-facing messages for registration and activation responses.
*/

class Alerting {

  private static String contactSupportMessage() {

    return BJConstants.bjkExperiencingProblems();
  }

  /*
    *  message(): Methods for generating messages for the user
    * that might or might not indicate an error.
    *
    */

  private static HashMap mapReg = mapFor("registration");

  protected static String registrationMessage(String response) {
    return message(response, mapReg);
  }

  private static HashMap mapAct;

  static {
    // The activation map differs from the registration map only by the capitalized service word
    // and the extra Invalid-activation-len entry.
    mapAct = mapFor("Activation");
    mapAct.put(
        "Invalid-activation-len",
        "The Activation Code does not appear to be valid."
            + " Please check your email and re-type the Activation Code you just received"
            + " for this email address.");
  }

  protected static String activationMessage(String response, String emailAddress) {
    if ("ACTIVATION_CODE_ERR".equals(response)) {
      // A null or empty address falls back to generic wording. Otherwise the address is wrapped in
      // single quotes and ends the sentence.
      if (emailAddress == null || emailAddress.length() == 0) {
        emailAddress = "this email address.";
      } else {
        emailAddress = "'" + emailAddress + "'.";
      }
      String msg =
          "This Activation Code does not match the one created for"
              + " this email address. Please re-type the Activation Code"
              + " you just received for "
              + emailAddress
              + " "
              + contactSupportMessage();
      return msg;
    }
    return message(response, mapAct);
  }

  private static String message(String response, HashMap map) {
    String message = null;
    if (response != null) {
      message = (String) map.get(response);
    }
    if (message != null) {
      return message;
    }
    // A null response also lands here and yields "Response from Portal: null".
    return "Response from Portal: " + response;
  }

  /**
   * Every map gets ERROR and DATA_ENTRY_ERRS entries. The support text is fetched when the map is
   * built, so it stays fixed for the life of the class.
   */
  private static HashMap mapFor(String which) {
    HashMap map = new HashMap();
    String key;
    String msg;

    key = "ERROR";
    msg =
        "The BackJack "
            + which
            + " servers are temporarily unavailable."
            + " Please try again later."
            + " "
            + contactSupportMessage();
    map.put(key, msg);

    key = "DATA_ENTRY_ERRS";
    msg =
        "An unexpected "
            + which
            + " error occurred"
            + " while validating the information provided."
            + " Please re-type the information and then click \u2018Continue\u2019."
            + " "
            + contactSupportMessage();
    map.put(key, msg);

    return map;
  }
}
