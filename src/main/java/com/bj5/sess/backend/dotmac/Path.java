package com.bj5.sess.backend.dotmac;

import java.util.BitSet;

/*
    URL Path operations */

public class Path {

    /*
        characters left unescaped when building URL paths:
        digits, letters, '*', '-', '.', '_' and '/' */

    private static BitSet unescaped;

    static {
        // Only bits below 128 are set, so every byte of a multi-byte UTF-8 character is escaped.
        unescaped = new BitSet(256);

        for (int i = 48; i <= 57; i++) {
            unescaped.set(i);
        }
        for (int i = 65; i <= 90; i++) {
            unescaped.set(i);
        }
        for (int i = 97; i <= 122; i++) {
            unescaped.set(i);
        }

        unescaped.set(42);
        unescaped.set(45);
        unescaped.set(46);
        unescaped.set(95);

        // the slash separates path segments
        unescaped.set(47);
    }

    // appends the UTF8 bytes of path to buf, percent-escaping all others
    public static void escapePath(StringBuffer buf, String path) {
        // A null or empty path appends nothing.
        if (path == null || path.length() == 0) {
            return;
        }
        byte[] bytes = null;
        char[] hex;
        try {
            bytes = path.getBytes("UTF8");
            hex = "0123456789ABCDEF".toCharArray();
        } catch (Exception why) {
            IllegalArgumentException illegal = new IllegalArgumentException(
                "Bad string: " + path
                );
            illegal.initCause(why);
            throw illegal;
        }

        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed in Java, so masking to 0..255 keeps c >>> 4 within the 16 hex
            // digits. Example: "a b/ü" becomes "a%20b/%C3%BC".
            int c = 0xFF & bytes[i];

            if (unescaped.get(c)) {
                buf.append((char) c);

            } else {
                buf.append('%');
                buf.append(hex[c >>> 4]);
                buf.append(hex[c & 0xF]);
            }
        }
    }

    //-> * StringBuffer buf - path to convert in place:
    //     "/./" becomes "/", repeated slashes become one
    public static void canonicalize(StringBuffer buf) {
        int index = 0;

        // Deleting the slash and dot of "/./" keeps the following slash. The search resumes at the
        // same index, so "/././" collapses to "/".
        while (true) {
            if ((index = buf.indexOf("/./", index)) < 0) break;
            buf.deleteCharAt(index);
            buf.deleteCharAt(index);
        }
        index = 0;

        // This pass must run second, because the first can leave "//" behind: "/.//" becomes "//".
        // One slash is removed per match at the same index, so "///" ends as "/".
        while (true) {
            if ((index = buf.indexOf("//", index)) < 0) break;
            buf.deleteCharAt(index); // nuke just one - and leave one behind
        }
        return;
    }
    //
    // -> * StringBuffer buf - the buffer to strip slash-leading for
    public static void stripLeadingSlashes(StringBuffer buf) {
        if (buf == null) return;

        while (buf.length() != 0 && buf.charAt(0) == '/') {
            buf.deleteCharAt(0);
        }
    }
    //-> * StringBuffer buf - the buffer to strip slash-trailings for
    public static void stripTrailingSlashes(StringBuffer buf) {
        if (buf == null) {
            return;
        }

        if (buf.length() == 0) {
            return;
        }

        while (true) {
            int i = buf.length() - 1;

            // The loop stops at one character, so "/" and "///" both end as "/", while "a//"
            // becomes "a".
            if (i <= 0) break; // so we never remove any starting slash
            if (buf.charAt(i) != '/') break;

            buf.deleteCharAt(i);
        }
    }
    /**
     * Leading slashes are kept: "/a/./b//" gives "/a/b".
     */
    public static String canonicalStripped(String str) {
        if (str == null) {
            return str;
        }
        StringBuffer buf = new StringBuffer(str);

        canonicalize(buf);
        stripTrailingSlashes(buf);

        return buf.toString();
    }
    //-> * String str - the string to strip ending slashes for
    public static String stripTrailingSlashes(String str) {
        if (str == null || ! str.endsWith("/")) {
            return str;
        }
        StringBuffer buf = new StringBuffer(str);

        stripTrailingSlashes(buf);
        return buf.toString();
    }
    /**
     * Examples: "/a/b/" gives "/a", while "/a", "a" and "/" all give "".
     */
    public static String parentPath(String pathname) {
        if (pathname == null || pathname.length() == 0) return pathname;

        pathname = stripTrailingSlashes(pathname);
        int slash = pathname.lastIndexOf('/');

        if (slash < 0) return "";

        return pathname.substring(0, slash);
    }
    /*    we return a printable representation of the text
    //    -> * String text
    //       * boolean visibleBlanks - use underscore for blanks
    //    <- * String - visibilized
    */
    public static String visible(String text, boolean visibleBlanks) {
        StringBuffer build = new StringBuffer(text.length());

        for (int i = 0; i < text.length(); i++) {
            int each = text.charAt(i);

            if (visibleBlanks && each == ' ')
                build.append("_");
            else if (each >= 0x20 && each < 0x7F) {
                build.append((char) each);

                if (each == '\\') {
                    build.append((char) each);
                }

            } else {
                build.append("\\u").append(hex(each, 4));
            }
        }
        return build.toString();
    }
    /*--- hex
    //->    * int value the (int) value for hexing
    //        * int digits the number of hex digits used
    //     <- * char[] the lowest digits hex digits of value
    */
    public static char[] hex(int value, int digits) {
        // Only the lowest digits are kept: hex(255, 4) is "00FF" and hex(0x12345, 4) is "2345".
        // The unsigned shift lets negative values work too.
        char[] chars = new char[digits];
        char[] line = "0123456789ABCDEF".toCharArray();

        for (int i = chars.length; --i >= 0;) {
            chars[i] = line[value & 0xF];
            value >>>= 4;
        }
        return chars;
    }
}
