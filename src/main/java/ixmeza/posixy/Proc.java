package ixmeza.posixy;

/** This class has a suite of static methods that provide call-through facades
to POSIX and BSD system calls for processes, kill, signals, etc.
<p/>Functions like fork(), exec(), getenv(), putenv(), etc, are not implemented.
*/
public class Proc {
    static { Util.loadLib(); }
    
    /** Returns the process id.<p/>
    <code>public static native int getpid();</code>
    @see getpid(2)
    */
    public static native int getpid();

    /** Returns the parent process id.
    <code>public static native int getppid();</code>
    @see getppid(2)
    */
    public static native int getppid();

    /** Returns the group process id of the specified process.
    @param pid  the process id to look up.
    <code>public static native int getpgid(int pid);</code>
    @see getpgid(2)
    */
    public static native int getpgid(int pid);

    /** Sends a signal to a process or predefined process group.
    <code>public static native int kill(int pid, int sig);</code>
    @param sigNo    a valid system signal value.
    @see kill(2)
    */
    public static native int kill(int pid, int sigNo);

    /** Sets the file creation mask, returning the old.
    <code>public static native int umask(int mask);</code>
    @see umask(2)
    */
    public static native int umask(int newMask);
}
