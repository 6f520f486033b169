package com.bj5.core.commdb;

/**
 * Base64 with the option bits its callers pass, done by java.util.Base64. Other bits (32, an
 * ordered alphabet) are not honoured: the standard alphabet is used for them.
 */
public final class Base64 {
    /** No line breaks; without it the text is broken into lines of 76. */
    private static final int DONT_BREAK_LINES = 8;
    /** The URL- and file-name-safe alphabet ('-' and '_'). */
    private static final int URL_SAFE = 16;

    public static String encodeBytes(byte[] pBytes) {
        return encodeBytes(pBytes, 0);
    }

    public static String encodeBytes(byte[] pBytes, int pOptions) {
        String lvText = ((pOptions & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder()
                : java.util.Base64.getEncoder()).encodeToString(pBytes);
        return (pOptions & DONT_BREAK_LINES) != 0 ? lvText : lvText.replaceAll("(.{76})(?=.)", "$1\n");
    }

    public static byte[] decode(String pText, int pOptions) {
        String lvText = pText.replaceAll("\\s", "");
        return ((pOptions & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder()
                : java.util.Base64.getDecoder()).decode(lvText);
    }
}
