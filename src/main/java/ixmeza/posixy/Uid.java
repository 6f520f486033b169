package ixmeza.posixy;

/** This class has a static methods that provide call-through facades
to the uid syscalls of POSIX and BSD
*/
public class Uid {
    static { Util.loadLib(); }
    
    /** If true, indicates that the process was started set-uid or set-gid.
    @see issetugid(2)
    */
    public static native boolean issetugid();

    /** Returns the user ID of the calling process.
    */
    public static native int getuid();

    /** Returns the effective user ID of the calling process.
    */
    public static native int geteuid();

    /** Sets the uid.
    @see setuid(2)
    */
    public static native int setuid(int uid);

    /** Sets the effective uid.
    @see seteuid(2)
    */
    public static native int seteuid(int uid);
}
