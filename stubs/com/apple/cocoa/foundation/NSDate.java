// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

/** An instant as seconds since the reference date, 1 January 2001 00:00:00 GMT. */
public class NSDate extends NSObject {
	static final double REFERENCE_SECONDS_SINCE_1970 = 978307200.0;

	protected final double sinceReference;

	public NSDate() {
		this(System.currentTimeMillis() / 1000.0 - REFERENCE_SECONDS_SINCE_1970);
	}

	protected NSDate(double sinceReference) {
		this.sinceReference = sinceReference;
	}

	public NSDate dateByAddingTimeInterval(double seconds) {
		return new NSDate(sinceReference + seconds);
	}

	long javaMillis() {
		return Math.round((sinceReference + REFERENCE_SECONDS_SINCE_1970) * 1000.0);
	}
}
