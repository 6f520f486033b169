/*
 * Trigger that sleeps on each firing for the number of milliseconds in the dao.trigger.delay
 * integer property, which each instance reads once.
 */
package com.tornetia.dal.triggering;

public class TriggerSlow extends Triggered {
    
    private final int delay;

    {
        // A missing or unparsable property yields -1, and fire skips sleeping for any value of
        // zero or below.
        delay = Integer.getInteger("dao.trigger.delay", -1);
        System.out.println("@@ Delay: " + delay);
    }
    
    public void fire(int type, String triggerName, String tableName, Object[] oldRow, Object[] newRow) {
        if (delay <= 0) return;
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException why) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
