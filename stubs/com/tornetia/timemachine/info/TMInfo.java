// Stands in for macOS Time Machine facts (com.tornetia.timemachine.info.TMInfo): configuration
// values (computer and host name), the mount a path lies on, and the pathname an alias record
// (the backup disk's BackupAlias) holds, all read from this host.
package com.tornetia.timemachine.info;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TMInfo {

    /**
     * A system configuration value for the named process: ComputerName under /System/System and
     * LocalHostName under /System/Network/HostNames are this host's name.
     */
    public String getConfigString(String processName, String path, String key) throws IOException {
        if (("/System/System".equals(path) && "ComputerName".equals(key))
                || ("/System/Network/HostNames".equals(path) && "LocalHostName".equals(key))) {
            String host = InetAddress.getLocalHost().getHostName();
            int dot = host.indexOf('.');
            return (dot > 0) ? host.substring(0, dot) : host;
        }
        throw new IOException("No configuration value " + path + " " + key + " for " + processName);
    }

    /** The mount the path lies on: the longest mount point over it in /proc/mounts. */
    public MountInfo getMountInfo(String path) throws IOException {
        String canon = new File(path).getCanonicalPath();
        MountInfo best = null;
        int bestLength = -1;
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String[] f = line.split(" ");
            String point = f[1].replace("\\040", " ");
            boolean over = canon.equals(point) || canon.startsWith(point.endsWith("/") ? point : point + "/");
            if (over && point.length() > bestLength) {
                best = new MountInfo(point, f[2]);
                bestLength = point.length();
            }
        }
        if (best == null)
            throw new IOException("No mount for: " + path);
        return best;
    }

    /** Where the alias points: its volume's mount point joined with its path on that volume. */
    public String resolvePathname(byte[] alias) throws UnsupportedEncodingException {
        String mount = aliasTag(alias, 19);
        String onVolume = aliasTag(alias, 18);
        if (mount == null || onVolume == null)
            return copyPathname(alias);
        return onVolume.equals("/") ? mount : new File(mount, onVolume).getPath();
    }

    /** The POSIX pathname the alias record holds (tag 18), unresolved. */
    public String copyPathname(byte[] alias) throws UnsupportedEncodingException {
        String onVolume = aliasTag(alias, 18);
        if (onVolume == null)
            throw new UnsupportedEncodingException("No pathname in alias record");
        return onVolume;
    }

    /**
     * The UTF-8 text of a tagged field of a version-2 alias record: after the fixed 150-byte part,
     * fields of a 2-byte tag, 2-byte length and data padded to even length, up to tag -1.
     */
    private static String aliasTag(byte[] alias, int tag) throws UnsupportedEncodingException {
        int at = 150;
        while (alias != null && at + 4 <= alias.length) {
            int t = (short) (((alias[at] & 0xFF) << 8) | (alias[at + 1] & 0xFF));
            int len = ((alias[at + 2] & 0xFF) << 8) | (alias[at + 3] & 0xFF);
            if (t == -1 || at + 4 + len > alias.length)
                break;
            if (t == tag)
                return new String(alias, at + 4, len, "UTF-8");
            at += 4 + len + (len & 1);
        }
        return null;
    }
}
