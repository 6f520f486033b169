// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSColor extends NSObject {
	protected final float red, green, blue, alpha;

	protected NSColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public NSColor() {
		this(0, 0, 0, 1);
	}

	public static NSColor whiteColor() {
		return new NSColor(1, 1, 1, 1);
	}

	public static NSColor yellowColor() {
		return new NSColor(1, 1, 0, 1);
	}

	/** fraction of the other color mixed into this one. */
	public NSColor blendedColorWithFractionOfColor(float fraction, NSColor color) {
		return new NSColor(red + (color.red - red) * fraction, green + (color.green - green) * fraction,
				blue + (color.blue - blue) * fraction, alpha + (color.alpha - alpha) * fraction);
	}
}
