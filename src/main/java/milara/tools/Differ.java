/*
 * Reloads the two diff files named as arguments and writes every slot where they disagree into a
 * new Differences created with fat 0. It prints a summary of that result and stores it when the
 * out property is non-empty. Problems while loading, comparing or storing are printed, not thrown.
 */
package milara.tools;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.diffs.DiffsStorage;

import java.io.File;

public class Differ {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Needs 2 diffs-files to compare");
            return;
        }
        DiffsStorage dss = new DiffsStorage();
        try {
            Differences da = dss.reload(new File(args[0]));
            Differences db = dss.reload(new File(args[1]));
            // Sized to the larger slot count, so compare queries both inputs up to that many
            // slots.
            Differences df = dss.create(Math.max(da.slots(), db.slots()), 0);
            compare(da, db, df);
            new Dump().brief(df);
            String path = System.getProperty("out", "");
            if (path.length() > 0)
                dss.store(df, new File(path));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void compare(Differences a, Differences b, Differences c) {
        // The buffer is sized by a's digest size and reused across slots.
        byte[] zip = new byte[a.digestSize()];
        int n = c.slots();
        for (int i=0; i<n; ++i) {
            boolean differsInA = a.differsAt(i);
            // A slot is kept when exactly one side differs, or when both differ but b's digest
            // does not match a's.
            if (differsInA == b.differsAt(i)) {
                if (!differsInA) continue; // no difference in either
                a.get(i, zip, 0);  // get digest
                if (b.matches(i, zip)) continue; // same in both
            }
            c.put(i, zip);
        }
    }
}
