package dalbetec.cmds;

import dalbetec.Dalbetec;

/** When a value is not found or when an assertion fails, execute the rest of the line.
 */
public class IfNot extends IfSo {

	public IfNot() {
		cond = "false";
	}

	/** The not is true if super.cond() fails. */
	protected boolean cond(Dalbetec context, String value) {
		// A missing value counts as false, so it also triggers.
		return !super.cond(context, value);
	}
}
