package ixmeza.io.imp.mac.macosx;

import ixmeza.io.FileAccess;
import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.Pathname;
import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWArray;
import ixmeza.io.RandomRWFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * The FileForker of this platform. On Linux file systems the data fork is the file, and there are
 * no resource forks, Finder types, creators, flags or comments: these read as empty or zero, an
 * alias is plain (its alias-file holds the path it resolves to), a resource fork opened for writing
 * keeps its bytes only until it is dropped, and the rest is let go when set. Owner, group and
 * permission bits are the file's own (java.nio "unix" view).
 */
public class MacOSXForker extends FileForker {
    public MacOSXForker() {
        super();
    } // new
// ------------------------------------------------------------------------------
    private File file() { return getPathname().getFile(); }
    private Path path() { return file().toPath(); }

    public boolean exists() { return file().exists(); }
    public boolean canRead() { return file().canRead(); }
    public boolean canWrite() { return file().canWrite(); }
    public boolean isFile() { return file().isFile(); }
    public boolean isDirectory() { return file().isDirectory(); }
    public boolean isHidden() { return file().isHidden(); }
    public boolean isAlias() { return false; }
    public boolean delete() { return file().delete(); }
    public int getNameLimit() { return 255; }

    public void makeDir() throws IOException {
        if (!file().mkdir() && !file().isDirectory())
            throw new IOException("Can't make folder: " + this);
    }

    public void makeDirs() throws IOException {
        if (!file().mkdirs() && !file().isDirectory())
            throw new IOException("Can't make folders: " + this);
    }
    public int getDefaultFileType() { return 0; }
    public int getDefaultFileCreator() { return 0; }

    public Pathname makeResolved() throws IOException {
        return new Pathname(file().getCanonicalFile());
    }

    public long length(boolean resourceFork) {
        return resourceFork ? 0 : file().length();
    }
// ------------------------------------------------------------------------------
    public FileInfo getFileInfo(boolean withComment) throws IOException {
        BasicFileAttributes a = Files.readAttributes(path(), BasicFileAttributes.class);
        return new FileInfo(a.isDirectory(), false, false, getLeafName(),
                a.isDirectory() ? 0 : a.size(), 0, 0, 0, 0,
                a.creationTime().toMillis(), a.lastModifiedTime().toMillis());
    } // getFileInfo

    /** Only the modification time has a place to go. */
    public void setFileInfo(FileInfo info) throws IOException {
        if (info == null)
            return;
        Files.setLastModifiedTime(path(), FileTime.fromMillis(info.getTimeModified()));
    } // setFileInfo

    public FileAccess getFileAccess() throws IOException {
        Path p = path();
        return new FileAccess(
                ((Integer) Files.getAttribute(p, "unix:uid", LinkOption.NOFOLLOW_LINKS)).intValue(),
                ((Integer) Files.getAttribute(p, "unix:gid", LinkOption.NOFOLLOW_LINKS)).intValue(),
                ((Integer) Files.getAttribute(p, "unix:mode", LinkOption.NOFOLLOW_LINKS)).intValue() & 07777);
    } // getFileAccess

    public void setFileAccess(FileAccess access, boolean strict) throws IOException {
        if (access == null)
            return;
        Path p = path();
        FileAccess now = getFileAccess();
        try {
            if (access.getOwnerID() >= 0 && access.getOwnerID() != now.getOwnerID())
                Files.setAttribute(p, "unix:uid", Integer.valueOf(access.getOwnerID()));
            if (access.getGroupID() >= 0 && access.getGroupID() != now.getGroupID())
                Files.setAttribute(p, "unix:gid", Integer.valueOf(access.getGroupID()));
        } // try
        catch (IOException x) {
            if (strict)
                throw x;
        } // catch: not ours to give away
        Files.setAttribute(p, "unix:mode", Integer.valueOf(access.getPrivileges() & 07777));
    } // setFileAccess
// ------------------------------------------------------------------------------
    public RandomRW makeForkRandomRW(boolean resourceFork, boolean writable) throws IOException {
        if (resourceFork)
            return new RandomRWArray(new byte[0]);
        return new RandomRWFile(file(), writable);
    } // makeForkRandomRW

    public OutputStream makeForkOutputStream(boolean resourceFork, boolean append) throws IOException {
        if (resourceFork)
            return OutputStream.nullOutputStream();
        return new FileOutputStream(file(), append);
    } // makeForkOutputStream

    /** A plain alias: it resolves to this file's absolute path. */
    static class PathAlias implements Alias {
        final String path;
        PathAlias(String path) { this.path = path; }
        public boolean isCapable(int feature) { return true; }
    } // class

    public Alias makeAlias() {
        return new PathAlias(file().getAbsolutePath());
    }

    /** Writes the alias's path as this alias-file's data; false once made. */
    public boolean createAliasFile(Alias alias, boolean wanted) throws IOException {
        Files.write(path(), ((PathAlias) alias).path.getBytes("UTF-8"));
        return false;
    }
} // class
