package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSSavePanel;

import java.io.File;

class SaveDelegate {

	/* Rejects a name that already exists in the chosen directory by returning null. */
	public String panelUserEnteredFilename(Object sender, String filename, boolean okFlag) {
		NSSavePanel panel = (NSSavePanel) sender;
		File file = new File(panel.directory(),filename);
		if (file.exists()) {
			return reject(file,okFlag);
		}
		return filename;
	}
	
	private String reject(File file, boolean okFlag) {
		// Beeps only when okFlag is true; the name is rejected either way.
		if (okFlag) {NSApplication.beep();}
		System.err.println("reject save-Catalog-to: " + file);
		return null;
	}
	
	}
