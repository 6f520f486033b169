/*
 * Acts as a Cocoa table data source for backup sets. A caller hands in an array through setArray,
 * and the table then asks for the row count and for each cell's value. The array lives in a static
 * field, so every instance shares the most recently set array.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.bj5.localsettings.BJdbBackupSet;

public class BJBackupSetsList extends NSObject {

	private static final long serialVersionUID = 1L;
	//Backup Set Data Source
	private static NSMutableArray ivBackupSetObjs = null;

	public BJBackupSetsList(){
	}
	public void setArray(NSMutableArray pArray){
		ivBackupSetObjs = pArray;
	}
	public int numberOfRowsInTableView(NSTableView pTableView){
		// Before any array is set, the table reports zero rows.
		if(ivBackupSetObjs != null){
			return ivBackupSetObjs.count();
		}
		return 0;
	}
	public Object tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow){
		//Get the row
		BJdbBackupSet lvBackupSet = (BJdbBackupSet)ivBackupSetObjs.objectAtIndex(pRow);
		if(lvBackupSet == null){
			return "<error>";
		}
		//Get the data based on the column ID
		if(((String)pTableColumn.identifier()).equals("name")){
			return lvBackupSet.getName();
		}
		// The "schdChk" column shows a fixed "ON" for every row, whatever the set holds.
		if(((String)pTableColumn.identifier()).equals("schdChk")){
			return "ON";
		}
		return "<error>";
	}
}
