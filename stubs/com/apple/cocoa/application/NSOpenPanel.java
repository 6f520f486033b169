// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.io.File;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

/** Takes the offered (or last) folder (and file name) when it exists and is of a kind it may choose; else cancels. */
public class NSOpenPanel extends NSSavePanel {
	protected boolean canChooseFiles = true;
	protected boolean canChooseDirectories;
	protected boolean allowsMultipleSelection;
	protected boolean resolvesAliases = true;

	public NSOpenPanel() {
	}

	public static NSOpenPanel openPanel() {
		return new NSOpenPanel();
	}

	public void setCanChooseFiles(boolean flag) {
		canChooseFiles = flag;
	}

	public void setCanChooseDirectories(boolean flag) {
		canChooseDirectories = flag;
	}

	public void setAllowsMultipleSelection(boolean flag) {
		allowsMultipleSelection = flag;
	}

	public void setResolvesAliases(boolean flag) {
		resolvesAliases = flag;
	}

	public NSArray filenames() {
		return filename == null ? new NSArray() : new NSArray(filename);
	}

	/** Offered no folder, it opens where the user last was: the user default NSNavLastRootDirectory (a folder or a file). */
	protected int choose(String path, String name) {
		path = path == null ? NSUserDefaults.standardUserDefaults().stringForKey("NSNavLastRootDirectory") : path;
		File f = path == null ? null : name == null ? new File(path) : new File(path, name);
		boolean ok = f != null && (f.isDirectory() ? canChooseDirectories : f.isFile() && canChooseFiles);
		return super.choose(ok ? f.getParent() : null, ok ? f.getName() : null);
	}

	public void beginSheetForDirectory(String path, String name, NSArray fileTypes, NSWindow docWindow, Object modalDelegate,
			NSSelector didEndSelector, Object contextInfo) {
		beginSheetForDirectory(path, name, docWindow, modalDelegate, didEndSelector, contextInfo);
	}
}
