/*
 * Runs "hdiutil info" through a newline-delimited Task and reads its output in sections split by
 * lines starting with "===". Lines starting with "/" go to parseDevice, which ignores them, and
 * other lines become key/value pairs in a per-section buffer.
 */
package com.tornetia.timemachine.imp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public
class DiskInfo {
    private Task hdiTask = new Task((int)'\n');
    private String[] hdiInfo = new String[] {
        "hdiutil", "info"
    };

    public Map listDiskImageMounts()
        throws IOException
    {
        // Task.start throws IllegalStateException while an earlier process is alive, so it is
        // stopped first.
        hdiTask.stop();
        hdiTask.start(hdiInfo);

        Map info = new HashMap();
        loadIntoMap(info, hdiTask);
        return info;
    }

    private void loadIntoMap(Map dict, Task task)
        throws IOException
    {
        final String IMAGE_PATH = "image-path";

        HashMap buf = new HashMap();

        while (true) {
            // Clearing keeps keys from leaking between sections.
            buf.clear();
            loadSection("===", buf, task);
            buf.get(IMAGE_PATH);	// image-path
        }
    }

    /**
     *  Reads lines into the buffer until the end of input
     *  or a line starting with the mark.
     */
    private void loadSection(String mark, Map buf, Task task)
        throws IOException
    {
        while (true) {
            String s = task.next();
            // The mark line itself is consumed and dropped.
            if (s == null || s.startsWith(mark)) return;
            if (s.startsWith("/")) {
                parseDevice(s, buf);	// example: /dev/disk0  (scheme) \tab  Apple_partition_scheme
            }
            else {
                parseColon(s, buf);		// example: device-node : /dev/disk5
            }
        }
    }

    private void parseDevice(String line, Map dst) {
        // device lines are ignored
    }

    private void parseColon(String line, Map dst) {
        int colon = line.indexOf(':');
        // Splits at the first colon, so "device-node : /dev/disk5" gives "device-node" and
        // "/dev/disk5"; lines with no colon, or one at index 0, are skipped.
        if (colon > 0) {
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            dst.put(key, value);
        }
    }

    private DiskInfo() { }
}
