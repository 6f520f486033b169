package dalbetec.cmds;

import dalbetec.Dalbetec;

/** When a value is not found or is empty, execute the rest of the line.
 */
public class IfEmpty extends IfSo {

	public IfEmpty() {
		cond = "empty";
	}

	/** An empty condition is one that is absent, null or zero-length. */
	protected boolean cond(Dalbetec context, String value) {
		if (value == null)
			return true; // value was not found

		// A literal token is never empty, so only a missing or zero-length "$prop" triggers.
		// Numeric 0 and Boolean false are not empty.
		Object obj = context.expand(value, null);
		if (obj == null)
			return true; // value was not found

		value = obj.toString();
		if (value == null || value.length() == 0)
			return true;

		return false;
	}
}
