package com.bj5.ib.backup;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArchiver;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSUnarchiver;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;

import java.util.Enumeration;
import java.util.Vector;

public class BJBackupSetsWindowController extends NSWindowController {

	private static final long serialVersionUID = 1L;
	//	Toolbar buttons
	NSButton btnExecute;
	NSButton btnPreview;
	//	The list of backup sets in left side of the main window (the array)
	NSTableView tableViewSets;
	//	Buttons in the Which Items tab
	NSButton btnDelete;
	NSButton btnDuplicate;
	//	Elements list box
	BJConfigElement configElementAlt;
	NSBox elementItems;
	BJConfigBoxElement elementFilters;
	NSBox elementSched;
	BJConfigScrollView configScrollView;
	NSBox testBox;
	//Element views
	NSBox screenBoxItems;
	NSBox screenBoxFilters;
	NSBox screenBoxSched;

	private String fvNibName = null;	//	So we remember the position/size & save it on certain state changes

	//	Constructor:
	public BJBackupSetsWindowController(String nibName) {
		super(nibName);
		//	Registers for saving position/size onto disk between
		//		launches.  If it has a record, then it loads it
		//		and sets it into the Window.  If it's a new
		//		registration, it forces the current values into
		//		the defaults.
		fvNibName = nibName;
		// setFrameUsingName returns false when no frame is saved under this name yet. In that case
		// the current nib frame is saved, so later launches have a record to restore.
		if(!this.window().setFrameUsingName(nibName)){
			this.window().saveFrameUsingName(nibName);
		}
		if(this.window().setFrameAutosaveName(nibName)){
		}
		//	Register the table to accept dropped files
		NSMutableArray dragTypesArray = new NSMutableArray();
		dragTypesArray.addObject("NSFilenamesPboardType");
		tableViewSets.registerForDraggedTypes(dragTypesArray);
	}
	public void awakeFromNib(){
		//	Set up the element boxes with the test box's content
		elementFilters.headerName.setStringValue("Filters");
		screenBoxItems.setContentView(copyOfView(testBox.contentView()));
		screenBoxFilters.setContentView(copyOfView(testBox.contentView()));
		screenBoxSched.setContentView(copyOfView(testBox.contentView()));
		configElementAlt.changableView.setContentView(testBox.contentView());
		configElementAlt.elementName.setStringValue("new string");
		configScrollView.setDocumentView(configElementAlt);
	}
	private NSView copyOfView(NSView view){
		return (NSView)NSUnarchiver.unarchiveObjectWithData(NSArchiver.archivedDataWithRootObject(view));
	}
	public void pshExecute(NSButton sender){
		BJLogger.addLine("ExecuteNow Start.");
		BJLogger.addLine("ExecuteNow Finish.");
	}
	public void pshPreview(NSButton sender){
		BJLogger.addLine("Pushed Preview Start.");
		BJLogger.addLine("Pushed Preview Finish.");
	}
	public void handleTableClick(Object sender){
		// selectedRow is -1 when nothing is selected. Delete is enabled only while a row is
		// selected.
		if(tableViewSets.selectedRow() < 0){
			btnDelete.setEnabled(false);
		} else {
			btnDelete.setEnabled(true);
		}
	}
	////	Toolbar Backup Sets buttons
	public void pshNew(Object sender){
	}
	public void pshEdit(Object sender){}
	public void pshDelete(Object sender){
	}
	public void pshDuplicate(Object sender){
	}





	//////	Backup Sets list box section
	public boolean prepareForDisplay(){
		//	Set the array into the table data source
		NSMutableArray lvBackupSetObjs = new NSMutableArray();	//	For passing to the data source object -
		//	 to be displayed in the table.
		Vector lvAllSetsVect = null;			//	The array that the Settings DB Singleton gets us.
		//	Get from the DB the array of all BackupSet Objects
		lvAllSetsVect = BJSettingsDB.sharedInstance().getAllBUSets();
		if(lvAllSetsVect == null){
			return false;
		}
		//	Load them into the table that displays them
		BJdbBackupSet lvBackupSet = null;
		for(Enumeration e = lvAllSetsVect.elements(); e.hasMoreElements();){
			lvBackupSet = (BJdbBackupSet)e.nextElement();
			lvBackupSetObjs.addObject(lvBackupSet);
		}
		//	Set that array into the table
		((BJBackupSetsList)tableViewSets.dataSource()).setArray(lvBackupSetObjs);
		return true;
	}
	public void windowWillClose(NSNotification aNotification){
	}
	public void windowDidMove(NSNotification aNotification){
		// This saves the frame on every move, so the position survives even if the app does not
		// close normally.
		if(fvNibName != null){
			this.window().saveFrameUsingName(fvNibName);
		}
	}
}
