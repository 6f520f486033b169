// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.io.File;
import java.net.URL;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSystem;

public class NSWorkspace extends NSObject {
	private static final NSWorkspace shared = new NSWorkspace();
	private static final String[] PACKAGE_EXTENSIONS = { ".app", ".bundle", ".framework", ".plugin", ".kext", ".pkg",
			".mpkg", ".rtfd", ".prefPane", ".wdgt", ".xcodeproj", ".nib", ".key", ".pages", ".numbers", ".sparsebundle" };

	private NSWorkspace() {
	}

	public static NSWorkspace sharedWorkspace() {
		return shared;
	}

	/** A folder whose name has a package extension. */
	public boolean isFilePackageAtPath(String path) {
		File f = new File(path);
		if (!f.isDirectory()) {
			return false;
		}
		for (String ext : PACKAGE_EXTENSIONS) {
			if (f.getName().toLowerCase().endsWith(ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** The icon named after the file's path. */
	public NSImage iconForFile(String path) {
		return NSImage.imageNamed(path);
	}

	/** No browser is reached from here: the request is logged and false returned. */
	public boolean openURL(URL url) {
		NSSystem.log("NSWorkspace.openURL: " + url);
		return false;
	}
}
