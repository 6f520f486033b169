// Stands in for the macOS mount facts of com.tornetia.timemachine.info: one mounted file system,
// from this host's /proc/mounts.
package com.tornetia.timemachine.info;

import java.util.Arrays;
import java.util.List;

public class MountInfo {
    /** File system types that live on another machine. */
    private static final List<String> SHARE_TYPES =
        Arrays.asList("nfs", "nfs4", "cifs", "smbfs", "smb3", "afpfs", "webdav", "davfs", "fuse.sshfs", "9p");

    private final String mountPoint;
    private final String fsType;

    MountInfo(String mountPoint, String fsType) {
        this.mountPoint = mountPoint;
        this.fsType = fsType;
    }

    /** Whether the file system is a network share. */
    public boolean isShare() {
        return SHARE_TYPES.contains(fsType);
    }

    public String toString() {
        return mountPoint + " (" + fsType + ")";
    }
}
