package com.bj5.ib.setup;

/*
  PasswordCheck
  Scores a passphrase for the strength level indicator, from 0 (empty) to 10.
*/

class PasswordCheck {

  /**
   * One point for every two characters, up to 6, and one for each kind of character used:
   * lower case, upper case, digits, others. For example, "abc" scores 2 and "Abc12!xyz" 8.
   */
  static int calcScore(String passphrase) {
    if (passphrase == null) return 0;
    int lower = 0, upper = 0, digit = 0, other = 0;
    for (int k = 0; k < passphrase.length(); k++) {
      char ch = passphrase.charAt(k);
      if (Character.isLowerCase(ch)) lower = 1;
      else if (Character.isUpperCase(ch)) upper = 1;
      else if (Character.isDigit(ch)) digit = 1;
      else other = 1;
    }
    return Math.min(6, passphrase.length() / 2) + lower + upper + digit + other;
  }
}
