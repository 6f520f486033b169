// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSNumberFormatter extends NSFormatter {
	private NSAttributedString notANumber = new NSAttributedString("NaN");

	public NSNumberFormatter() {
	}

	public void setAttributedStringForNotANumber(NSAttributedString string) {
		notANumber = string;
	}

	public String stringForObjectValue(Object value) {
		if (!(value instanceof Number)) {
			return value == null ? null : value.toString();
		}
		double d = ((Number) value).doubleValue();
		if (Double.isNaN(d)) {
			return notANumber.string();
		}
		return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf(Math.round(d)) : String.valueOf(d);
	}

	public Object objectValueForString(String string) throws ParsingException {
		try {
			return Double.valueOf(string.trim());
		} catch (NumberFormatException e) {
			throw new ParsingException("Not a number: " + string);
		}
	}
}
