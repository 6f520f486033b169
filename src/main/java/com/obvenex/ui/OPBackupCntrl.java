/*
 * Cocoa controller for the backup screen, whose item list is held by an array controller outlet.
 * pshItemAdd inserts a new empty dictionary at the top of the list and selects it; pshGetSizes
 * reads two folder settings from user defaults; pshBackup and pshItemRemove do nothing.
 */
package com.obvenex.ui;

import com.apple.cocoa.application.NSArrayController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSUserDefaults;

public class OPBackupCntrl extends NSObject {

	private static final long serialVersionUID = 1L;

	private static final boolean DEVMODE = false;



	/**
	 * Must be connected from the nib before pshItemAdd runs, since that method uses it with no
	 * null check.
	 */
	public NSArrayController ivArrayCntrlItems;


	




public void awakeFromNib() {

	if(DEVMODE) {
		System.err.println(" ** OPbackupCntrl awakeFromNib called **. ");
	}

}



public void pshBackup(Object sender) {
}
public void pshGetSizes(Object sender) {
	String lvFolder1, lvFolder5;
	lvFolder1 = NSUserDefaults.standardUserDefaults().stringForKey("OP_BU_Fldr1");
	if (lvFolder1 == null || lvFolder1.equals("")) {
	}
	lvFolder5 = NSUserDefaults.standardUserDefaults().stringForKey("OP_BU_Fldr5");
	if (lvFolder5 == null || lvFolder5.equals("")) {
	}
	
	
	
}
public void pshItemAdd(Object sender) {
	NSMutableDictionary lvNewItem = new NSMutableDictionary();
	ivArrayCntrlItems.insertObject(lvNewItem, 0);
	ivArrayCntrlItems.setSelectedObjects(new NSArray(lvNewItem));
}
public void pshItemRemove(Object sender) {
}

}
