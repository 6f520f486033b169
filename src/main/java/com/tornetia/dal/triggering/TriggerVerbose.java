/*
 * Trigger that prints the trigger name, event type and table, then prints each non-null row with
 * its length and every column rendered by Cmd.view.
 */
package com.tornetia.dal.triggering;

import dalbetec.Cmd;

public class TriggerVerbose extends Triggered {
    public void fire(int type, String triggerName, String tableName, Object[] oldRow, Object[] newRow) {
        System.out.println("@@ Trigger " + triggerName + ": type " + type + " on table " + tableName);
        show(oldRow, "oldRow");
        show(newRow, "newRow");
    }
    
    private void show(Object[] row, String label) {
        // A null row prints nothing, so only the rows the engine passes appear.
        if (row == null) return;
        System.out.print("  " + label + "[" + row.length + "] =");
        for (int i=0; i<row.length; i++) {
            System.out.print(" ");
            System.out.print(Cmd.view(row[i]));
        }
        System.out.println();
    }
}
