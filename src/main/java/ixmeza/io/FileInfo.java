/*
 * Holds one file's catalog info as plain values with no checks on them. The full constructor fixes
 * the kind, leaf name and fork lengths, which have no setters, while the comment, Finder type,
 * creator, flags and times can be changed afterwards. A FileForker hands one out from getFileInfo
 * and takes one in setFileInfo.
 */
package ixmeza.io;

/**
 * A file's catalog info: kind, leaf name, fork lengths, Finder type, creator, flags and comment,
 * and its creation and modification times (milliseconds since 1970).
 */
public class FileInfo {
    private boolean directory;
    private boolean alias;
    private boolean locked;
    /**
     * Starts as the empty string, so an instance from the no-argument constructor gives "" rather
     * than null. The full constructor replaces it with whatever is passed, null included.
     */
    private String leafName = "";
    private long dataLength;
    private long rsrcLength;
    /**
     * Neither constructor sets this, so it stays "" until setComment is called.
     */
    private String comment = "";
    private int fileType;
    private int fileCreator;
    private int finderFlags;
    private long timeCreated;
    private long timeModified;
// ------------------------------------------------------------------------------
    public FileInfo() {
    } // new

    /** Every value but the comment, which defaults to empty. */
    public FileInfo(boolean directory, boolean alias, boolean locked, String leafName,
            long dataLength, long rsrcLength, int fileType, int fileCreator, int finderFlags,
            long timeCreated, long timeModified) {
        this.directory = directory;
        this.alias = alias;
        this.locked = locked;
        this.leafName = leafName;
        this.dataLength = dataLength;
        this.rsrcLength = rsrcLength;
        this.fileType = fileType;
        this.fileCreator = fileCreator;
        this.finderFlags = finderFlags;
        this.timeCreated = timeCreated;
        this.timeModified = timeModified;
    } // new
// ------------------------------------------------------------------------------
    public boolean isDirectory() { return directory; }
    public boolean isAlias() { return alias; }
    public boolean isLocked() { return locked; }
    public String getLeafName() { return leafName; }
    /**
     * Picks one of the two stored lengths by the flag: with a data length of 10 and a resource
     * length of 200, true gives 200 and false gives 10.
     */
    public long getForkLength(boolean resourceFork) { return resourceFork ? rsrcLength : dataLength; }
    public String getComment() { return comment; }
    public int getFileType() { return fileType; }
    public int getFileCreator() { return fileCreator; }
    public int getFinderFlags() { return finderFlags; }
    public long getTimeCreated() { return timeCreated; }
    public long getTimeModified() { return timeModified; }

    public void setComment(String c) { comment = c; }
    public void setFileType(int t) { fileType = t; }
    public void setFileCreator(int c) { fileCreator = c; }
    public void setFinderFlags(int f) { finderFlags = f; }
    public void setTimeCreated(long t) { timeCreated = t; }
    public void setTimeModified(long t) { timeModified = t; }
} // class
