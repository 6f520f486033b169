/*
 * Trigger that only prints one line naming the trigger, its event type and its table each time it
 * fires.
 */
package com.tornetia.dal.triggering;

public class TriggerSee extends Triggered {
    public void fire(int type, String triggerName, String tableName, Object[] oldRow, Object[] newRow) {
        System.out.println("@@ Trigger " + triggerName + ": type " + type + " on table " + tableName);
    }
}
