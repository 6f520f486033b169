/*
 * Base HSQLDB Trigger whose fire does nothing; subclasses override fire, and each construction
 * logs the concrete class name while DEBUG is true.
 */
package com.tornetia.dal.triggering;

import org.hsqldb.Trigger;

public class Triggered implements Trigger {
    /**
     * Shared by all subclasses and on by default.
     */
    public static boolean DEBUG = true;
    
    public Triggered() {
        if (DEBUG) System.out.println("@@ Create " + this.getClass().getName());
    }
    public void fire(int type, String triggerName , String tableName , Object [] oldRow , Object [] newRow) {}
}
