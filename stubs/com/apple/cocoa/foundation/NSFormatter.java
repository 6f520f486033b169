// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public abstract class NSFormatter extends NSObject {
	public static class ParsingException extends Exception {
		public ParsingException(String message) {
			super(message);
		}
	}

	public abstract String stringForObjectValue(Object value);

	public abstract Object objectValueForString(String string) throws ParsingException;
}
