package ixmeza.io;

/**
 * A file's owner ID, group ID and permission bits (as in stat's st_mode & 07777).
 */
public class FileAccess {
    private int ownerID;
    private int groupID;
    private int privileges;
// ------------------------------------------------------------------------------
    public FileAccess(int privileges) {
        this(-1, -1, privileges);
    } // new

    /** An ID of -1 leaves that ID as it is when the access is applied. */
    public FileAccess(int ownerID, int groupID, int privileges) {
        this.ownerID = ownerID;
        this.groupID = groupID;
        this.privileges = privileges;
    } // new
// ------------------------------------------------------------------------------
    public int getOwnerID() { return ownerID; }
    public int getGroupID() { return groupID; }
    public int getPrivileges() { return privileges; }

    public void setOwnerID(int id) { ownerID = id; }
    public void setGroupID(int id) { groupID = id; }
    public void setPrivileges(int p) { privileges = p; }
} // class
