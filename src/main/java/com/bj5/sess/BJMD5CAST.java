/*
 * Provides MD5 digests, CAST5 encryption in CFB mode, and a masking scheme built on both. ik()
 * derives a fixed 16-byte internal key by hashing slices of cvMyString with MD5. The hex routines
 * encrypt with a given key, or with that internal key, and hex-encode the result; decryptHex
 * reverses them. Masking runs noisy() to put a marker byte and random bytes in front of the data,
 * enciphers with the internal key, then Base64-encodes. b64_Unwrap undoes those steps in reverse
 * order and reads the marker to know how many leading bytes to drop. test() and b64TestMasking()
 * log round-trip and digest checks.
 */
package com.bj5.sess;

import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.core.commdb.Base64;
import com.bj5.localsettings.Wrap;

import java.util.Random;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class BJMD5CAST {
  private BJMD5CAST() {} // disallow this class from being externally instantiated.
  //
  // -- -- -- -- MD5 digest, 16 bytes long.
  public static byte[] newDigest(byte[] pInput) {
    return md5(pInput);
  }
  /**
   * Hashes the whole array in one update. A fresh MD5Digest per call means callers share no digest
   * state. The output is getDigestSize() bytes, 16 for MD5, whatever the input length.
   */
  private static byte[] md5(byte[] pRawBytes) {
    Digest dg5 = new MD5Digest();
    byte[] returnedDigest = new byte[dg5.getDigestSize()];
    dg5.update(pRawBytes, 0, pRawBytes.length);
    dg5.doFinal(returnedDigest, 0);
    return returnedDigest;
  }//end md5
  //
  private static byte[] oldMD5Encode(String pString) {
    // getBytes() with no argument uses the platform default charset, so the digest of non-ASCII
    // text depends on that setting.
    return md5(pString.getBytes());
  }//end oldMD5Encode()
  /**
   * testMD5 compares this output against 32-character lowercase hex strings.
   */
  public static String oldMD5EncodeToHex(String pString) { return Conversions.hexEncode(oldMD5Encode(pString)); }
  //-------------------------------------
  public static void test() {
    // Round-trips a fixed phrase through oldEncryptToHex and decryptHex with the internal key. A
    // mismatch is logged; a success logs a line too.
    try {
      byte[] lvIntnlKey = BJMD5CAST.ik();
      String lvIntlKeyAsString = Conversions.hexEncode(lvIntnlKey);
      BJLogger.addLine("Key: " + lvIntlKeyAsString);
      
      String lvStringToEncrypt = "some goofy test passphrase1";
      BJLogger.addLine("String to encrypt: " +  lvStringToEncrypt);
      String lvResult = BJMD5CAST.oldEncryptToHex(lvStringToEncrypt.getBytes(), lvIntnlKey);
      BJLogger.addLine("Encrypted String: " + lvResult);
      String lvResult2 = BJMD5CAST.decryptHex(lvResult, lvIntnlKey);
      BJLogger.addLine("Decrypted String: " + lvResult2);
      if (!lvStringToEncrypt.equals(lvResult2)) {
        BJLogger.addLine("CAST5 Error:  Expected <" + lvStringToEncrypt + "> but got <" + lvResult2 + ">");
      } else {
        BJLogger.addLine("successful encryption/decryption");
      } //endif
    } catch (Exception e) {
      BJLogger.addException(e, "Caught in testing");
    } //end try/catch block
    // Runs outside the try block, so the digest checks still happen when the cipher test throws.
    testMD5();
  }//end test
  //
  private static void testMD5() {
    // Each case hashes a fixed input and logs only on mismatch, so a clean run logs just the
    // closing line.
    String lvInput = "";
    String lvExpectedResult = "d41d8cd98f00b204e9800998ecf8427e";
    String lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    lvInput = "a";
    lvExpectedResult = "0cc175b9c0f1b6a831c399e269772661";
    lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    lvInput = "abc";
    lvExpectedResult = "900150983cd24fb0d6963f7d28e17f72";
    lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    lvInput = "message digest";
    lvExpectedResult = "f96b697d7cb7938d525a2f31aaf161d0";
    lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    lvInput = "abcdefghijklmnopqrstuvwxyz";
    lvExpectedResult = "c3fcd3d76192e4007dfb496cca67e13b";
    lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    lvInput = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    lvExpectedResult = "d174ab98d277d9f5a5611c2c9f419d9f";
    lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    lvInput = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
    lvExpectedResult = "57edf4a22be3c955ac49da2e2107b67a";
    lvResult = oldMD5EncodeToHex(lvInput);
    if (!lvResult.equals(lvExpectedResult)) {
      BJLogger.addLine("MD5 Error:  Expected " + lvExpectedResult + " but got " + lvResult);
    } //end if-block
    BJLogger.addLine("Finished MD5 test.\n");
  }//end testMD5
  //
  //
  // -- -- -- --- Internal Key
  private static final String cvMyString = "lsZo+laA;Q2g <gkK@93 jsls,l2sh{ gHFIO&)FJS LSHAG)WJFdGLHC. nssyhw] qfl_w9FH 93x<4ef/hegos hsiS'FHJs[hsf!iu hfohgls sfhjV2 &w9fs";
  // -- -- -- -- -- -- public access to look at key
  public static String ikx() { return Conversions.hexEncode(BJMD5CAST.ik()); }
  // -- -- -- -- -- -- private access to the internal key
  private static byte[] ik() {
    // Concatenates four overlapping slices of cvMyString (30 + 40 + 50 + 30 = 150 characters), so
    // cvMyString must be at least 120 characters long or substring throws. The MD5 of that
    // passphrase is the key used by every method here that takes no key. Changing cvMyString or
    // these offsets changes the key, and text produced earlier would no longer decrypt or unmask
    // to its original.
    String lvRawPassPhrase = BJMD5CAST.cvMyString.substring(20, 50);
    lvRawPassPhrase += BJMD5CAST.cvMyString.substring(10, 50);
    lvRawPassPhrase += BJMD5CAST.cvMyString.substring(70, 120);
    lvRawPassPhrase += BJMD5CAST.cvMyString.substring(1, 31);
    return BJMD5CAST.oldMD5Encode(lvRawPassPhrase);
  } // ik()
  //
  // --- externally callable API to return an Encrypted/Hex String
  public static String oldEncString(String plainText) throws CryptoException {
    // Uses the internal key from ik(); oldUnmasked decrypts with the same key.
    return BJMD5CAST.oldEncString(plainText, BJMD5CAST.ik() );
  } // oldEncString()
  // --- have a key specific String encryption
  public static String oldEncString(String plainText, byte[] key) throws CryptoException {
         // plainText becomes bytes in the platform default charset, and decryptHex rebuilds the
         // String the same way, so a round trip relies on both sides sharing that charset.
         String result = BJMD5CAST.oldEncryptToHex(plainText.getBytes(), key);
         // A null hex result is reported as a CryptoException rather than returned.
         if ( result == null ) {
             throw new CryptoException("Unable to encrypt.  Result is null.");
         }
         return result;
  }
  // --- encrypt with the given key and hex-encode the result
  private static String oldEncryptToHex(byte[] input, byte[] pKey) throws CryptoException {
    // Ciphertext is the same length as the input (see bytesEncipher). For example, the 27-byte
    // test phrase gives 27 cipher bytes before hex encoding.
    return Conversions.hexEncode(BJMD5CAST.bytesEncipher(input, pKey));
  } //end oldEncryptToHex()
  //
  // --- externally callable way to decrypt assuming ik key
  public static String oldUnmasked(String hexStr) {
    // Counterpart of oldEncString(String); returns null if deciphering throws a CryptoException.
    return BJMD5CAST.decryptHex(hexStr, BJMD5CAST.ik() );
  } // oldUnmasked()
  //
  public static String decryptHex(String pHexToDecrypt, byte[] pKey) {
    byte[] hexBytes = Conversions.hexDecode( pHexToDecrypt );
    byte[] plain;
    try {
      // In CFB mode a wrong key does not throw; it yields different bytes, so a non-null result
      // does not prove the key matched.
      plain = BJMD5CAST.bytesDecipher(hexBytes, pKey);
      return new String(plain);
    } catch (CryptoException e) {
      BJLogger.addLine("CryptoException: " + e.getMessage());
      // Only CryptoException is caught here; other exceptions from decoding or deciphering reach
      // the caller.
      return null;
    }
  } //end decryptHex(hexStr, key)
  //
  // -- -- -- -- strings used by the masking tests
  private static String[] stringsForMaskTesting() {
    // Mixes several scripts and a decomposed form with combining marks, so the masking tests cover
    // multi-byte UTF-8; the last entry is plain ASCII.
    String[] strs = {
      "Greek-\u03a1\u0397\u039f\u039d\u03a5.txt",
      "Hangul-\u3132\u3147\u314c.txt",
      "Hiragana-\u3072\u3078\u306e.txt",
      "Katakana-\u30a4\u30b9\u3099\u30cb.txt",
      "Latin-A\u030ac\u030cc\u0327e\u0301n\u0303t\u0326e\u0308\u0111.txt", // decomposed w/combining chars
      "Russian-\u0412\u0410\u0421\u041a\u041e\u0420.txt",
      "AAAAAAAA----ZZZ",
    };
    return strs;
  } // stringsForMaskTesting()
  //
  //
  public static void b64TestMasking() {
    // Does nothing unless the test.masking trace is enabled, and all output of this test and its
    // helpers goes to that trace.
    if (!BJLogger.willTrace("test.masking"))
      return;
    // -------------------------------------------------
    // ----- First trace each test string and its wrapped form.
    // -------------------------------------------------
    String[] strs = stringsForMaskTesting();
    String[] item;
    BJLogger.addTrace("test.masking", " - - - - - -");
    for (int i=0; i < strs.length; i++) {
      item = new String[1];
      item[0] = strs[i];
      // This loop only traces Wrap's own forms of each string; the b64 methods of this class are
      // exercised by testByteWrapping below.
      Wrap wrap = new Wrap(item[0]);
      String unwrapped = Conversions.visible(wrap.toString());
      BJLogger.addTrace("test.masking", " unwrapped: " + unwrapped);
      BJLogger.addTrace("test.masking", "   wrapped: " + wrap.wrapped());
    } //end for(blah, i++)
    //
    // ---------------------------------------------------
    // --- Now testing for masked/unmasked bytes
    // ---------------------------------------------------
    String[] simpleStrs = {"", "b", "b", "b", "ABCD", "!#%&",};
    // The empty string takes the short-circuit path (empty in, empty out). The repeated "b"
    // entries show masked text differing between calls because of the random noise, while each
    // still unmasks to the same bytes. For "b", 1 data byte plus 11 prefix bytes gives 12
    // enciphered bytes before Base64.
    testByteWrapping(simpleStrs);
    //
    testByteWrapping(stringsForMaskTesting());
    //
    testHexDecoding();
  } //end b64TestMasking()
  //
  //
  // ----------------------------------
  // pass in an array of strings and test if obtained bytes can be round-tripped via base64
  // ----------------------------------
  private static void testByteWrapping(String[] strs) {
    String testStr;
    BJLogger.addTrace("test.masking", " - - - - - -");
    for (String str : strs) {
      try {
        testStr = Conversions.visible(str, false);
        BJLogger.addTrace("test.masking", "..test String: " + testStr);
        // Encodes as UTF-8, like b64Wrap(String), so the bytes do not depend on the platform
        // charset.
        byte[] bytes = str.getBytes("UTF8");
        String wrapped = BJMD5CAST.b64Wrap(bytes);
        String hexed = Conversions.hexEncode(bytes);
        BJLogger.addTrace("test.masking", "    hex bytes: " + hexed);
        BJLogger.addTrace("test.masking", "       masked: " + wrapped);
        byte[] unwrapped = BJMD5CAST.b64UnwrapBytes(wrapped);
        String unhexed = Conversions.hexEncode(unwrapped);
        BJLogger.addTrace("test.masking", " hex unmasked: " + unhexed);
        // Reversibility is judged by comparing the hex forms of the original and the unmasked
        // bytes.
        BJLogger.addTrace("test.masking", "   reversible: " + (hexed.equals(unhexed)));
      } // try
      catch (Throwable e) {
        // Catching Throwable keeps one failing string from ending the loop; the input and error
        // are traced and the next string runs.
        BJLogger.addTrace("test.masking", "...input: " + str);
        BJLogger.addTrace("test.masking", "  caught: " + e);        
      }//end try-catch
    } //end for
  } //end testByteWrapping()
  //
  //
  // test Conversions.hexDecode() including lots of variants
  //
  private static void testHexDecoding() {
    // Inputs mix plain hex, spacing variants, odd digit counts and non-hex characters. Each result
    // or thrown error is traced, so this shows how hexDecode treats them rather than asserting
    // anything.
    String[] strs = {
      "",
      "303132", // "012"
      "6c6d6e6f", // "lmno"
      "41 43 45  46   49",
      "5 1 5 2 5 3",
      "5 15 25  3",
      "61624o4p4q",
      "xx22UU.,:;!@#$%^&*()[]{}<>",
      "AAAAAAAA----UZZZ",
    };//endstrs        
    String hexed;
    BJLogger.addTrace("test.masking", " - - - - - -");
    for (String str : strs) {
      try {
        byte[] bytes = Conversions.hexDecode(str);
        hexed = Conversions.hexEncode(bytes);
        BJLogger.addTrace("test.masking", "...input: " + str);
        BJLogger.addTrace("test.masking", "  result: " + hexed);
      } // try
      catch (Throwable e) {
        BJLogger.addTrace("test.masking", "...input: " + str);
        BJLogger.addTrace("test.masking", "  caught: " + e);        
      }//end try-catch
    } //end for
  } //end testHexDecoding()
  //
  //
  // ------------------------------------------------------
  // -- -- -- -- masking utilities
  // ------------------------------------------------------
  
  // The scheme prepends a marker byte, 'K', and 10 bytes of noise
  // to the incoming data.  So:
  //
  // in: "tested string" plus 10byte noise => 24bytes.
  // result bytes:  K 0-9-randoms tested-string
  //
  // unmask: return bytes 11 to n
  //
  // masked text will mostly be the same length as inputBytes+11
  //
  // -------- Set up the noise generator
  private static Random rn = new Random();
  // -------- create random noise bytes
  private static byte[] noise(int pLen) {
    // Returns pLen bytes from the shared rn generator; pLen 0 gives an empty array.
    byte[] retBytes = new byte[pLen];
    rn.nextBytes(retBytes);
    return retBytes;
  } // noise()
  // -------- Prepend 'K' and 10 bytes of noise to the input.
  private static byte[] noisy(byte[] pBytes) {
    // Layout: index 0 holds the marker, indices 1 to 10 the noise, and the data starts at index
    // 11. For example, 4 input bytes give a 15-byte result.
    byte[] noise = noise(10);
    byte[] result = new byte[1+10+pBytes.length];
    // The marker and the noise count are tied: noiseLen computes marker minus 64, which must equal
    // 1 plus the noise length (75 - 64 = 11).
    result[0] = 75;
    System.arraycopy(noise, 0, result, 1, 10);
    System.arraycopy(pBytes, 0, result, 11, pBytes.length);
    return result;
  } // noisy()
  //
  private static int noiseLen(byte[] pBytes) {
    // The prefix length comes from the deciphered marker, not a constant. An empty array throws
    // here, and a marker other than 'K' gives a different length that b64_Unwrap uses as is.
    return pBytes[0] - 64; // 'K' - 64 = 11: the marker plus 10 bytes of noise.
  }
  //
  // -------- Base64-encode the given bytes.
  public static String b64_Encode(byte[] pBytes) throws Exception {
    // b64_Unwrap passes the same alphabet value, 32, to Base64.decode; flag 8 is used only when
    // encoding.
    int alphabet = 0;
    alphabet = 32;
    return Base64.encodeBytes(pBytes, 8 | alphabet);
  } // b64_Encode()
  //
  private static String b64_Wrap(byte[] pBytes) throws Exception {
    // Order is noisy, then encipher with the internal key, then Base64; b64_Unwrap applies the
    // inverse steps in reverse, so both must change together. The random bytes sit before the
    // data, and CFB feeds each ciphertext segment into the next, so the same input wraps to
    // different text on each call.
    return BJMD5CAST.b64_Encode(BJMD5CAST.bytesEncipher(BJMD5CAST.noisy(pBytes), ik()));
  } // b64_Wrap()
  //
  private static byte[] b64_Unwrap(String pWrapped) throws Exception {
    int alphabet = 0;
    alphabet = 32;
    byte[] decoded = Base64.decode(pWrapped, 0 | alphabet); // b64  maskedText
    // The deciphered array still includes the marker and noise, and has the same length as
    // decoded.
    decoded = BJMD5CAST.bytesDecipher(decoded, ik());
    // Noise is 10 bytes + 1...
    int noiseLen = noiseLen(decoded);
    // Example: 15 deciphered bytes with marker 'K' give noiseLen 11 and a 4-byte result. A prefix
    // longer than the array makes the size negative and throws, which the public wrappers catch.
    byte[] ret = new byte[decoded.length - noiseLen];
    System.arraycopy(decoded, noiseLen, ret, 0, ret.length);
    return ret;
  } // b64_Unwrap()
  //
  public static String b64Wrap(String pStr, String pIfFail) {
    // Null and empty inputs bypass the cipher: null maps to null and "" to "". pIfFail is returned
    // only when wrapping throws.
    if (pStr == null)
      return null;
    if (pStr.length() == 0)
      return "";
    try {
      return b64_Wrap(pStr.getBytes("UTF8"));
    } catch (Exception e) {
      return pIfFail;
    } // catch
  } // b64Wrap()
  //
  public static String b64Unwrap(String pWrapped, String pIfFail) {
    if (pWrapped == null)
      return null;
    if (pWrapped.length() == 0)
      return "";
    try {
      // Decodes the unmasked bytes as UTF-8, the charset b64Wrap(String) used.
      return new String(b64_Unwrap(pWrapped), "UTF8");
    } catch (Exception e) {
      return pIfFail;
    } // catch
  } // b64Unwrap()
  //
  public static String b64Wrap(byte[] pBytes) {
    // Unlike the String form, a failure is logged and returns null, so null means either null
    // input or a failure.
    if (pBytes == null)
      return null;
    if (pBytes.length == 0)
      return "";
    try {
      return BJMD5CAST.b64_Wrap(pBytes);
    } catch (Exception e) {
      BJLogger.addBriefException(e, "Failed in b64BytesWrap()");
      return null;
    } // catch
  } // b64Wrap()
  //
  public static byte[] b64UnwrapBytes(String pWrapped) {
    if (pWrapped == null)
      return null;
    // Empty text maps to an empty array, matching b64Wrap(byte[]), which turns an empty array into
    // "".
    if (pWrapped.length() == 0)
      return new byte[0];
    try {
      return BJMD5CAST.b64_Unwrap(pWrapped);
    } catch (Exception e) {
      BJLogger.addBriefException(e, "Failed in b64BytesUnwrap()");
      return null;
    } // catch
  } // b64UnwrapBytes()
  //
  private static byte[] bytesEncipher(byte[] cleartext, byte[] pKey) throws CryptoException {
    // CAST5 in CFB mode with 64-bit feedback works on 8-byte segments and accepts a short last
    // segment, so the output length equals the input length and the buffer is sized to the input.
    // doFinal flushes the trailing partial segment after processBytes. A new cipher is built per
    // call, so calls share no cipher state.
    BufferedBlockCipher cipher = new BufferedBlockCipher(new CFBBlockCipher(new CAST5Engine(), 64));
    cipher.init(true, new KeyParameter(pKey));
    byte[] out = new byte[cleartext.length];
    int len_1 = cipher.processBytes(cleartext, 0, cleartext.length, out, 0);
    cipher.doFinal(out, len_1);
    return out;
  }
  private static byte[] bytesDecipher(byte[] ciphertext, byte[] pKey) throws CryptoException {
    // Mirror of bytesEncipher with init(false); the key and mode must match those used to
    // encipher.
    BufferedBlockCipher cipher = new BufferedBlockCipher(new CFBBlockCipher(new CAST5Engine(), 64));
    cipher.init(false, new KeyParameter(pKey));
    byte[] out = new byte[ciphertext.length];
    int len_1 = cipher.processBytes(ciphertext, 0, ciphertext.length, out, 0);
    cipher.doFinal(out, len_1);
    return out;
  }

}
