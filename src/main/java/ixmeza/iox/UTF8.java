package ixmeza.iox;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 encoding and decoding of strings.
 */
public class UTF8 {
    public static byte[] encodeUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeUTF8(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }
} // class
