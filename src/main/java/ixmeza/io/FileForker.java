package ixmeza.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A file with forks and catalog info, at a Pathname.
 * The concrete class for the platform is set once by name with SetFactory(), and MakeOne() makes them.
 */
public abstract class FileForker {
    private static Class factory;

    /** Use the FileForker subclass of the given name for MakeOne(). */
    public static void SetFactory(String className) {
        try {
            Class c = Class.forName(className);
            if (!FileForker.class.isAssignableFrom(c))
                throw new IllegalArgumentException("Not a FileForker: " + className);
            factory = c;
        } // try
        catch (ClassNotFoundException x) {
            throw new IllegalArgumentException("No such FileForker: " + className);
        } // catch
    } // SetFactory

    /** The name of the factory class, or null if none is set. */
    public static String GetFactory() {
        return (factory == null) ? null : factory.getName();
    }

    public static FileForker MakeOne() {
        if (factory == null)
            throw new IllegalStateException("No FileForker factory set");
        try {
            return (FileForker) factory.getDeclaredConstructor().newInstance();
        } // try
        catch (Exception x) {
            throw new IllegalStateException("Can't make a " + factory.getName() + ": " + x);
        } // catch
    } // MakeOne
// ------------------------------------------------------------------------------
    /** An alias (a Finder alias record) that an alias-file can be made from. */
    public interface Alias {
        public boolean isCapable(int feature);
    } // interface
// ------------------------------------------------------------------------------
    private Pathname pathname;

    protected FileForker() {
        pathname = new Pathname();
    } // new

    public void usePathname(Pathname p) {
        pathname = p;
    }

    public Pathname getPathname() {
        return pathname;
    }

    public String getPath() {
        return pathname.getPath();
    }

    public String getLeafName() {
        return pathname.getFile().getName();
    }

    public String toString() {
        return getPath();
    }
// ------------------------------------------------------------------------------
    public abstract boolean exists();
    public abstract boolean canRead();
    public abstract boolean canWrite();
    public abstract boolean isFile();
    public abstract boolean isDirectory();
    public abstract boolean isHidden();
    public abstract boolean isAlias();
    public abstract boolean delete();

    /** Make this folder; its parent must exist. Fails unless the folder exists afterwards. */
    public abstract void makeDir() throws IOException;

    /** Make this folder and any missing parents. */
    public abstract void makeDirs() throws IOException;

    /** The pathname of what this one resolves to, following aliases. */
    public abstract Pathname makeResolved() throws IOException;

    /** A fork's length, or 0 if there is none. */
    public abstract long length(boolean resourceFork);

    /** The longest leaf name the file system takes. */
    public abstract int getNameLimit();

    public abstract int getDefaultFileType();
    public abstract int getDefaultFileCreator();

    /** The catalog info; the Finder comment only if withComment. */
    public abstract FileInfo getFileInfo(boolean withComment) throws IOException;
    public abstract void setFileInfo(FileInfo info) throws IOException;

    public abstract FileAccess getFileAccess() throws IOException;

    /** Set privileges, owner and group; unless strict, a refused owner or group change is let go. */
    public abstract void setFileAccess(FileAccess access, boolean strict) throws IOException;

    /** Open a fork; a writable fork is made if it doesn't exist. */
    public abstract RandomRW makeForkRandomRW(boolean resourceFork, boolean writable) throws IOException;
    public abstract OutputStream makeForkOutputStream(boolean resourceFork, boolean append) throws IOException;

    /** An alias to this file, or null if the platform has none. */
    public abstract Alias makeAlias() throws IOException;

    /** Make an alias-file here from the alias. */
    public abstract boolean createAliasFile(Alias alias, boolean wanted) throws IOException;
} // class
