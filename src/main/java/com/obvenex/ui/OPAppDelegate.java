/*
 * Cocoa application delegate that prepares the shared OPEnvironment when launching finishes and
 * then opens the main window through an OPwinMainController. If environment setup fails, or the
 * main window can't be opened, it logs the problem and terminates the application; when setup is
 * required it only logs.
 */
package com.obvenex.ui;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSystem;
import com.obvenex.core.engine.OPEnvironment;



public class OPAppDelegate extends NSObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Compile-time switch; while it is false, awakeFromNib prints nothing.
	 */
	private static final boolean DEVMODE = false;


	
	OPwinMainController ivMainWinController;




static {

	System.err.println(" ### Static initializer in OPAppDelegate ###");

}








public void awakeFromNib() {
	
	if(DEVMODE) {
		System.err.println(" ** OPAppDelegate awakeFromNib called **. ");
	}

}




public void applicationDidFinishLaunching(NSNotification aNotification) {

	if( ! OPEnvironment.sharedInstance().setupEnvironment() ) {
		NSSystem.log("OPAppDelegate.applicationDidFinishLaunching() could not setupEnvironment().");
		NSApplication.sharedApplication().terminate(this);
		return;
	}

	if(OPEnvironment.sharedInstance().isSetupRequired()) {
			NSSystem.log("OPAppDelegate.applicationDidFinishLaunching() could not open setup."); 
	}
	else {
		if (! openMainWindow()) {
			NSSystem.log("OPAppDelegate.applicationDidFinishLaunching() could not open main console.");
			NSApplication.sharedApplication().terminate(this);
			return;
		}
	}

}



private boolean openMainWindow() {
	
	try {
		String lvNibName = "MainWindow";
		// The controller is created once and kept, so later calls show the same window again; any
		// exception is reported as false.
		if (ivMainWinController == null) {
			ivMainWinController = new OPwinMainController(lvNibName);
		}
		ivMainWinController.showWindow(this);
		return true;
	} catch (Exception e) {
		return false;
	}
}



public boolean applicationShouldTerminate(NSApplication app) {
	return true;
}






}
