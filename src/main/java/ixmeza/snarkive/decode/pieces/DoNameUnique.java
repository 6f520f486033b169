/*
 * Applies the name as DoName does. If a file by that name already exists, it swaps in a free name
 * from NamingStrategyUnique in the same folder, within the forker's name limit.
 */
package ixmeza.snarkive.decode.pieces;

import ixmeza.io.FileForker;
import ixmeza.io.NamingStrategyUnique;

import java.io.File;

/**
 * NAME, but a taken name is made free: "name 1.ext", "name 2.ext", ...
 */
public class DoNameUnique extends DoName {
    protected void putName(String leaf) {
        super.putName(leaf);
        FileForker f = getContext().getForker();
        File want = f.getPathname().getFile();
        if (!want.exists())
            return;
        String name = want.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 gives no suffix, so ".profile" stays whole; "a.b.txt" splits into "a.b"
        // and ".txt".
        String suffix = (dot > 0) ? name.substring(dot) : "";
        File free = new NamingStrategyUnique().freeFile(want.getParentFile(),
                name.substring(0, name.length() - suffix.length()), suffix, f.getNameLimit());
        f.getPathname().setFilePath(free);
    } // putName
} // class
