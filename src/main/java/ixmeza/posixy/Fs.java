package ixmeza.posixy;

/** This class has a suite of static methods that provide call-through facades
to the filesystem calls of POSIX and BSD, HFS+, UFS, etc.  This supports
file-related flags and metadata, file & path names, and dates/timestamps.
<p/>Some static methods may return "null" if they can't convert a C <code>char*</code>
to a Java <code>String</code>.&nbsp;  This happens to file names that are not valid
UTF8.
*/
public class Fs {
    static {
        // Every native method in this class depends on the library loaded here, so this must run
        // before any of them is called.
        Util.loadLib();
    }

    /** Maximum path length.
    */
    public static final int  PATH_MAX     = 1024; // as in /usr/include/sys/syslimits.h

    /** Array of exactly NST_LEN signed ints.
    */
    public static final int          NST_LEN =  9; // length of stat array
    /**
     * These indexes must match the positions nstat fills in. NST_LEN, 9, is one more than the
     * highest index, 8.
     */
    public static final int NST_MODE_IFMT =  0; // index to mode, file type
    public static final int NST_MODE_PERM =  1; // index to mode, permissions
    public static final int     NST_UID   =  2; // index to uid
    public static final int     NST_GID   =  3; // index to gid
    public static final int     NST_NLINK =  4; // index to nlink
    public static final int     NST_FLAGS =  5; // index to st_flags
    public static final int     NST_INO   =  6; // index to ino
    public static final int     NST_DEV   =  7; // index to device
    public static final int     NST_RDEV  =  8; // index to raw device

    /** File type codes in the file-type element of an nstat array.
    */
    public static final int S_IFIFO   =  1; // FIFO special
    /**
     * These codes are the S_IFMT values of st_mode shifted right by 12 bits. For example, 0040000
     * >> 12 gives 4 for a directory.
     */
    public static final int S_IFCHR   =  2; // character special
    public static final int S_IFDIR   =  4; // directory
    public static final int S_IFBLK   =  6; // block special
    public static final int S_IFREG   =  8; // regular
    public static final int S_IFLNK   = 10; // symbolic link
    public static final int S_IFSOCK  = 12; // socket
    public static final int S_IFWHT   = 14; // whiteout
    /**
     * At 16, this code falls outside the 4-bit mask in modeStr, so it shows as '0' there, the same
     * as code 0.
     */
    public static final int S_IFXATTR = 16; // extended attributes "file"

    /** File metadata flags in the flags element of an nstat array.
    */
    public static final int UF_NODUMP     = 0x0001; // file is not dumped
    public static final int UF_IMMUTABLE  = 0x0002; // file can't be changed
    public static final int UF_APPEND     = 0x0004; // writes to file may only append
    public static final int UF_OPAQUE     = 0x0008; // directory is opaque wr to UI

    /**
     * The SF_ flags sit in the high 16 bits, apart from the UF_ flags in the low 16, so one int
     * can hold both kinds.
     */
    public static final int SF_IMMUTABLE  = 0x00020000; // file can't be changed
    public static final int SF_APPEND     = 0x00040000; // writes to file can only append

    /** One type character per file-type code, indexed by the low 4 bits of the file-type element. */
    private static final String typeChars = "0pc3d5b7-9lBsDwF";

    /** Creates a hard <code>newpath</code> for an existing <code>fileToLink</code>.
    <p/>Hard links are only supported on the same device.
    <p/>You can delete the original <code>fileToLink</code>, leaving only the <code>newpath</code>.
    @return the result of link(2).
    @param fileToLink   the existing file to create a hard link for.
    @param newpath      the new directory entry for this file.
    @see link(2)
    */
    public static native int link(String fileToLink, String newpath);

    /** Creates a symbolic <code>newpath</code> for an existing <code>fileToLink</code>.
    You can delete the original <code>fileToLink</code>, leaving a dangling symlink <code>newpath</code>.
    @return the result of symlink(2).
    @param fileToLink   the existing file to create a symbolic link for.
    @param newpath      the pathname for the new symbolic link to this file.
    @see symlink(2)
    */
    public static native int symlink(String fileToLink, String newpath);

    /** Returns the string pathname of a symbolic link <code>symlinkPath</code>.&nbsp;  You can
    use readlink recursively if you know how often you've chased links.
    @return the contents of the symlink, or <code>null</code> if it can't be read or decoded as UTF8.
    @see readlink(2)
    */
    public static String readlink(String symlinkPath) {
        // The path returned by readlink is not zero-terminated. Only the first len bytes are
        // decoded, and the rest of buf is ignored.
        byte[] buf = new byte[PATH_MAX];
        int len = readlink_bytes(symlinkPath, buf);
        // A zero length and a negative error both give null, so an empty link target can't be told
        // from a failure.
        if (len > 0) {
            try {
                return new String(buf, 0, len, "UTF8");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Copies the actual pathname of a symbolic link <code>symlinkPath</code> into <code>resultBuff</code>.&nbsp;  You can use readlink recursively if
    you know how often you've chased links.
    @return The count of bytes copied to <code>resultBuff</code>, or negative on error.
    @param symlinkPath  is a valid C string for an existing symlink
    @param resultBuff   The underlying C buffer is PATH_MAX long.
    @see readlink(2)
    */
    public static native int readlink_bytes(String symlinkPath, byte[] resultBuff);

    /** Returns file status for <code>stataddr</code>, a buffer with room for NST_LEN ints, to describe the purported filesystem item <code>path</code>.
    <p/>You'll probably want to call modeStr() to get a string representation
    of the file type and the permissions in Fs.NST_MODE_PERM.
    @param stataddr     A caller-supplied buffer with NST_LEN ints to receive stat data
    @param path         The path or symlink to stat
    @param noFollow     If true, stat() the symlink itself; if false, stat() the final item after the symlink
    @see stat(2)
    */
    public static native int nstat(int[] stataddr, String path, boolean noFollow);

    /** Returns the fs flags for this object in an int array, or 'null' if unable to get flags.
    */
    public static int[] nstat(String path) {
        // The caller owns this array and nstat writes into it. It must hold at least NST_LEN ints.
        int[] ret = new int[NST_LEN];
        // False follows symlinks, so the status is that of the final target. A dangling link fails
        // and gives null.
        boolean noLink = false;
        int err = nstat(ret, path, noLink);
        // Any non-zero result gives null, and the specific error is dropped.
        return (err == 0) ? ret : null;
    }

    /** Converts the mode bits of <code>nst</code>, and returns a fixed-format string.
    */
    public static String modeStr(int[] nst) {
        StringBuffer sb = new StringBuffer();
        // Masking with 0x000F keeps charAt in range for any int. For example, 4 gives 'd', 8 gives
        // '-' and 10 gives 'l'.
        sb.append(typeChars.charAt(0x000F & nst[NST_MODE_IFMT])); // e.g., '-' or 'd', etc.
        sb.append('.');
        // The octal digits are not zero-padded. For example, 0755 (decimal 493) gives "d.755", but
        // a mode of 5 gives just "5", so the width varies.
        sb.append(Integer.toOctalString(nst[NST_MODE_PERM]));  // short C: 0xFFFF max
        // S_ISUID  0004000  // set user ID on execution
        // S_ISGID  0002000  // set group ID on execution
        // S_ISVTX  0001000  // directory "sticky" bit
        return sb.toString();
    }

}
