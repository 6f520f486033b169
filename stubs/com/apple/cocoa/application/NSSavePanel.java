// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.io.File;

import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;

/**
 * No one is here to choose: the panel takes what it is offered. Given a folder and a file name it ends with
 * OKButton and that path; with no name, with CancelButton. A sheet ends as the alert sheets do.
 */
public class NSSavePanel extends NSPanel {
	protected String directory;
	protected String filename;
	protected String message = "";
	protected String prompt = "";
	protected Object delegate;
	protected boolean treatsFilePackagesAsDirectories;

	public NSSavePanel() {
	}

	public static NSSavePanel savePanel() {
		return new NSSavePanel();
	}

	public String directory() {
		return directory;
	}

	public String filename() {
		return filename;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}

	public void setTreatsFilePackagesAsDirectories(boolean flag) {
		treatsFilePackagesAsDirectories = flag;
	}

	/** Takes the offered path; returns OKButton or CancelButton. */
	protected int choose(String path, String name) {
		directory = path;
		filename = name == null || path == null ? null : new File(path, name).getPath();
		NSSystem.log(getClass().getSimpleName() + " " + title + " " + message + ": " + (filename == null ? "cancelled" : filename));
		return filename == null ? CancelButton : OKButton;
	}

	public int runModalInDirectory(String path, String name) {
		return choose(path, name);
	}

	public void beginSheetForDirectory(String path, String name, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector, Object contextInfo) {
		NSApplication.endSheet(this, choose(path, name), modalDelegate, didEndSelector, null, contextInfo);
	}
}
