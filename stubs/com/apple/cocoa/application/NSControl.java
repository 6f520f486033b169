// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSFormatter;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

/** Keeps its value (read back through its formatter, if any), enabled state, target and action. */
public class NSControl extends NSView {
	protected Object objectValue;
	protected boolean enabled = true;
	protected Object formatter;
	protected NSCell cell;
	protected Object target;
	protected NSSelector action;
	protected int tag;

	public NSControl() {
		cell = new NSCell();
	}

	public NSControl(NSRect frame) {
		super(frame);
		cell = new NSCell();
	}

	public NSCell cell() {
		return cell;
	}

	public int tag() {
		return tag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Object formatter() {
		return formatter;
	}

	public void setFormatter(Object formatter) {
		this.formatter = formatter;
	}

	public Object target() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setAction(NSSelector action) {
		this.action = action;
	}

	/** A string typed (or set) goes through the formatter; null when the formatter can't read it. */
	public Object objectValue() {
		if (objectValue instanceof String && formatter instanceof NSFormatter) {
			try {
				return ((NSFormatter) formatter).objectValueForString((String) objectValue);
			} catch (NSFormatter.ParsingException e) {
				return null;
			}
		}
		return objectValue;
	}

	public void setObjectValue(Object value) {
		objectValue = value;
	}

	public String stringValue() {
		if (objectValue == null || objectValue instanceof String) {
			return objectValue == null ? "" : (String) objectValue;
		}
		if (formatter instanceof NSFormatter) {
			String s = ((NSFormatter) formatter).stringForObjectValue(objectValue);
			return s == null ? "" : s;
		}
		return objectValue.toString();
	}

	public void setStringValue(String value) {
		objectValue = value;
	}

	public int intValue() {
		return (int) doubleValue();
	}

	public void setIntValue(int value) {
		objectValue = Integer.valueOf(value);
	}

	public float floatValue() {
		return (float) doubleValue();
	}

	/** As Cocoa: a number's value, or the leading number of the text (0 if there is none). */
	public double doubleValue() {
		if (objectValue instanceof Number) {
			return ((Number) objectValue).doubleValue();
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(stringValue());
		return m.find() ? Double.parseDouble(m.group().trim()) : 0;
	}

	public void setDoubleValue(double value) {
		objectValue = Double.valueOf(value);
	}

	/** Sends the action to the target, as a click would, when enabled. */
	public void performClick(Object sender) {
		if (enabled && action != null && target != null) {
			NSApplication.sendAction(action, target, this);
		}
	}
}
