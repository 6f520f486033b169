// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSAttributedString extends NSObject {
	protected String string;
	protected NSDictionary attributes;

	public NSAttributedString(String string) {
		this(string, null);
	}

	public NSAttributedString(String string, NSDictionary attributes) {
		this.string = string;
		this.attributes = attributes;
	}

	public String string() {
		return string;
	}

	public int length() {
		return string.length();
	}
}
