package ixmeza.snarkive.decode.pieces;

import ixmeza.io.Pathname;
import ixmeza.iox.UTF8;
import ixmeza.snarkive.decode.Piecer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * NAME: the file's leaf name, in UTF-8. Points the target at that name in the target's folder.
 * A '/' in a Mac name becomes ':', as Mac OS X shows it in paths.
 */
public class DoName extends Piecer {
    private ByteArrayOutputStream name = new ByteArrayOutputStream();

    public void begin() throws IOException {
        maySayHeader();
    }

    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        name.write(src, srcOff, srcLen);
        return srcLen;
    }

    public void end() throws IOException {
        byte[] b = name.toByteArray();
        applyName(UTF8.decodeUTF8(b, 0, b.length));
    }

    protected void applyName(String leaf) throws IOException {
        if (isVerbose()) {
            say("  Name: " + visible(leaf));
            newline();
        } // if verbose
        putName(leaf);
    }

    protected void putName(String leaf) {
        Pathname p = getContext().getForker().getPathname();
        p.setFilePath(new File(p.getFile().getParentFile(), leaf.replace('/', ':')));
    }

    /** The string with control characters shown as \\uXXXX. */
    protected String visible(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7F)
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            else
                sb.append(c);
        } // for each char
        return sb.toString();
    } // visible
} // class
