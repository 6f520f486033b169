// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;

import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSMutableRange;
import com.apple.cocoa.foundation.NSRange;

/** The text of a text view and the attributes added over ranges of it. */
public class NSTextStorage extends NSAttributedString {
	private static class Run {
		String name;
		Object value;
		int location, length;
	}

	private final ArrayList<Run> runs = new ArrayList<Run>();

	public NSTextStorage() {
		super("");
	}

	void setString(String text) {
		string = text;
		runs.clear();
		addAttributeInRange("NSParagraphStyle", new NSParagraphStyle(), new NSRange(0, text.length()));	// the text view's typing attributes
	}

	public void addAttributeInRange(String name, Object value, NSRange range) {
		Run r = new Run();
		r.name = name;
		r.value = value;
		r.location = range.location();
		r.length = range.length();
		runs.add(r);
	}

	/** The value last added over the index, its range going into effectiveRange; null if none. */
	public Object attributeAtIndex(String name, int index, NSMutableRange effectiveRange) {
		for (int i = runs.size() - 1; i >= 0; i--) {
			Run r = runs.get(i);
			if (r.name.equals(name) && index >= r.location && index < r.location + r.length) {
				if (effectiveRange != null) {
					effectiveRange.setLocation(r.location);
					effectiveRange.setLength(r.length);
				}
				return r.value;
			}
		}
		if (effectiveRange != null) {
			effectiveRange.setLocation(0);
			effectiveRange.setLength(string.length());
		}
		return null;
	}
}
