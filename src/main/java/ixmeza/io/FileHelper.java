package ixmeza.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Aims a FileForker at paths, and composes new file names in a folder with a naming strategy.
 */
public class FileHelper {
    private FileForker forker;
    private NamingStrategyUnique strategy = new NamingStrategyUnique();
// ------------------------------------------------------------------------------
    public FileHelper(FileForker forker) {
        this.forker = forker;
        forker.usePathname(new Pathname());
    } // new
// ------------------------------------------------------------------------------
    public FileForker getForker() {
        return forker;
    }

    public Pathname getPathname() {
        return forker.getPathname();
    }

    public void setPath(File f) throws IOException {
        forker.getPathname().setFilePath(f.getAbsoluteFile());
    }

    public void useStrategy(NamingStrategyUnique s) {
        strategy = s;
    }

    /**
     * Aim the forker at a new name in the folder it is aimed at now: prefix + suffix, made free
     * by the strategy and at most limit characters. If mustExist, the name must already be taken.
     */
    public void compose(boolean mustExist, String prefix, String suffix, int limit)
            throws IOException {
        File folder = forker.getPathname().getFile();
        File f = mustExist ? new File(folder, prefix + suffix) : strategy.freeFile(folder, prefix, suffix, limit);
        if (mustExist && !f.exists())
            throw new IOException("No such file: " + f);
        forker.getPathname().setFilePath(f);
    } // compose

    /** Copy all of in to out, then close both. */
    public static void writeAllThenClose(InputStream in, OutputStream out, byte[] buf)
            throws IOException {
        try {
            for (int got; (got = in.read(buf)) >= 0; )
                out.write(buf, 0, got);
        } // try
        finally {
            try { in.close(); } finally { out.close(); }
        } // finally
    } // writeAllThenClose
} // class
