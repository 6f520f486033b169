package ixmeza.posixy;

/** This class has a suite of static methods that provide call-through facades
to  system calls for resource and system information.
*/
public class RLim {
    static { Util.loadLib(); }
    
    /** The ints as defined in /usr/include/sys/resource.h.
    <code>public static final int CPU = 0;      // cpu time</code>
    <code>public static final int FSIZE = 1;      // maximum file size</code>
    <code>public static final int DATA = 2;      // data size</code>
    <code>public static final int STACK = 3;      // stack size</code>
    <code>public static final int CORE = 4;      // core file size</code>
    <code>public static final int RSS = 5;      // resident set size</code>
    <code>public static final int MEMLOCK = 6;      // locked-in-memory address space</code>
    <code>public static final int NPROC = 7;      // number of processes</code>
    <code>public static final int NOFILE = 8;      // number of open files</code>
    <code>public static final int LEN = 2;</code>
    */
    public static final int CPU = 0;
    /**
     * Each ID is also its name's index in names, so these values and that array's order must
     * agree.
     */
    public static final int FSIZE = 1;
    public static final int DATA = 2;
    public static final int STACK = 3;
    public static final int CORE = 4;
    public static final int RSS = 5;
    public static final int MEMLOCK = 6;
    public static final int NPROC = 7;
    public static final int NOFILE = 8;
    public static final long _INFINITY = Long.MAX_VALUE;
    
    private static final String[] names;
    
    /** Length of the rlimit struct.
    <code>public static final int LEN = 2;</code>
    */
    public static final int LEN = 2;
    
    static {
        // The position of each name here is the ID that resourceID returns. For example, "nofile"
        // gives 8 and "cpu" gives 0.
        names = new String[] {
            "CPU",      // cpu time
            "FSIZE",    // maximum file size
            "DATA",     // data size
            "STACK",    // stack size
            "CORE",     // core file size
            "RSS",      // resident set size
            "MEMLOCK",  // locked-in-memory address space
            "NPROC",    // number of processes
            "NOFILE"    // number of open files
        };
    }

    /** Returns rlimit resource ID data for a resource name.
    <p/>Note that the given name is NOT case-sensitive.
    @param rsrcName a limit name to match.
    @return a non-negative limit resource ID, or -1 if rsrcName is invalid.
    */
    public static int resourceID(String rsrcName) {
        // A null or unknown name never matches, since equalsIgnoreCase(null) is false, so it gets
        // -1.
        int rtnID = -1;
        for (int ii=0; ii<names.length; ii++) {
            if (names[ii].equalsIgnoreCase(rsrcName)) {
                rtnID = ii;
                break;
            }
        }
        return rtnID;
    }
    
    /** Returns the rlimit's resource name for its ID.
    @param rsrcID a resource ID for a limit name.
    @return the name of limit resource, or the marker "INVALID_RESOURCE_ID" if rsrcID is invalid.
    */
    public static String resourceName(int rsrcID) {
        // The range check comes before indexing, so a bad ID gives the marker string instead of
        // throwing.
        String nam = null;
        if (rsrcID<0 || rsrcID>=names.length)
            nam = "INVALID_RESOURCE_ID";
        else
            nam = names[rsrcID];
        return nam;
    }

    /** Get the limits on resource "rsrcID".  The returned array has soft limit long at [0] and hard long at [1].
    @param rsrcID rlimit resource for a limit name.
    @return a two-long array with the soft limit for rsrcID at [0] and the hard limit at [1],
    or null if getrlimit fails.
    */
    public static long[] getLimits(int rsrcID) {
        int ret = -1;
        // LEN is two longs: the soft limit at [0] and the hard limit at [1], as getrlimit fills
        // them.
        long[] limits = new long[LEN];
        ret = getrlimit(rsrcID, limits);
        // Any non-zero result from getrlimit gives null, including an invalid rsrcID.
        return (ret==0) ? limits : null;
    }
    
    /** Reads the soft and hard rlimit structure for a resource.
    @param rsrcID for the limit resource name
    @param forceLimits the non-null array of limits to "getrlimit" into
    @return 0 on success
    @see getrlimit(2)
    */
    public static native int getrlimit(int rsrcID, long[] forceLimits);
    
    /** Sets the rlimit array for a resource.  The forceLimits array has soft limit long at [0] and hard long at [1].
    @param rsrcID for the limit resource name
    @param forceLimits the non-null array of limits to "setrlimit" to
    @see setrlimit(2)
    */
    public static native int setrlimit(int rsrcID, long[] forceLimits);
}
