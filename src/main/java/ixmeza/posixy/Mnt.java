package ixmeza.posixy;

import java.util.ArrayList;
import java.util.List;

/** This class has a suite of static methods that provide call-through facades
to filesystem functions of POSIX and BSD, HFS+, UFS, etc.
*/
public class Mnt {
    static { Util.loadLib(); }

    /** Flags defined for MNT_WAIT and MNT_NOWAIT. */
    public static final int MNT_WAIT   = 1; // wait for I/O completion (getfsstat)
    /**
     * These values are passed straight to getfsstat as its flags argument.
     */
    public static final int MNT_NOWAIT = 2; // non-blocking status request (getfsstat)

    /** See nstatfs() for use of the following MNT_* constants, and their types.
     */
    public static final int MNT_LEN         = 12; // length of statfs array

    /**
     * These are indexes into the long[] filled by nstatfs. MNT_LEN, 12, is one past the highest
     * index, 11. Unsigned C fields are held in signed Java longs.
     */
    public static final int MNT_TYPE        = 0;  // fs type number (signed int)
    public static final int MNT_FLAGS       = 1;  // COPY of fs flags (unsigned long)
    public static final int MNT_BSIZE       = 2;  // size of basic fs block (signed long)
    public static final int MNT_IOSIZE      = 3;  // optimal transfer size (signed long)
    public static final int MNT_BLOCKS      = 4;  // number of blocks (unsigned long)
    public static final int MNT_BFREE       = 5;  // number of free blocks (unsigned long)
    public static final int MNT_BAVAIL      = 6;  // number of non-SU free blocks (signed long)
    public static final int MNT_FILES       = 7;  // number of files (file nodes)        (unsigned long)
    public static final int MNT_FFREE       = 8;  // number of free nodes  (file nodes)  (signed long)
    public static final int MNT_OWNER       = 9;  // user that mounted fs (uid_t)
    public static final int MNT_FSID0       = 10; // file system id 0  (unsigned long)
    public static final int MNT_FSID1       = 11; // file system id 1  (unsigned long)

    /** See getmntnames(), names() and related methods for use of the
     following TYPENAMELEN..AT_mntFromName constants.
     */

    /** The fs mount-type name length from MFSTYPENAMELEN */
    public static final int TYPENAMELEN = 16;     // fs mount name length for MFSTYPENAMELEN
    /** The fs name length from getfsstat()'s MNAMELEN for mount pathnames.
     <p/>The C OS mount struct is struct statfs, using macro argument MNAMELEN.
     <p/>This limit is NOT equal to PATH_MAX, which happens to be 1024B.&nbsp;
     */
    public static final int MNAMELEN = 90;        // fs name length from getfsstat's MNAMELEN for mount struct
    /** Use as an offset to the null-terminated fsTypeName of an indexed beginTypePos0 buffer. */
    public static final int AT_fsTypeName = 0;
    /** Offset in the C mntbuf struct of [beginTypePos + TYPENAMELEN]. */
    public static final int AT_mntOnName = TYPENAMELEN;
    /** Offset in the C mntbuf struct of [beginTypePos + TYPENAMELEN + MNAMELEN]. */
    public static final int AT_mntFromName = TYPENAMELEN + MNAMELEN;

    /** Length of filesystem mount descriptor names after each beginTypePos0 */
    public static final int MNT_NAMES_LEN = TYPENAMELEN + MNAMELEN + MNAMELEN;

    /** Returns the count of mounted filesystem names, by calling the bsd getfsstat() call using the given getfsOpCode MNT_WAIT/MNT_NOWAIT.
     @param getfsOpCode  MNT_WAIT or MNT_NOWAIT; use MNT_NOWAIT to avoid hanging on stalled mounts.
     @return           the non-negative count of mounted filesystems, or negative if error.
     @see getfsstat(2)
     */
    public static int count(int getfsOpCode) {
        // A null buffer asks only for the number of mounts, and no names are copied.
        return getmntnames(getfsOpCode, null);
    }

    /** Returns an array of mounted file system names, each read from a MNAMELEN-long slot of the native name buffer.
     @return the array of mounted filesystem names, which may be length-zero, or null on error.
     */
    public static String[] names(int getfsOpCode) {
        // The count is fetched first so the name buffer can be sized. A negative count is passed
        // on as null.
        int count = count(getfsOpCode);
        if (count < 0) return null;
        // Each mount gets one MNAMELEN slot. For example, 3 mounts need 270 bytes, and 0 mounts
        // gives an empty buffer and an empty result.
        byte[] raw = new byte[count * MNAMELEN];
        // The second call can report a different count if mounts changed since the first. Any slot
        // that would lie past the end of raw comes back as "" from bufName.
        int rawCount = getmntnames(getfsOpCode, raw);
        if (rawCount < 0) return null;
        String[] strings = new String[rawCount];
        for (int i = 0; i < strings.length; i++) {
            // Slot i starts at i * 90. For example, slot 2 covers bytes 180 through 269.
            strings[i] = Util.bufName(raw, i * MNAMELEN, MNAMELEN);
        }
        return strings;
    }

    /** Writes a concatenated sequence of mount names into the given buffer.
     @param nameBuffer      receives a raw byte buffer, or ignores it if 'null'.
     @return the count of mount entries, or negative on error.
     @see getfsstat(2).
     */
    protected static native int getmntnames(int getfsOpCode, byte[] nameBuffer);

    /** Load the given name buffer with info about the filesystem mount for the given path.
     @param longs     receives statfs values at the MNT_* indexes, with at least MNT_LEN elements
     @param names     the buffer of raw UTF8 names corresponding to this statfs struct, with size MNT_NAMES_LEN
     @return 0 on success.
     @see statfs(2).
     */
    public static native int nstatfs(String touchedFsPath, long[] longs, byte[] names);

    /** Returns an array of flag names for the given BSD flags.
     */
    public static String[] flagNames(long flags) {
        // The list starts with room for 64 names, more than the 18 flags tested below.
        List flagList = new ArrayList(64);

        // The order of these calls, not bit order, sets the order of names in the result.
        flag(flagList, flags, _ROOTFS,         "root");
        flag(flagList, flags, _LOCAL,          "local");
        flag(flagList, flags, _ASYNC,          "async");
        flag(flagList, flags, _NODEV,          "nodev");
        flag(flagList, flags, _NOEXEC,         "noexec");
        flag(flagList, flags, _NOSUID,         "nosuid");
        flag(flagList, flags, _RDONLY,         "rdonly");
        flag(flagList, flags, _SYNCHRONOUS,    "sync");
        flag(flagList, flags, _UNION,          "union");
        flag(flagList, flags, _AUTOMOUNTED,    "automount");
        flag(flagList, flags, _JOURNALED,      "journaled");
        flag(flagList, flags, _DEFWRITE,       "defer-write");
        flag(flagList, flags, _EXPORTED,       "exported");
        flag(flagList, flags, _DONTBROWSE,     "nobrowse");
        flag(flagList, flags, _IGNORE_OWNERSHIP, "noowners");
        flag(flagList, flags, _NOUSERXATTR ,   "nouserxattr");
        flag(flagList, flags, _QUOTA,          "quota");
        flag(flagList, flags, _DOVOLFS,        "volfs");

        // Passing a zero-length array makes toArray return a new String[] of the list's size. No
        // matching flags gives an empty array.
        return (String[])flagList.toArray(new String[]{});
    }
    private static void flag(List flagList, long flags, long mask, String flagName) {
        // Every bit of mask must be set. All masks used here are single bits, so this is the same
        // as testing that one bit.
        if ((flags & mask) == mask) flagList.add(flagName);
    }

    /** Returns the fs type name, mount-on name and mount-from name held in a MNT_NAMES_LEN name buffer. */
    public static String[] statNames(byte[] names) {
        // A null buffer still gives three entries, so callers can index [0]..[2] without a null
        // check.
        if (null == names) return new String[]{ "", "", "" };
        String[] result = { "", "", "" };
        // The layout is type at bytes 0-15, mount-on at 16-105 and mount-from at 106-195, for a
        // total of MNT_NAMES_LEN 196. A shorter buffer gives "" for any field that doesn't fit.
        result[0] = Util.bufName(names, AT_fsTypeName, TYPENAMELEN);
        result[1] = Util.bufName(names, AT_mntOnName,  MNAMELEN);
        result[2] = Util.bufName(names, AT_mntFromName,MNAMELEN);
        return result;
    }
    
    // NOTE: these bit flags come from mount.h, without the "MNT_" prefix
    public static final long        _RDONLY = 0x00000001;  /* read only filesystem */
    public static final long        _SYNCHRONOUS = 0x00000002;      /* file system written synchronously */
    public static final long        _NOEXEC = 0x00000004;  /* can't exec from filesystem */
    public static final long        _NOSUID = 0x00000008;  /* don't honor setuid bits on fs */
    public static final long        _NODEV  = 0x00000010;  /* don't interpret special files */
    public static final long        _UNION  = 0x00000020;  /* union with underlying filesystem */
    public static final long        _ASYNC  = 0x00000040;  /* file system written asynchronously */
    public static final long        _EXPORTED = 0x00000100;        /* file system is exported */
    public static final long        _LOCAL  = 0x00001000;  /* filesystem is stored locally */
    public static final long        _QUOTA  = 0x00002000;  /* quotas are enabled on filesystem */
    public static final long        _ROOTFS = 0x00004000;  /* identifies the root filesystem */
    public static final long        _DOVOLFS = 0x00008000;         /* FS supports volfs */
    
    /**
     * Bits not listed here, such as 0x80 or 0x10000-0x80000, are dropped silently by flagNames.
     */
    public static final long        _DONTBROWSE     = 0x00100000;  /* file system is not appropriate path to user data */
    public static final long        _IGNORE_OWNERSHIP = 0x00200000;        /* VFS will ignore ownership information on filesystem objects */
    public static final long        _AUTOMOUNTED    = 0x00400000;  /* filesystem was mounted by automounter */
    public static final long        _JOURNALED      = 0x00800000;  /* filesystem is journaled */
    public static final long        _NOUSERXATTR    = 0x01000000;  /* Authorized users cannot set extended attributes */
    public static final long        _DEFWRITE       = 0x02000000;  /* filesystem should defer writes */
}
