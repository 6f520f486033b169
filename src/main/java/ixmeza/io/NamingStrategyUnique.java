package ixmeza.io;

import java.io.File;

/**
 * Names a file that doesn't exist yet in a folder: the plain name if it is free,
 * else the name with " 1", " 2", ... before its suffix, shortened to fit the name limit.
 */
public class NamingStrategyUnique {
    public NamingStrategyUnique() {
    } // new

    public File freeFile(File folder, String name, String suffix, int limit) {
        for (int n = 0; ; n++) {
            String tag = (n == 0) ? "" : (" " + n);
            int room = Math.max(1, limit - tag.length() - suffix.length());
            String base = (name.length() > room) ? name.substring(0, room) : name;
            File f = new File(folder, base + tag + suffix);
            if (!f.exists())
                return f;
        } // until free
    } // freeFile
} // class
