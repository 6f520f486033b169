package ixmeza.posixy;

/** This class has a static methods that provide call-through facades
to the gid syscalls of POSIX and BSD
*/
public class Gid {
    static { Util.loadLib(); }
    
    /** Returns the real group ID of the calling process.
    */
    public static native int getgid();

    /** Returns the effective group ID of the calling process.
    */
    public static native int getegid();

    /** Sets the group id.
    */
    public static native int setgid(int gid);

    /** Sets the effective group id.
    */
    public static native int setegid(int gid);
}
