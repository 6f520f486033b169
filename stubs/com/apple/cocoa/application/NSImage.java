// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.HashMap;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSize;

/** Images carry a name and a size only: nothing is drawn here. imageNamed gives one image per name. */
public class NSImage extends NSObject {
	private static final HashMap<String, NSImage> named = new HashMap<String, NSImage>();

	protected String name;
	protected NSSize size = new NSSize(0, 0);

	public NSImage() {
	}

	public static synchronized NSImage imageNamed(String name) {
		NSImage image = named.get(name);
		if (image == null) {
			image = new NSImage();
			image.name = name;
			named.put(name, image);
		}
		return image;
	}

	public String name() {
		return name;
	}

	public NSSize size() {
		return size;
	}

	public void setSize(NSSize size) {
		this.size = size;
	}
}
