/*
 * Reloads each file named on the command line and prints either a one-line summary or, when the
 * all property is set, a per-slot listing. The listing can show byte offsets and hex digests.
 * Delude and Differ also use brief to report their results.
 */
package milara.tools;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.diffs.DiffsStorage;

import java.io.File;
import java.io.PrintStream;

public class Dump  {
    public static void main(String[] args) {
        (new Dump()).dump(args);
    }

    public PrintStream out;
    public boolean all;
    public long blk;
    public DiffsStorage storage;

    public Dump() {
        this(System.out);
    }

    public Dump(PrintStream out) {
        this.out = out;
        this.all = Boolean.getBoolean("all");
        // The blk property is in KB and is converted to bytes here; the default 0 turns off offset
        // printing in verbose.
        this.blk = 1024L*Long.getLong("blk", 0);
        this.storage = new DiffsStorage();
    }

    public void dump(String[] args) {
        for (int f=0; f<args.length; ++f) {
            try {
                File file = new File(args[f]);
                tell("## file: "+file);
                Differences diff = storage.reload(file);
                // A null from reload prints only the file header; an exception is caught per file
                // so later files are still dumped.
                if (diff != null) {
                    if (all)
                        verbose(diff);
                    else
                        brief(diff);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void brief(Differences diff) {
        if (diff == null) return;
        out.println("  diffs: "+diff.size()+" of "+diff.slots()
                +", digestSize: "+diff.digestSize()
                +", class: "+diff.getClass().getName());
        out.println("   slot: "+diff.first()+" is first difference");
    }

    public void verbose(Differences diff) {
        if (diff == null) return;
        brief(diff);
        boolean wanto = (blk > 0);
        boolean fat = diff.isFat();
        byte[] zip = new byte[diff.digestSize()];
        char[] hex = new char[2*zip.length];
        // Walks the differing slots through first and after until a negative index ends the chain.
        for (int i=diff.first(); i>=0; i=diff.after(i)) {
            out.print(i);
            if (wanto) {
                out.print(" (0x");
                // The offset is the slot index times the block size; with blk=4, slot 3 prints
                // 0x3000 (12288 bytes).
                out.print(Long.toHexString(blk * i).toUpperCase());
                out.print(" "+(blk/1024)+"KB)");
            }
            if (fat) {
                int got = diff.get(i, zip, 0);
                // The digest is printed only when get fills the whole buffer; otherwise the counts
                // are shown.
                if (got == zip.length)
                    out.print(": "+new String(hexed(hex, zip)));
                else
                    out.print(": expected "+zip.length+", got "+got);
            }
            out.println();
        }
    }

    public static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte, high nibble first, so 0xA7 becomes A7; to must
     * hold twice from's length.
     */
    public char[] hexed(char[] to, byte[] from) {
        char[] hex = HEX;
        int p = 0;
        for (int i=0; i<from.length; ++i) {
            int b = from[i]&0xff;
            to[p++] = hex[b>>4];
            to[p++] = hex[b&0xf];
        }
        return to;
    }

    public void tell(String msg) {
        out.println(msg);
    }
}
