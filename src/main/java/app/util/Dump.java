package app.util;

/**
 * Hex dumps to standard output.
 */
public class Dump {
    /** Print the title, then the bytes 16 a line: offset, hex, and the printable ASCII. */
    public static void hexBlock(String title, byte[] b) {
        System.out.println(title + " (" + b.length + " bytes)");
        for (int at = 0; at < b.length; at += 16) {
            StringBuffer hex = new StringBuffer();
            StringBuffer text = new StringBuffer();
            for (int i = at; i < at + 16; i++) {
                if (i < b.length) {
                    int v = b[i] & 0xFF;
                    hex.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 15, 16)).append(' ');
                    text.append((v >= 0x20 && v < 0x7F) ? (char) v : '.');
                } // if a byte
                else
                    hex.append("   ");
            } // for each of 16
            String off = Integer.toHexString(at);
            System.out.println("0000".substring(Math.min(4, off.length())) + off + ": " + hex + " " + text);
        } // for each line
    } // hexBlock
} // class
