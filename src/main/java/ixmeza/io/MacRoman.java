package ixmeza.io;

import java.nio.charset.Charset;

/**
 * The Mac OS Roman text encoding, as used by four-character OSType codes.
 */
public class MacRoman {
    private static final Charset MAC_ROMAN = Charset.forName("x-MacRoman");

    /** The four characters of an OSType, or "" for 0 (no code). */
    public static String getOSTypeString(int osType) {
        if (osType == 0)
            return "";
        byte[] b = { (byte) (osType >> 24), (byte) (osType >> 16), (byte) (osType >> 8), (byte) osType };
        return new String(b, MAC_ROMAN);
    } // getOSTypeString
} // class
