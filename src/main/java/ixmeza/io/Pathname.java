package ixmeza.io;

import java.io.File;

/**
 * A mutable pathname that a FileForker works on. Changing it re-aims every forker using it.
 */
public class Pathname {
    private File file;
// ------------------------------------------------------------------------------
    public Pathname() {
        this(new File(""));
    } // new

    public Pathname(File f) {
        file = f;
    }

    public Pathname(String path) {
        this(new File(path));
    }
// ------------------------------------------------------------------------------
    public void setFilePath(File f) {
        file = f;
    }

    public void setPath(String path) {
        file = new File(path);
    }

    public String getPath() {
        return file.getPath();
    }

    public File getFile() {
        return file;
    }

    public String toString() {
        return getPath();
    }
} // class
