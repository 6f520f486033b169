// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.TimeZone;

public class NSTimeZone extends NSObject {
	final TimeZone zone;

	NSTimeZone(TimeZone zone) {
		this.zone = zone;
	}

	public static NSTimeZone defaultTimeZone() {
		return new NSTimeZone(TimeZone.getDefault());
	}
}
