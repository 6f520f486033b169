/*
 * Keeps one shared temp folder for the app, taken from BJUserDataDirs and cached in a static
 * field. doInit creates the folder if needed, empties it and caches it. getTempFolder runs doInit
 * lazily, and again whenever the cached folder has vanished from disk, so each re-init wipes the
 * folder's contents.
 */
package com.bj5.catalog;

import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJUserDataDirs;

import java.io.File;

public final class BJTempDir {
    private static File cvTempDir = null;

    /**
     * Each failure path only logs and returns, leaving cvTempDir as it was before the call.
     */
    public static void doInit() {
        File lvTempDir = BJUserDataDirs.sharedInstance().getTempDir();
        if (lvTempDir == null) {
            BJLogger.addLine("BJTempDir.doInit() reported the Temp Directory object was null.");
        } else {
            if (!lvTempDir.exists() && !lvTempDir.mkdirs()) {
                BJLogger.addLine("BJTempDir.doInit() could not create " + lvTempDir.getAbsolutePath());
            } else {
                if (lvTempDir.isFile()) {
                    BJLogger.addLine("BJTempDir.doInit() reported the Temp Directory is a file but should be a folder.");
                    return;
                }

                BJFileUtil.deleteContents(lvTempDir);
                cvTempDir = lvTempDir;
            }

        }
    }

    public static void deleteFolder() {
        BJFileUtil.deleteItem(cvTempDir);
    }

    public static File getTempFolder() {
        if (cvTempDir == null) {
            doInit();
        }

        if (cvTempDir != null && cvTempDir.exists()) {
            return cvTempDir;
        } else {
            doInit();
            // Returns null when neither attempt produced an existing folder; after a failed first
            // attempt, doInit runs twice in one call.
            return cvTempDir == null || !cvTempDir.exists() ? null : cvTempDir;
        }
    }
}
