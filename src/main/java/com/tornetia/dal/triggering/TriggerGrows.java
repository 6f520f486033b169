/*
 * HSQLDB trigger that watches the size of the database log file, named from the db.name system
 * property plus ".log". On each firing it prints the size in megabytes, with a bell, whenever the
 * size leaves its current 20 MB band.
 */
package com.tornetia.dal.triggering;

import java.io.File;

public class TriggerGrows extends Triggered {
    /**
     * ASCII BEL, so a terminal may beep with each post.
     */
    private static final String ding = "\007";
    
    private static final int GROWN = 20;

    private File observing;
    private int lower, upper;
    
    public TriggerGrows() {
        String name = System.getProperty("db.name");
        if (name != null) {
            observing = new File(name + ".log");
            lower = -1;
            upper = GROWN;
        }
        System.out.println("@@ Observing: " + observing);
    }

    public void fire(int type, String triggerName, String tableName, Object[] oldRow, Object[] newRow) {
        // Without db.name no file is set, so every firing returns at once.
        if (observing == null) return;
        // Shifting right by 20 divides by 1,048,576, so 25,165,824 bytes gives 24 MB.
        final int lenMB = (int)(observing.length() >>> 20);
        // From lower -1 and upper 20, a 24 MB log posts and moves the band to 20..40; a log that
        // shrinks below lower resets the band to -1..20.
        if (lenMB > upper) {
            lower = upper;
            upper += GROWN;
            post(lenMB);
        }
        else
        if (lenMB < lower) {
            lower = -1;
            upper = GROWN;
            post(lenMB);
        }
    }

    private void post(final int lenMB) {
        System.out.println(" @ " + lenMB + "MB" + ding);
    }
}
