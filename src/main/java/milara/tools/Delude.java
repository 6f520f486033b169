/*
 * Creates a Differences object from the system properties slots, fat, start and skip (defaults
 * 1024, 16, 0 and 1). It fills every skip-th slot from start up to the slot count, then prints a
 * Dump summary. If a file path is given as the first argument, it also stores the result there.
 */
package milara.tools;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.diffs.DiffsStorage;

import java.io.File;
import java.util.Arrays;

public class Delude {
    public static void main(String[] args) {
        int slots = Integer.getInteger("slots", 1024);
        int fat = Integer.getInteger("fat", 16);
        int start = Integer.getInteger("start", 0);
        int skip = Integer.getInteger("skip", 1);

        DiffsStorage storage = new DiffsStorage();
        Differences diff = storage.create(slots, fat);

        fill(diff, start, skip);

        new Dump().brief(diff);

        if (args.length > 0) {
            try {
                storage.store(diff, new File(args[0]));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void fill(Differences diff, int start, int skip) {
        byte[] zip = new byte[diff.digestSize()];
        int slots = diff.slots();
        for (int i = start; i < slots; i += skip) {
            // Each digest is filled with the slot index cast to a byte, so only the low 8 bits are
            // kept; slot 300 gets bytes of 44.
            Arrays.fill(zip, (byte) i);
            diff.put(i, zip);
        }
    }
}
